/*
 * Shows the current playlist's tracks in a grid and drives playback, caching and track-info
 * lookups. onCreate registers for the playlist manager's local broadcasts, binds AudioCacheService
 * and asks for the saved playlist. A NOT_LOADED answer triggers an expand from resource arrays,
 * while LOADED or EXPANDED redraws the grid from the manager's current playlist. A tap plays the
 * cached file if one exists, or else starts a download and streams the URI. A long press shows
 * progress dialog 3, runs TrackLookup, and hands the result to the nested classes, which fill the
 * info fields and show dialog 2 or a toast.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. A tap plays a track, a long press
 * shows its tags. The playlist comes from AudioplayerPlaylistManager; on the first run it is
 * expanded from the resources and saved, so later runs load it.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String PLAYLIST_ID = "dj_remix_nonstop_offline";
    static final String AUDIO_CACHE_FILENAME = "audio_cache";
    private static final int MIN_SPAN_COUNT = 2;

    /** The track info that dialog 2 shows, set by the track info listeners. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true each time dialog 2 is filled; nothing in this class sets it back to false.
     */
    boolean infoRequested;
    /**
     * Written only by ItemLookupListener.onLookupError.
     */
    String lastFailedTrackId;
    /** The track whose info is being looked up. */
    AudioItem lookupItem;
    /**
     * Null until the binding connects and again after a disconnect; playTrack then bypasses the
     * cache.
     */
    AudioCacheService cacheService;

    /**
     * The adapter's copy of the playlist's tracks, refilled by showTracks.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Built once in onCreate and reused as the view of dialog 2.
     */
    private TextView trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED gets its own branch; LOADED and EXPANDED both redraw the grid.
            if ((playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Every connection selects the cache file, so a reconnect after the service restarts
            // selects it again.
            cacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackGrid = findViewById(R.id.tracks);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_SPAN_COUNT));
        trackGrid.setAdapter(adapter);
        // Inflated without a parent so it can be set as the AlertDialog's view.
        trackInfoView = (TextView) getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is started, so the answer always has
        // a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Draws whatever playlist the manager already holds, possibly none, before the load
        // answers.
        showTracks();
        startService(newPlaylistLoadIntent(PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate, in the same pairing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // The playlist service that feeds this screen.

    Intent newPlaylistLoadIntent(String filename) {
        return AudioplayerPlaylistManager.newLoadIntent(this, filename);
    }

    String playlistActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Class<?> playlistServiceClass() {
        return AudioplayerPlaylistManager.class;
    }

    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The first run: a new playlist is expanded from the resources and saved. */
    private void expandPlaylist() {
        // The new, empty playlist becomes current before the expand request is sent.
        setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(playlistActionPrefix() + "action.EXPAND", null, this,
                playlistServiceClass());
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving after expanding writes the playlist file, so the next run's load succeeds and
        // does not reach this path.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** Plays the cached file where the cache has it, else the URI, which the cache downloads. */
    void playTrack(int trackIndex) {
        // Example: if the cache maps the URI to a file that still exists, that file plays; if the
        // entry exists but the file is gone, a download starts and the URI streams meanwhile.
        String source = tracks.get(trackIndex).path;
        // Without a bound cache service the URI plays directly and nothing is downloaded.
        if (cacheService != null) {
            if (cacheService.hasCacheEntry(source)
                    && new File(cacheService.getFilePath(source)).exists()) {
                source = cacheService.getFilePath(source);
            } else {
                cacheService.download(source);
            }
        }
        // The index goes along so AudioService can continue with the following tracks when this
        // one ends.
        startService(AudioService.newPlayIntent(this, source, trackIndex));
    }

    /** Shows dialog 3 while the track's file is looked up; the listener shows the result. */
    void showTrackInfo(AudioItem item) {
        // Cleared by clearLookupState only on the paths that show dialog 2; the toast path leaves
        // it set.
        lookupItem = item;
        showDialog(3);
        // The listener carries its own item, so the result is tied to the pressed track and not to
        // lookupItem.
        new TrackLookup(cacheService).lookup(item, newLookupListener(item));
    }

    TrackLookup.TrackLookupListener newLookupListener(AudioItem item) {
        return new ItemLookupListener(this, item);
    }

    /** Reads the tags of a local file; a track without one shows title and path; none fails. */
    void handleTrackLookupResult(AudioItem item, TrackLookupResult result) {
        // The first two branches go through runOnUiThread; the tag branch leaves the thread to
        // TrackMetadata.read's callback.
        if (result == null) {
            runOnUiThread(new LookupFailureToast(this));
        } else if (result.localPath == null) {
            runOnUiThread(new TitleAndPathInfo(this, item));
        } else {
            TrackMetadata.read(result.localPath, new TrackTagsCallback(this, item));
        }
    }

    void clearLookupState() {
        lookupItem = null;
    }

    void updateTrackViews() {
        showTrackInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /** Shows the non-empty lines in the view of dialog 2. */
    final void showTrackInfoLines(String... lines) {
        // Null and empty lines are skipped: a title "Intro" with every tag blank shows "Intro" and
        // then the path on the next line, with no blank lines between.
        List<String> shown = new ArrayList<>();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                shown.add(line);
            }
        }
        trackInfoView.setText(TextUtils.join("\n", shown));
    }

    /** Resets AudioService's player. */
    void resetPlaybackState() {
        // Sent as a start command; AudioService resets only a player it already has.
        startService(new Intent(AudioService.ACTION_RESET, null, this, AudioService.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and caches it; removeDialog(3) on every result path lets
        // the next lookup build a fresh progress dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == 2) {
            // The same trackInfoView is always reused, so setting its text before showDialog(2)
            // refreshes a cached dialog 2 too.
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Each cell shows only the track title.
            holder.titleView.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            // The position is read at tap time rather than fixed at binding, so the holder follows
            // rebinding.
            titleView.setOnClickListener(view -> playTrack(getAdapterPosition()));
            titleView.setOnLongClickListener(view -> {
                showTrackInfo(tracks.get(getAdapterPosition()));
                return true;
            });
        }
    }

    /**
     * Listener bound to one AudioItem. It forwards a lookup result for that item to the activity.
     */
    static final class ItemLookupListener implements TrackLookup.TrackLookupListener {
        /**
         * Captured at creation, so the result belongs to the long-pressed track even if lookupItem
         * changes later.
         */
        final AudioItem item;
        final AudioplayerActivity outer;

        ItemLookupListener(final AudioplayerActivity activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public void onLookupError(String trackId, int lookupErrorNumber) {
            // Only a missing file or a missing cache entry records the track as lastFailedTrackId.
            // Any other error number is ignored.
            if(lookupErrorNumber == TrackLookup.ERROR_FILE_MISSING
                    || lookupErrorNumber == TrackLookup.ERROR_NOT_CACHED) {
                outer.lastFailedTrackId = trackId;
            }
        }

        @Override
        public void onLookupResult(TrackLookupResult trackLookupResult) {
            // Forwards the captured item, not the activity's lookupItem.
            outer.handleTrackLookupResult(item, trackLookupResult);
        }
    }

    /**
     * Fills the activity's info fields for one item from the returned metadata, then replaces
     * dialog 3 with dialog 2.
     */
    static final class TrackTagsCallback implements TrackInfoCallback {
        final AudioItem item;
        final AudioplayerActivity outer;

        TrackTagsCallback(final AudioplayerActivity activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata trackMetadata) {
            // removeDialog(3) here and showDialog(2) at the end swap the progress dialog for the
            // info dialog.
            outer.removeDialog(3);
            outer.clearLookupState();
            outer.infoTitle = item.title;
            // Null metadata blanks artist, album and genre, so values from an earlier item are not
            // shown.
            if(trackMetadata != null) {
                outer.infoArtist = trackMetadata.artist;
                outer.infoAlbum = trackMetadata.album;
                outer.infoGenre = trackMetadata.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // No comment comes from the metadata, so the comment line is always blank.
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.updateTrackViews();
            outer.infoRequested = true;
            // Playback is reset every time track info is shown.
            outer.resetPlaybackState();
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and path, and every other info field
     * left empty.
     */
    static final class TitleAndPathInfo implements Runnable {
        final AudioItem item;
        final AudioplayerActivity outer;

        TitleAndPathInfo(final AudioplayerActivity activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public void run() {
            outer.removeDialog(3);
            outer.clearLookupState();
            // Unlike TrackTagsCallback, resetPlaybackState runs here before the info fields are set.
            outer.resetPlaybackState();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            // The path shown is the track's source URI.
            outer.infoPath = item.path;
            outer.updateTrackViews();
            outer.infoRequested = true;
            outer.showDialog(2);
        }
    }

    /**
     * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
     */
    static final class LookupFailureToast implements Runnable {
        final AudioplayerActivity outer;

        LookupFailureToast(final AudioplayerActivity activity) {
            this.outer = activity;
        }

        @Override
        public void run() {
            // The info fields and lookupItem keep their earlier values on this path.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
