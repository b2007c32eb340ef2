/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast, while mirroring a status value into private shared
 * preferences. A load reads a header through Playlist.PlaylistLoader, checks its age, then reads
 * the body and hands it to AudioService. An expand builds tracks from four string-array resources
 * on top of the playlist held in the static currentPlaylist, and can save the result afterwards.
 * That static field is the shared state: the loaded and expanded broadcast helpers and
 * setCurrentPlaylist write it, and expand and save read it. Cancel intents are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker thread checks.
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

/**
 * An {@link IntentService} for handling playlist requests. Provides actions for loading, 
 * expanding (itemizing the current playlist from string-array resources) and saving a playlist.
 * 
 * Intents {@linkplain #newLoadIntent(Context, String) created} to trigger playlist loading 
 * carry the {@link #ACTION_LOAD load action}. The current playlist is expanded by 
 * {@link #ACTION_EXPAND} and written to a file by {@link #ACTION_SAVE}.
 * 
 * Running operations are cancelled by sending an intent for the {@link #ACTION_CANCEL} action.  
 * 
 * Results are reported through local broadcasts: {@link #BROADCAST_PLAYLIST_LOADED} when 
 * loading succeeded; {@link #BROADCAST_PLAYLIST_NOT_LOADED} when loading produced no playlist; 
 * {@link #BROADCAST_PLAYLIST_EXPANDED} after expanding; {@link #BROADCAST_PLAYLIST_SAVED} after 
 * saving. Errors and cancellations are broadcast with {@link #BROADCAST_ERROR}. The current 
 * status is also kept in shared preferences.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Ends with a dot so the prefixes below can be concatenated onto it directly.
     */
    protected final static String PACKAGE_NAME 
    	= "com.garnerix.dj_remix_nonstop_offline.";
    protected final static String ACTION_PREFIX 
		= PACKAGE_NAME + "Audioplayer_1585320325_802a74a9e7.PlaylistManager.";
    /**
     * Broadcast actions are ACTION_PREFIX followed by this segment and a name, giving for example
     * ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    protected final static String BROADCAST_ACTION_PREFIX 
		= "broadcast.";
    /**
     * Extra keys use PACKAGE_NAME plus "PlaylistManager." rather than ACTION_PREFIX, so they
     * differ from the action strings.
     */
    protected final static String EXTRA_KEY_PREFIX 
		= PACKAGE_NAME + "PlaylistManager.";
    protected final static String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD";
    protected final static String ACTION_EXPAND 
		= ACTION_PREFIX + "action.EXPAND";
    protected final static String ACTION_SAVE 
		= ACTION_PREFIX + "action.SAVE";
    protected final static String ACTION_CANCEL 
		= ACTION_PREFIX + "action.CANCEL";
    protected final static String EXTRA_FILENAME 
		= EXTRA_KEY_PREFIX + "extra.FILENAME";    
    /**
     * When this extra is absent, onHandleIntent falls back to one day; a value of zero or less
     * turns the age check off.
     */
    protected final static String EXTRA_MAX_AGE_MILLISECS 
		= EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected final static String EXTRA_PLAYLIST_ID 
		= EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    protected final static String EXTRA_FILES_RES_ID 
		= EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    protected final static String EXTRA_TITLES_RES_ID 
		= EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";        
    protected final static String EXTRA_DESCRIPTIONS_RES_ID 
		= EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected final static String EXTRA_TRACK_TYPES_RES_ID 
		= EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";    
    /**
     * Holds a PlaylistStatus name() string on error and not-loaded broadcasts.
     */
    protected final static String EXTRA_STATUS
		= EXTRA_KEY_PREFIX + "extra.STATUS";    
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    protected final static String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    protected final static String BROADCAST_PLAYLIST_LOADED 
		= ACTION_PREFIX + BROADCAST_ACTION_PREFIX 
		+ "PLAYLIST_LOADED";
    protected final static String BROADCAST_PLAYLIST_NOT_LOADED 
		= ACTION_PREFIX + BROADCAST_ACTION_PREFIX 
		+ "PLAYLIST_NOT_LOADED";
    protected final static String BROADCAST_PLAYLIST_EXPANDED 
		= ACTION_PREFIX + BROADCAST_ACTION_PREFIX 
		+ "PLAYLIST_EXPANDED";
    protected final static String BROADCAST_PLAYLIST_SAVED 
		= ACTION_PREFIX + BROADCAST_ACTION_PREFIX 
		+ "PLAYLIST_SAVED";
    protected final static String BROADCAST_ERROR 
		= ACTION_PREFIX + BROADCAST_ACTION_PREFIX 
		+ "ERROR";
    protected static final String PREFERENCES_NAME 
		= PACKAGE_NAME + "Audioplayer_1585320325_802a74a9e7.PlaylistManager";
    /**
     * The value stored under this key is an enum name() string, which readStatus parses back with
     * valueOf.
     */
    protected static final String PREFERENCE_KEY_PLAYLIST_STATUS 
		= "STATUS";
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; instance fields start fresh with each new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set; error and not-loaded broadcasts copy it, and onDestroy checks it for
     * SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. Nothing resets
     * it, so once set, later load and expand intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy cancel through whichever loader
     * is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public AudioplayerPlaylistManager() {
        // The string passed to super names the worker thread.
        super("Audioplayer_1585320325_802a74a9e7_PlaylistManager");
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
     * Creates an intent for loading a playlist. <code>maxAgeMillisecs</code> is zero 
     * for all loads created here.
     * 
     * @param context
     * @param filename filename of the playlist file to be loaded
     * @return {@link Intent} specifying {@link #ACTION_LOAD} action
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent requestIntent = new Intent(ACTION_LOAD, null, context, 
        				AudioplayerPlaylistManager.class);
        requestIntent.putExtra(EXTRA_FILENAME, filename);
        /*
         * A max age of 0 (zero) millisecs disables the staleness check
         */
        final long maxAgeMillisecs = 0L;
		// Stored as a long so the getLongExtra call in onHandleIntent finds it; without this
		// extra, that call's one-day default would apply.
		requestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
            		maxAgeMillisecs);

        return requestIntent;
    }
    
    /**
     * Returns a playlist only when the header read completes without cancellation or failure and
     * the age check passes; otherwise it returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist playlist = null;
        
            playlistLoader = new Playlist.PlaylistLoader();
            		
            if(playlistLoader != null) {
                try {
                    // Taken before the header read, so the age is measured from the time of the
                    // request.
                    long currTimestamp = System.currentTimeMillis();
                    playlistLoader.readHeader(this, playlistFile);
                    // A header read that is cancelled leaves the status at LOADING and returns
                    // null; one that fails without throwing gives ERROR_LOADING.
                    if(!playlistLoader.isCancelled() 
                            && !playlistLoader.hasFailed()) {
                        // Example: a playlist saved two hours ago with the one-day default gives
                        // 7,200,000 < 86,400,000, so it is read. A negative age, where the saved
                        // timestamp lies in the future, counts as stale.
                        long playlistLastSavedAge = currTimestamp - playlistLoader.savedTimestamp;
                        if(maxAgeMillisecs > 0 
                                && (playlistLastSavedAge < 0 
                                        || playlistLastSavedAge > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // If this read throws IOException, FRESH is never set and the catch
                            // below sets ERROR_LOADING while playlist stays null.
                            playlist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else if(playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch(FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        
        return playlist;
    }
    
    /**
     * Reads only from preferences, so any component can poll the status whether or not the service
     * is running. It gives UNKNOWN when the key is absent, and a stored string that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences 
    		= contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if(preferences != null 
                && preferences.contains(PREFERENCE_KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
    				preferences.getString(PREFERENCE_KEY_PLAYLIST_STATUS, 
    						PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
     * tail, and that error broadcast carries the filename. On success, SAVED is set before the
     * saved broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null 
                && filename != null 
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if(playlistLoader != null) {
                try {
                    playlistLoader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    
                    // Skips the error tail below.
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted on every change so that readStatus in other components sees each transition.
        saveStatus(PREFERENCE_KEY_PLAYLIST_STATUS, status);    
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(
			String statusCode, PlaylistStatus status) {
    	
        SharedPreferences preferences 
    		= getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if(prefsEditor != null) {
                prefsEditor.putString(statusCode, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, including any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Copies the current status field into the broadcast, so callers set the status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }    

    @Override 
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every broadcast helper uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {        
        // While status is SAVING the loader is left alone, so only a pending or running load gets
        // flagged; the expander is cancelled whenever it is running or pending.
        if(status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader is cancelled by setting its state field directly, whereas the expander
            // has a cancel() method.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so even a rejected filename passes through LOADING first.
                setStatus(PlaylistStatus.LOADING);
                
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only to intents built without this extra; newLoadIntent always
                // supplies zero.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // An empty or missing name is rejected before any loader is created.
                if(playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                    
                    // Any of three signals, the service flag, the loader state or the expander
                    // state, turns an otherwise successful load into CANCELLED_LOADING.
                    if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(playlist != null) {
                            // AudioService receives only a load that was not cancelled.
                            AudioService.setPlaylist(playlist);
                            // Also stores the playlist as currentPlaylist before broadcasting.
                            broadcastPlaylistLoaded(playlistFile, playlist);
                        } else {
                            // The status extra then holds STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist, from an earlier load or
                // from setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist loadedPlaylist = getCurrentPlaylist();

                if(loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String loadedPlaylistId = loadedPlaylist.id;
                // Callers must supply all four resource ids; the default 0 is not a valid id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and the later savePlaylist call then reports
                // ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename) 
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // A cancel that arrived before this point stops the work before any resource is
                // read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if(loadedPlaylist != null) {
                    Resources appResources = getResources();
                    if(appResources != null) {
                        // The expander takes the id and title here; the remaining metadata is
                        // copied from the loaded playlist below.
                        playlistExpander 
			                = new Playlist.PlaylistExpander(loadedPlaylist.id,
			                				loadedPlaylist.title);
                        if(playlistExpander != null) {
                            final String[] playlistFiles 
                        		= appResources.getStringArray(
                            					playlistFilesResId);
                            final String[] playlistTitles 
                			= appResources.getStringArray(
                								playlistTitlesResId);
                            final String[] playlistDescriptions 
                			= appResources.getStringArray(
                								playlistDescriptionsResId);
                            final String[] playlistTrackTypes 
                			= appResources.getStringArray(
                								playlistTrackTypesResId);
                            
                            playlistExpander.description = loadedPlaylist.description;
                			playlistExpander.source = loadedPlaylist.source;
                			playlistExpander.category = loadedPlaylist.category;
                			playlistExpander.options = loadedPlaylist.options;
                            
                            // expand() runs on this worker thread, so a cancel from onStartCommand
                            // reaches it through the playlistExpander field.
                            expandedPlaylist = playlistExpander.setTracks(playlistFiles, 
                            				playlistTitles, playlistDescriptions, 
                            				playlistTrackTypes).expand();
                        }
                    }
                }
                
                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if(expandedPlaylist != null) {
                    // Order: status EXPANDED, AudioService update, broadcast (which also stores
                    // currentPlaylist), then an optional save that moves status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.updatePlaylist(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if(savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist currentPlaylist = AudioplayerPlaylistManager.
                		getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancellation is handled in onStartCommand()
                 */
            }
        }
    }

    private void broadcastPlaylistLoaded(String playlistFile, Playlist playlist) { 
    	if(playlist != null) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
    		// Set before sending, so receivers calling getCurrentPlaylist get the new playlist.
    		setCurrentPlaylist(playlist);
    		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }
    
    private void broadcastPlaylistNotLoaded(String playlistFile) { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why nothing was loaded from this status extra.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) { 
        if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
            // Stores the expanded playlist as current before receivers are told, so a later
            // ACTION_SAVE writes this version.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // running on the worker thread.
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                	playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        
        // The super call queues the intent for onHandleIntent, including cancel intents, which
        // that method then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
