/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a stored playlist file,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file; LOAD and EXPAND also hand a successful result to AudioService. The
 * current playlist lives in a static field shared by all instances, so EXPAND and SAVE act on
 * whatever the last LOAD or EXPAND left there. Every status change is kept both in a field and in
 * shared preferences, which the static isLoading, isSaving and isExpanding queries read. A CANCEL
 * request is caught in onStartCommand and flags the running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585320328_70ec0bcbea_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent), so they are volatile to make each side's writes visible to the
     * other.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later EXPAND handled by this instance
     * stops as cancelled and every LOAD with a file name reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it while EXPAND
     * and SAVE read it, which makes a prior LOAD or setCurrentPlaylist call a precondition for
     * both.
     */
    private static Playlist currentPlaylist;

    /**
     * Status starts as UNKNOWN in memory only; nothing is written to preferences until setStatus
     * runs, so getStoredStatus may still return a value left by an earlier instance.
     */
    public Audioplayer_1585320328_70ec0bcbea_PlaylistManager() {
        super("Audioplayer_1585320328_70ec0bcbea_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request whose max-age extra is 0, so loadPlaylist accepts the stored file
     * however old it is, instead of the one-day default used when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.LOAD", null, context, Audioplayer_1585320328_70ec0bcbea_PlaylistManager.class);
        intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist or null; it sets STALE, NOT_FOUND or ERROR_LOADING on those
     * failures and FRESH on success, while a cancelled header read sets nothing and leaves LOADING
     * in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistStorage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStorage == null) {
            return playlist;
        }

        PlaylistStatus errorStatus;
        try {
            long now = System.currentTimeMillis();
            this.playlistStorage.readHeader(this, fileName);
            if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                // The timestamp comes from the header, so the age is known before the full
                // playlist is read. Example: maxAgeMillis 86400000 and a file saved 90000000 ms
                // ago gives STALE and null; a saved time later than now gives a negative age, also
                // STALE.
                long age = now - this.playlistStorage.savedTimestamp;
                // A maximum age of zero or less accepts a stored playlist of any age
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The full read happens only after the header has passed the cancel, failure and
                // age checks.
                playlist = this.playlistStorage.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            } else if (this.playlistStorage.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; a
            // missing file gets NOT_FOUND and prints no stack trace.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        this.setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the last status any instance wrote through storeStatus, so callers outside the service
     * can ask what it is doing; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus storedStatus;
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; storeStatus only writes value.name(), so values written by this class parse.
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
        } else {
            storedStatus = defaultStatus;
        }

        return storedStatus;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist is null, the file name is null or empty, or the write throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so onDestroy can see it; onDestroy leaves it alone
            // while the status is SAVING.
            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStorage == null) {
                return;
            }

            try {
                this.playlistStorage.writePlaylist(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both from the input check and after a caught IOException, since the success path
        // returns early.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR broadcast; FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must treat each as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is read from the field, so callers must set the failure status first,
        // as every caller here does.
        intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix of this class's action and broadcast strings and, without its final dot, its
     * preferences file name; the extra keys use a different prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read only the stored status, so they work from any component without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        // EXPANDING counts as loading here and as saving below, so during an expansion both
        // isLoading and isSaving return true.
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the in-memory field and the stored copy in step; the field feeds the broadcasts and
     * onDestroy, the stored copy feeds the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows; it blocks the calling thread, and every call here comes from
                // onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED when the service is destroyed,
        // except during SAVING, so a write in progress is left to finish; a live expander is
        // cancelled regardless.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isPending()
                || this.playlistStorage.isRunning())) {
            this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, dispatching on the action; LOAD, EXPAND and
     * SAVE each set a starting status and send at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME");
                // Only reached when the extra is absent: one day.
                long maxAgeMillis = intent.getLongExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty file name fails at once with ERROR_LOADING, without touching
                // storage.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // The result is used only if neither the service flag nor the loader or
                    // expander was cancelled; a playlist read before a late CANCEL is dropped and
                    // reported as CANCELLED_LOADING.
                    if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled())
                            && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist. AudioService receives only
                                // a load that was not cancelled.
                                setCurrentPlaylist(playlist);
                                AudioService.setPlaylist(playlist);
                                loadedIntent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else {
                if ("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works on the current playlist; with none set it fails with
                    // ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
                    Playlist source = getCurrentPlaylist();
                    if (source != null) {
                    	String id = source.id;
                        // Each id defaults to 0 when absent and is passed to getStringArray, so
                        // each extra must name an existing string-array resource.
                        int filesResId = intent.getIntExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME");
                        boolean saveAfterExpanding;
                        // Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not
                        // empty. Example: the flag true with FILENAME absent gives null, which
                        // passes this test, and savePlaylist then sets ERROR_SAVING after the
                        // expansion.
                        if (!"".equals(fileName) && intent.getBooleanExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            saveAfterExpanding = true;
                        } else {
                            saveAfterExpanding = false;
                        }

                        Playlist expanded;
                        // A CANCEL that arrived before this point stops the request before any
                        // resources are read.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, source.id);
                            return;
                        } else if (source != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander starts from the source's id and title and copies
                                // its description, source, category and options before the tracks
                                // are set from the four arrays.
                                this.playlistBuilder = new Playlist.PlaylistExpander(source.id, source.title);

                                expanded = null;
                                if (this.playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistBuilder.description = source.description;
                                    this.playlistBuilder.source = source.source;
                                    this.playlistBuilder.category = source.category;
                                    this.playlistBuilder.options = source.options;
                                    expanded = this.playlistBuilder.setTracks(files, titles, descriptions, trackTypes).expand();
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }

                        // A cancel that lands during expand() wins over any result; the id saved
                        // before expansion names the playlist in the error.
                        if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, id);
                            return;
                        }

                        if (expanded != null) {
                            // AudioService gets the expanded playlist before the broadcast goes
                            // out, and the current playlist is replaced so later EXPAND and SAVE
                            // requests use it.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.updatePlaylist(expanded);
                            Intent expandedIntent;
                            if (expanded != null) {
                                expandedIntent = new Intent();
                                expandedIntent.setAction("com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                expandedIntent.putExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // savePlaylist moves the status on from EXPANDED to SAVED or
                            // ERROR_SAVING and sends its own broadcast.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, fileName);
                                return;
                            }
                        } else {
                            // Reached when expand() returned null or no resources were available.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, id);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                } else {
                    // Actions other than LOAD, EXPAND and SAVE are ignored.
                    if (!"com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.SAVE".equals(action)) {
                        // Cancelling is handled in onStartCommand
                        "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.CANCEL".equals(action);
                        // super.onStartCommand still queues the CANCEL intent, so it arrives here
                        // and ends with no status change.
                        return;
                    }

                    // SAVE writes the current playlist under its FILENAME extra.
                    this.setStatus(PlaylistStatus.SAVING);
                    // A null current playlist or a missing file name ends in ERROR_SAVING through
                    // savePlaylist.
                    this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garnerix.dj_remix_nonstop_offline.PlaylistManager.extra.FILENAME"));
                }
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so a CANCEL can reach
     * a LOAD or EXPAND the worker is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garnerix.dj_remix_nonstop_offline.Audioplayer_1585320328_70ec0bcbea.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            // stopSelf without an id stops the service even with requests still queued, and
            // onDestroy then cancels any loader or expander still live.
            this.stopSelf();
        }

        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
