/*
 * Tests AudioplayerPlaylistManager, PlaylistManager and
 * Audioplayer_1585320328_70ec0bcbea_PlaylistManager by calling onHandleIntent directly, with
 * intents built from each service's action prefix and one shared extras prefix. run registers a
 * local receiver for the five broadcast names under the intent's own prefix, handles the intent,
 * idles the main looper and flattens each broadcast into one string. Expanded playlists are
 * compared as strings against one built straight from the four resource arrays. That a playlist
 * reached AudioService is checked by ending track 0 and seeing which source plays next. setUp
 * clears each service's static current playlist and AudioService's playlist.
 */
package com.garnerix.dj_remix_nonstop_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The three playlist services, each given its intents through onHandleIntent (CANCEL through
 * onStartCommand), their results read from their local broadcasts and stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Extras prefix shared by all three services; each extra is this prefix plus a name such as
     * FILENAME or STATUS.
     */
    private static final String X = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.";
    /**
     * Action prefixes; intent() appends "action." and a name, e.g. APM + "action.EXPAND".
     */
    private static final String APM = AudioplayerPlaylistManager.getActionPrefix();
    private static final String PM = PlaylistManager.getActionPrefix();
    private static final String P70 = Audioplayer_1585320328_70ec0bcbea_PlaylistManager.getPrefix();
    /**
     * Each test gets a new Host, and with it a fresh LocalBroadcastManager and fresh service
     * instances.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1585320328_70ec0bcbea_PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
    }

    /** An intent with every extra that some action reads; each action reads its own. */
    private static Intent intent(String prefix, String action, String filename) {
        // The defaults, MAX_AGE_MILLISECS 0 and SAVE_AFTER_EXPANDING false, are overridden by a
        // later putExtra, which replaces the value under the same key.
        return new Intent(prefix + "action." + action)
                .putExtra(X + "FILENAME", filename)
                .putExtra(X + "MAX_AGE_MILLISECS", 0L)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", false);
    }

    /** Runs the intent and lists the broadcasts it sent as "BROADCAST STATUS FILENAME PLAYLIST_ID". */
    private List<String> run(Consumer<Intent> service, Intent intent) {
        List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent b) {
                // Keeps the last dotted segment of the action, e.g. "...broadcast.PLAYLIST_SAVED"
                // becomes PLAYLIST_SAVED; an absent extra prints as null.
                sent.add(b.getAction().replaceFirst(".*\\.", "") + " " + b.getStringExtra(X + "STATUS")
                        + " " + b.getStringExtra(X + "FILENAME") + " " + b.getStringExtra(X + "PLAYLIST_ID"));
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter without categories matches only intents without categories; DEFAULT lets it
        // also match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            // Broadcasts share the intent's prefix: for "...action.EXPAND" the regex gives
            // "...broadcast.", to which each name is appended.
            filter.addAction(intent.getAction().replaceFirst("action\\.\\w+$", "broadcast.") + b);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(host.app);
        manager.registerReceiver(receiver, filter);
        // onHandleIntent runs synchronously, but LocalBroadcastManager delivers through the main
        // looper, so the idle must come before the receiver is removed.
        service.accept(intent);
        host.idle();
        manager.unregisterReceiver(receiver);
        return sent;
    }

    private static Playlist playlist(String id) {
        // Every header field has its own value, so describe shows that each one survives expand,
        // save and load.
        Playlist playlist = new Playlist(id, "Mix");
        playlist.description = "d";
        playlist.source = "s";
        playlist.category = "c";
        playlist.options = "o";
        return playlist;
    }

    private static String describe(Playlist p) {
        // Header fields, then one " | title path description type" segment per track.
        StringBuilder s = new StringBuilder(p.id + " " + p.title + " " + p.description + " "
                + p.source + " " + p.category + " " + p.options);
        for (AudioItem t : p.tracks) {
            s.append(" | ").append(t.title).append(" ").append(t.path).append(" ")
                    .append(t.description).append(" ").append(t.type);
        }
        return s.toString();
    }

    /** What AudioService plays when track 0 ends: the next track of the playlist handed to it. */
    private DataSource playedAfterTrack0() {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the shadow player is given, and returns default media info so
        // that setting the source does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        AudioService audio = host.service(AudioService.class);
        // Starts playback at position 0 through a start command, on whatever playlist AudioService
        // was handed.
        audio.onStartCommand(AudioService.newPlayIntent(host.app, "first", 0), 0, 1);
        // Calling onCompletion directly ends track 0; the last source recorded is what played
        // next, and if nothing was played get(-1) throws.
        audio.onCompletion(null);
        return played.get(played.size() - 1);
    }

    /** Track 1 of the playlist, as a data source. */
    private static DataSource track1(Playlist playlist) {
        return DataSource.toDataSource(playlist.tracks.get(1).path);
    }

    /** The playlist of that id expanded from the four arrays of the resources. */
    private String expanded(String id) {
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // Matches describe for a playlist made by playlist(id) and then expanded; the loop runs
        // over files, so the other arrays must be at least as long.
        StringBuilder s = new StringBuilder(id + " Mix d s c o");
        for (int i = 0; i < files.length; i++) {
            s.append(" | ").append(titles[i]).append(" ").append(files[i]).append(" ")
                    .append(descriptions[i]).append(" ").append(types[i]);
        }
        return s.toString();
    }

    @Test
    public void expandSavesTheResourceTracksAndTheNextStartLoadsThem() {
        AudioplayerPlaylistManager service = host.service(AudioplayerPlaylistManager.class);
        List<String> statuses = new ArrayList<>();
        // Each preference write records the stored status and the three in-progress flags, tracing
        // the order of states.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(
                AudioplayerPlaylistManager.readStatus(host.app)
                + (AudioplayerPlaylistManager.isLoading(host.app) ? " loading" : "")
                + (AudioplayerPlaylistManager.isSaving(host.app) ? " saving" : "")
                + (AudioplayerPlaylistManager.isExpanding(host.app) ? " expanding" : ""));
        host.app.getSharedPreferences(AudioplayerPlaylistManager.PREFERENCES_NAME, 0)
                .registerOnSharedPreferenceChangeListener(listener);
        // The current playlist supplies the id and header fields; expanding adds the resource
        // tracks to it.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist("dj"));

        // With SAVE_AFTER_EXPANDING, two broadcasts: PLAYLIST_EXPANDED carries the playlist id,
        // PLAYLIST_SAVED the filename pl.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null null dj", "PLAYLIST_SAVED null pl null"),
                run(service::onHandleIntent, intent(APM, "EXPAND", "pl").putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(expanded("dj"), describe(AudioplayerPlaylistManager.getCurrentPlaylist()));
        // AudioService got the expanded playlist: when a track ends it plays the next one.
        assertEquals(track1(AudioplayerPlaylistManager.getCurrentPlaylist()), playedAfterTrack0());
        // Both in-memory copies are cleared, so the load must come from file pl and must hand
        // AudioService a playlist again.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        assertEquals(Collections.singletonList("PLAYLIST_LOADED null pl dj"),
                run(service::onHandleIntent, AudioplayerPlaylistManager.newLoadIntent(host.app, "pl")));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(expanded("dj"), describe(loaded));
        // During expand-with-save all three flags are set; saving and loading afterwards set only
        // their own, and the load ends at FRESH.
        assertEquals(Arrays.asList("EXPANDING loading saving expanding", "EXPANDED", "SAVING saving",
                "SAVED", "LOADING loading", "FRESH"), statuses);

        // And the loaded one.
        assertEquals(track1(loaded), playedAfterTrack0());
    }

    @Test
    public void saveThenLoadUnderAMaxAge() throws InterruptedException {
        AudioplayerPlaylistManager service = host.service(AudioplayerPlaylistManager.class);
        Playlist saved = playlist("dj");
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Collections.singletonList("PLAYLIST_SAVED null s null"),
                run(service::onHandleIntent, intent(APM, "SAVE", "s")));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));

        // Sleeping 20 ms makes the saved file older than the 10 ms max age, so the load answers
        // STALE and leaves the current playlist as it was.
        Thread.sleep(20);
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE s null"),
                run(service::onHandleIntent, intent(APM, "LOAD", "s").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertSame(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
        // A 60 s max age accepts the same file.
        assertEquals(Collections.singletonList("PLAYLIST_LOADED null s dj"),
                run(service::onHandleIntent, intent(APM, "LOAD", "s").putExtra(X + "MAX_AGE_MILLISECS", 60_000L)));
        // The saved playlist had no tracks, so only the header comes back.
        assertEquals("dj Mix d s c o", describe(AudioplayerPlaylistManager.getCurrentPlaylist()));

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist sends the generic ERROR broadcast with status
        // ERROR_SAVING.
        assertEquals(Collections.singletonList("ERROR ERROR_SAVING s null"),
                run(service::onHandleIntent, intent(APM, "SAVE", "s")));
    }

    @Test
    public void loadAndExpandFailures() throws Exception {
        AudioplayerPlaylistManager service = host.service(AudioplayerPlaylistManager.class);
        // A short file that the load cannot read as a playlist, giving ERROR_LOADING rather than
        // NOT_FOUND.
        try (OutputStream out = host.app.openFileOutput("cut", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 1});
        }
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND none null"),
                run(service::onHandleIntent, AudioplayerPlaylistManager.newLoadIntent(host.app, "none")));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING cut null"),
                run(service::onHandleIntent, AudioplayerPlaylistManager.newLoadIntent(host.app, "cut")));
        assertEquals(Collections.singletonList("ERROR ERROR_LOADING  null"),
                run(service::onHandleIntent, AudioplayerPlaylistManager.newLoadIntent(host.app, "")));
        // Expanding with no current playlist fails, and no playlist is created.
        assertEquals(Collections.singletonList("ERROR ERROR_EXPANDING null null"),
                run(service::onHandleIntent, intent(APM, "EXPAND", "pl")));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelTurnsTheFollowingLoadAndExpandIntoCancellations() {
        AudioplayerPlaylistManager service = host.service(AudioplayerPlaylistManager.class);
        Playlist current = playlist("dj");
        AudioplayerPlaylistManager.setCurrentPlaylist(current);
        // Saves file c, so the later load would succeed if not cancelled.
        run(service::onHandleIntent, intent(APM, "SAVE", "c"));

        // CANCEL goes through onStartCommand, start id 1, as a start command taken on the main
        // thread before queued work.
        service.onStartCommand(intent(APM, "CANCEL", null), 0, 1);
        // The cancel turns the next load into CANCELLED_LOADING and the expand after it into
        // CANCELLED_EXPANDING; neither replaces the current playlist.
        assertEquals(Collections.singletonList("ERROR CANCELLED_LOADING c null"),
                run(service::onHandleIntent, AudioplayerPlaylistManager.newLoadIntent(host.app, "c")));
        assertSame(current, AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING null dj"),
                run(service::onHandleIntent, intent(APM, "EXPAND", "c")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(host.app));
        assertSame(current, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void playlistManagerExpandsSavesAndLoads() {
        PlaylistManager service = host.service(PlaylistManager.class);
        PlaylistManager.setCurrentPlaylist(playlist("pm"));
        // Expanding without SAVE_AFTER_EXPANDING sends only PLAYLIST_EXPANDED; the save is a
        // separate intent.
        assertEquals(Collections.singletonList("PLAYLIST_EXPANDED null null pm"),
                run(service::onHandleIntent, intent(PM, "EXPAND", "p")));
        assertEquals(track1(PlaylistManager.getCurrentPlaylist()), playedAfterTrack0());
        assertEquals(Collections.singletonList("PLAYLIST_SAVED null p null"),
                run(service::onHandleIntent, intent(PM, "SAVE", "p")));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Collections.singletonList("PLAYLIST_LOADED null p pm"),
                run(service::onHandleIntent, PlaylistManager.createLoadIntent(host.app, "p")));
        assertEquals(expanded("pm"), describe(PlaylistManager.getCurrentPlaylist()));
        // After a load from file, the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void manager70ecExpandsSavesOnSaveOnlyAndLoads() {
        Audioplayer_1585320328_70ec0bcbea_PlaylistManager service =
                host.service(Audioplayer_1585320328_70ec0bcbea_PlaylistManager.class);
        Audioplayer_1585320328_70ec0bcbea_PlaylistManager.setCurrentPlaylist(playlist("70"));
        assertEquals(Collections.singletonList("PLAYLIST_EXPANDED null null 70"),
                run(service::onHandleIntent, intent(P70, "EXPAND", "e")));
        assertEquals(track1(Audioplayer_1585320328_70ec0bcbea_PlaylistManager.getCurrentPlaylist()),
                playedAfterTrack0());
        // Handled through onHandleIntent, CANCEL sends no broadcast, writes no file e and leaves
        // the stored status at EXPANDED.
        assertEquals(Collections.emptyList(), run(service::onHandleIntent, intent(P70, "CANCEL", "e")));
        assertFalse(new File(host.app.getFilesDir(), "e").exists());
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1585320328_70ec0bcbea_PlaylistManager.getStoredStatus(host.app));

        // Only the explicit SAVE writes file e, which the load after it reads back.
        assertEquals(Collections.singletonList("PLAYLIST_SAVED null e null"),
                run(service::onHandleIntent, intent(P70, "SAVE", "e")));
        Audioplayer_1585320328_70ec0bcbea_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Collections.singletonList("PLAYLIST_LOADED null e 70"), run(service::onHandleIntent,
                Audioplayer_1585320328_70ec0bcbea_PlaylistManager.newLoadIntent(host.app, "e")));
        assertEquals(expanded("70"), describe(Audioplayer_1585320328_70ec0bcbea_PlaylistManager.getCurrentPlaylist()));
    }
}
