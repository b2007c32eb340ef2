/*
 * Drives AudioplayerActivity and one subclass, Audioplayer_1585320333_05b733aaf0, through
 * Robolectric, with Host standing in for the services the screen starts and binds. Each test
 * starts a screen through start, which binds the audio cache before the activity is built and then
 * runs every service start command until none is left, so the grid is filled before any assertion.
 * setUp clears the static playlists and cache that every screen reads. Track info, playback and
 * downloads are then checked through shadows: dialogs by id, MediaPlayer states and
 * started-service intents.
 */
package com.garnerix.dj_remix_nonstop_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen run from its start: the playlist, track info, playback and the grid. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own Host, with fresh
     * service instances and a fresh LocalBroadcastManager.
     */
    private final Host host = new Host();
    /**
     * Parallel arrays from the resources: files[i] is the path or URI of track i and titles[i] its
     * title, in the order the grid is expected to show them.
     */
    private String[] files;
    private String[] titles;

    @Before
    public void setUp() {
        // These statics would otherwise carry a playlist or a cache map from an earlier test into
        // this one, and a screen would load instead of expanding.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        AudioCacheService.registerCache(AudioplayerActivity.AUDIO_CACHE_FILENAME, null);
        // NetworkChecker is handed an empty intent with the app context before each test, the same
        // call a broadcast would make.
        new NetworkChecker().onReceive(host.app, new Intent());
        files = host.app.getResources().getStringArray(R.array.playlist_files);
        titles = host.app.getResources().getStringArray(R.array.playlist_titles);
    }

    /** Starts the screen with the cache bound and runs what it started. */
    private <T extends AudioplayerActivity> T start(Class<T> screen) throws Exception {
        // Binding comes first so that any bindService the screen makes during setup() (create,
        // start, resume) receives the cache's binder; run afterwards executes the services the
        // screen started and idles the main looper so their broadcasts reach it.
        host.bindCache();
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private void assertTitles(Activity activity) {
        RecyclerView grid = grid(activity);
        // getChildCount counts only laid-out children, so this also asserts that every track has a
        // tile on screen.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
    }

    /** Gives track i a cache entry whose file exists or not; returns the file's path. */
    private String cache(int i, boolean exists) throws Exception {
        // Named by index in the app's cache directory, e.g. track0.mp3 for i = 0.
        File file = new File(host.app.getCacheDir(), "track" + i + ".mp3");
        // The || short-circuits: when exists is false, no file is created and the entry points at
        // a missing file; when true, the file must be new.
        assertTrue(!exists || file.createNewFile());
        // Reads the map registered under the screen's file name, so call this only after start has
        // bound the cache.
        AudioCacheMap map = AudioCacheService.getCache(AudioplayerActivity.AUDIO_CACHE_FILENAME);
        map.setPath(files[i], file.getPath());
        map.setFlag(files[i], true);
        return file.getPath();
    }

    /**
     * Long-presses track i and returns dialog 3 while it is kept. (Robolectric's removeDialog
     * drops a dialog without dismissing it, unlike Android's: the activity's dialogs are checked.)
     */
    private Dialog longPress(Activity activity, int i) {
        // performLongClick returns true only if a long-click listener consumed the press, so this
        // also asserts that tiles handle long presses.
        assertTrue(grid(activity).getChildAt(i).performLongClick());
        // Dialog 3 is the progress dialog shown while the info is read; null means it was never
        // shown or has already been removed.
        return shadowOf(activity).getDialogById(3);
    }

    /** Waits for dialog 2, which the tags read off the main thread bring, and returns its text. */
    private String info(Activity activity) throws Exception {
        // Polls for at most 10 s of wall clock in 5 ms steps: the result of the background read is
        // posted to the main looper, and only host.idle runs it, so sleeping alone would never
        // bring dialog 2.
        for (long end = System.currentTimeMillis() + 10_000;
                shadowOf(activity).getDialogById(2) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            host.idle();
        }
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog != null && dialog.isShowing());
        // The shadow's view of this AlertDialog is the message view that holds the whole info
        // text.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    /** The tags that MediaMetadataRetriever reads from the file. */
    private static void tags(String path) {
        // Registered per path, so only a retriever opened on exactly this path sees these four
        // tags.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ One");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() throws Exception {
        // No playlist file exists yet, so the screen expands the playlist from the resources and
        // saves it, ending at SAVED with the file written.
        AudioplayerActivity first = start(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        assertTitles(first);
        // The default phone configuration gives two columns.
        assertEquals(2, ((GridLayoutManager) grid(first).getLayoutManager()).getSpanCount());

        // Clearing only the in-memory playlist makes the second screen read the saved file, which
        // ends at FRESH instead of SAVED.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = start(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
        assertTitles(second);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletGridHasMoreColumns() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        assertTitles(activity);
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        // Attached again, the grid computes its columns from the same minimum.
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        // Idling for 100 ms lets the posted layout pass run before the span count is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void trackInfoShowsTagsOrTitleAndPath() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        tags(cache(0, true));
        // While the tags are being read, dialog 3 is a showing ProgressDialog.
        Dialog progress = longPress(activity, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // This screen shows the title, then artist, album and genre on their own lines, then the
        // track path; the tag title is left out.
        assertEquals(titles[0] + "\nDJ One\nRemixes\nHouse\n" + files[0], info(activity));
        // Once the info is shown, the progress dialog is removed and no failure is recorded.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.lastFailedTrackId);

        // An entry whose file is gone (-3) and no entry (-1): title and path only.
        cache(1, false);
        // With the cached file missing, no progress dialog appears; the text falls back to title
        // and path, and the track path is kept as lastFailedTrackId.
        assertNull(longPress(activity, 1));
        assertEquals(titles[1] + "\n" + files[1], info(activity));
        assertEquals(files[1], activity.lastFailedTrackId);
        // Track 2 has no cache entry at all and takes the same fallback.
        longPress(activity, 2);
        assertEquals(titles[2] + "\n" + files[2], info(activity));
        assertEquals(files[2], activity.lastFailedTrackId);
    }

    @Test
    public void subclassShowsTrackInfoThroughItsOwnFields() throws Exception {
        // The subclass works on PlaylistManager's current playlist, leaving
        // AudioplayerPlaylistManager's null, as the next asserts show.
        Audioplayer_1585320333_05b733aaf0 activity = start(Audioplayer_1585320333_05b733aaf0.class);
        assertTitles(activity);
        assertEquals(titles.length, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
        tags(cache(0, true));
        longPress(activity, 0);
        // A different layout from the base screen: title, tag title, artist and album, then the
        // path; the genre is left out.
        assertEquals(titles[0] + "\nTag title\nDJ One\nRemixes\n" + files[0], info(activity));
        assertEquals("DJ One", activity.trackArtist);
        assertNull(activity.infoArtist);

        // Track 1 has no cache entry in this test, so the text falls back, trackArtist is reset to
        // empty and lookupMessage holds the path.
        longPress(activity, 1);
        assertEquals(titles[1] + "\n" + files[1], info(activity));
        assertEquals("", activity.trackArtist);
        assertEquals(files[1], activity.lookupMessage);
    }

    @Test
    public void trackInfoWithoutCacheShowsToast() throws Exception {
        // With AudioCacheService unbindable, and bindCache not called, the screens get no cache.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        for (Class<? extends AudioplayerActivity> screen : List.of(
                AudioplayerActivity.class, Audioplayer_1585320333_05b733aaf0.class)) {
            ShadowToast.reset();
            // Built directly, not through start, so that no binder is handed over.
            AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            // Without a cache, a long press shows neither the progress dialog nor the info dialog,
            // only the toast.
            assertNull(longPress(activity, 0));
            assertEquals(host.app.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(2));
        }
    }

    @Test
    public void tapPlaysTrackAndTheNextOneFollows() throws Exception {
        // The first start saves the playlist; the second, with the in-memory playlist cleared,
        // loads it, so playback runs on a loaded playlist.
        start(AudioplayerActivity.class);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        String local = cache(0, true);
        // ShadowMediaPlayer needs media info for every source it is given: 1000 ms long, prepared
        // with no delay.
        for (String source : new String[] {local, files[1], files[2]}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player created, to check that one player serves the whole run.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        assertTrue(grid(activity).getChildAt(0).performClick());
        host.run();
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        // Track 0 has a cached file, so it plays from that local file rather than from files[0].
        assertEquals(DataSource.toDataSource(local), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Idling 1000 ms reaches the end of the 1000 ms track; on completion, the same player
        // moves on to track 1, which is not cached and plays from files[1].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource(files[1]), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A track that is not cached plays from its URI, and the cache is asked to download it.
        assertTrue(grid(activity).getChildAt(2).performClick());
        // Tapping an uncached track starts FileDownloader with the track's URI.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(files[2], download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        host.run();
        // After run, the same single player has switched to files[2].
        assertEquals(DataSource.toDataSource(files[2]), player.getDataSource());
        assertEquals(1, players.size());
    }
}
