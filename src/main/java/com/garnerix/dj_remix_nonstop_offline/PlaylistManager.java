/*
 * Runs playlist work on the IntentService worker thread: each queued intent is dispatched by
 * action in onHandleIntent to load a playlist file, expand the current playlist from string-array
 * resources, or save it. Outcomes go out as local broadcasts, and each status change is also
 * written to shared preferences so that the static readStatus helpers can report progress without
 * a service instance. The static currentPlaylist is shared between these actions and outside
 * callers: load and expand replace it, and save writes it out. Cancel requests are handled in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the active loader or
 * expander; onHandleIntent checks for this after the work returns.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.garnerix.dj_remix_nonstop_offline.Playlist.PlaylistExpander;
import com.garnerix.dj_remix_nonstop_offline.Playlist.PlaylistLoader;
import com.garnerix.dj_remix_nonstop_offline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.garnerix.dj_remix_nonstop_offline.PlaylistStatus.*;

public class PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String CLASS_NAME = "Audioplayer_1585320333_05b733aaf0_PlaylistManager";
    /**
     * Shared preferences file in which setStatus stores the status name under KEY_STATUS;
     * readStatus reads the same file back.
     */
    private static final String PREFS_NAME = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Action names all begin with the string returned by getActionPrefix, while the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVED = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOADED = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The loaded Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Whether cancellation of loading and expanding has been requested.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced on every load and save, so onStartCommand and onDestroy can reach the loader that
     * is currently running and mark it cancelled.
     */
    private volatile PlaylistLoader playlistStorage;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super(CLASS_NAME);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Sets a max age of 0, which turns off the staleness check in loadPlaylist. An ACTION_LOAD
        // intent without this extra falls back to one day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist from a file.
     *
     * @param playlistFileName The Playlist file name.
     * @param playlistMaxAge   The maximum file age in milliseconds.
     * @return The loaded Playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String playlistFileName, long playlistMaxAge) {
        // When null is returned, the status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        // After a cancelled open, the status stays at the LOADING set by the caller.
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The current time is taken before the header is read, so the time spent reading
                // does not count toward the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.readHeader(this, playlistFileName);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long lastSaved = playlistStorage.savedTimestamp;
                    long age = now - lastSaved;
                    // With a one-day limit of 86,400,000 ms, a file saved 25 hours earlier has an
                    // age of 90,000,000 ms and is STALE. A negative age, meaning a saved timestamp
                    // later than now, is also treated as stale.
                    if (playlistMaxAge > 0L && (age < 0L || age > playlistMaxAge)) {
                        setStatus(STALE);
                    } else {
                        // If readPlaylist throws an IOException, FRESH is never set; playlist
                        // stays null and the status becomes ERROR_LOADING.
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(FRESH);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The stored string always comes from status.name() in saveStatus, so valueOf maps it
            // back to the same constant. UNKNOWN is returned only when nothing has been stored
            // yet.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives receivers the common prefix of every action and broadcast name, for example to match
     * on it.
     */
    public static String getActionPrefix() {
        return "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320333_05b733aaf0.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist or a null or empty file name fails with ERROR_SAVING, and the error
        // broadcast carries no playlist ID.
        if (playlist == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(SAVING);
            // Wraps the playlist for writing and stores it in playlistStorage. onDestroy skips
            // cancelling it while the status is SAVING.
            playlistStorage = new PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.writePlaylist(this, playlistFileName);
                setStatus(SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * @param status The PlaylistStatus value to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is assigned before the value is persisted, and callers call broadcastError
        // only after setStatus, so the broadcast's EXTRA_STATUS carries the new value.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Send a local broadcast signaling that the Playlist has been saved.
     */
    private void broadcastPlaylistSaved(String saveName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods depend on this instance; onCreate runs before any onStartCommand
        // or onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read back through
                // readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Send a local broadcast signaling an error.
     *
     * @param loadName   The Playlist file name.
     * @param playlistId The Playlist's ID.
     */
    private void broadcastError(String loadName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (loadName != null) {
            intent.putExtra(EXTRA_FILENAME, loadName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The loaded Playlist stored in PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field. They therefore report the last
     * stored value even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != SAVING && playlistStorage != null
                && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            // Loaders are cancelled by setting their state directly, while the expander has its
            // own cancel method. Only work that is pending or running is touched.
            playlistStorage.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first and persisted at once, so isLoadingOrExpanding turns true
                // before the file is opened.
                setStatus(LOADING);
                String loadName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (loadName == null || "".equals(loadName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(loadName, null);
                } else {
                    Playlist playlist = loadPlaylist(loadName, maxAge);
                    // Cancellation wins even when a playlist was read, so currentPlaylist and
                    // AudioService keep their previous playlist and CANCELLED_LOADING is broadcast
                    // instead.
                    if (cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(loadName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced, and AudioService told, only after a
                            // successful, uncancelled load.
                            currentPlaylist = playlist;
                            // The loaded playlist is handed to AudioService before the
                            // ACTION_LOADED broadcast, which carries the file name and the
                            // playlist's ID.
                            AudioService.setPlaylist(playlist);
                            intent2.putExtra(EXTRA_FILENAME, loadName);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancellation.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, loadName);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; without one, the else branch further down
                // reports ERROR_EXPANDING with neither a file name nor an ID.
                setStatus(EXPANDING);
                Playlist playlist = null;
                Playlist prevPlaylist = PlaylistManager.currentPlaylist;
                if (prevPlaylist != null) {
                    String playlistId = prevPlaylist.id;
                    // Each ID names a string-array resource holding the track files, titles,
                    // descriptions or types passed to the expander; an absent extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag to be true and a non-empty file name. A null name
                    // passes this test, because "".equals(null) is false, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(expandedPlaylistFileName))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion began ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    } else if (prevPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistExpander(
                                    prevPlaylist.id, prevPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res
                                        .getStringArray(descrsResId);
                                String[] types = res
                                        .getStringArray(trackTypesResId);
                                // The header fields carry over from the previous playlist to
                                // the expanded one.
                                playlistExpander.description = prevPlaylist.description;
                                playlistExpander.source = prevPlaylist.source;
                                playlistExpander.category = prevPlaylist.category;
                                playlistExpander.options = prevPlaylist.options;
                                // setTracks returns the expander itself, so expand builds the new
                                // playlist from the four arrays together with the header fields
                                // copied just above.
                                playlist = playlistExpander.setTracks(files, titles, descrs, types).expand();
                            }
                        }
                    }
                    // The expander's own cancel flag is checked before its result, so a playlist
                    // returned by a cancelled expansion is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService is updated before currentPlaylist is replaced and before
                        // ACTION_EXPANDED is broadcast.
                        AudioService.updatePlaylist(playlist);
                        // Echo the Playlist ID for identification.
                        if (playlist != null) {
                            // Send out the expanded Playlist.
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving comes after the expansion broadcast. savePlaylist then replaces
                        // EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, expandedPlaylistFileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Whatever currentPlaylist holds at this moment is saved; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                Playlist playlist = PlaylistManager.currentPlaylist;
                String saveName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Picked up in onStartCommand.
            }
        }
    }

    /**
     * Check for the cancel command here, before the intent is queued, so that
     * it takes effect immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super.onStartCommand queues the intent. A cancel can
        // therefore reach a load or expansion that is blocking the worker thread; the queued
        // CANCEL intent itself does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy, where any still-pending loader or
                // expander is cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
