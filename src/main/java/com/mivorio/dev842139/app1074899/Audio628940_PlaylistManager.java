/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. The playlist currently in use lives in a
 * static field: loads and expands replace it, and expand and save read it. Each step also stores a
 * status in a volatile field and writes it to shared preferences, so static callers can read
 * progress without a service instance. A cancel request is acted on in onStartCommand on the main
 * thread, so it can interrupt the load or expand running on the worker thread.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628940_PlaylistManager extends IntentService {
	
	// actions and parameters
	public static final String ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";
	
	public static final String EXTRA_FILENAME					= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS						= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev842139.app1074899.PlaylistManager.extra.PLAYLIST_ID";
	
	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR					= getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The action prefix with its trailing dot dropped, so a prefix ending in "PlaylistManager."
	 * gives a preferences file ending in "PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME				= getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_KEY_STATUS					= "STATUS";
	
	/**
	 * Static, so it is shared by every instance and by the static accessors below;
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it just before they broadcast.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; nothing in this class clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio628940_PlaylistManager() {
		super("Audio628940_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra
	 * onHandleIntent would use a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader field holds the writer created in savePlaylist, so it is left
		// alone here and only a real load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the extra is absent.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
            	}
            	// Returns null when the file is stale, missing, unreadable or the load was
            	// cancelled; loadPlaylist has already set the matching status, which the
            	// not-loaded broadcast passes on.
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            	// if cancelled, abort
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                	// A cancel overrides whatever status loadPlaylist set, and an error broadcast
                	// is sent instead of a loaded or not-loaded one.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            	} else if (playlist != null) {
        			broadcastPlaylistLoaded(filename, playlist);
            	} else {
            		broadcastPlaylistNotLoaded(filename);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once; every later step uses this snapshot, and without a current playlist
            	// there is nothing to expand.
            	Playlist oldPlaylist = currentPlaylist;
            	String playlistId = null;
            	if (oldPlaylist != null) {
            		playlistId = oldPlaylist.id;
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	}
            	// Callers must supply all four array ids: a missing extra gives 0, which
            	// Resources.getStringArray rejects with NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty filename disables saving here; a null filename still passes and is
            	// then refused by savePlaylist with ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	// A cancel that arrived before this intent was handled skips the expansion and
            	// sends its error now; the !cancelled test further down keeps a second error from
            	// being sent.
            	if (cancelled) {
            		playlist = null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, oldPlaylist.id);
            	} else if (oldPlaylist != null) {
            		Resources res = this.getResources();
    				if (res != null) {
    					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
    					if (expander != null) {
	    					String[] files = res.getStringArray(filesResId);
	    					String[] titles = res.getStringArray(titlesResId);
	    					String[] descriptions = res.getStringArray(descriptionsResId);
	    					String[] trackTypes = res.getStringArray(trackTypesResId);
	    					// Playback state is copied from the old playlist so the expanded one
	    					// resumes at the same track, mode and position.
	    					expander.currentIndex = oldPlaylist.currentIndex;
	    					expander.shuffleMode = oldPlaylist.shuffleMode;
	    					expander.repeatMode = oldPlaylist.repeatMode;
	    					expander.position = oldPlaylist.position;
	    	            	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                		}
    				}
            	}

            	// if cancelled, abort
            	if ((expander != null) && expander.isCancelled()) {
                	// A cancel arriving while expand was running wins even if a playlist was
                	// built.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            	} else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told about the old playlist before the broadcast swaps
                	// currentPlaylist to the new one, and the optional save runs last on the new
                	// playlist.
                	AudioService.onPlaylistExpanded(oldPlaylist);
        			broadcastPlaylistExpanded(playlist);
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                	}
            	} else if (!cancelled) {
                	// Nothing was built and no cancel was requested, for example when getResources
                	// returned null.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	
            	// cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the request arrives, not after earlier
        // queued intents, so setting these flags can stop work already running on the worker
        // thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;

    	// load the playlist
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the file's age is measured from when the load started.
				long currentTimeMillisecs = System.currentTimeMillis();
				// A FileNotFoundException maps to NOT_FOUND and any other IOException to
				// ERROR_LOADING; the narrower catch has to come first because it is a subclass.
				loader.read(Audio628940_PlaylistManager.this, filename);
	    		// A cancelled or failed load returns null; a failed one sets ERROR_LOADING, and the
	    		// caller reports a cancel.
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long loadedTimeMillisecs = loader.timestamp;
					long diff = currentTimeMillisecs - loadedTimeMillisecs;
					// With a one-day limit, a file stamped two hours ago gives diff 7200000 and is
					// fresh; a timestamp in the future gives a negative diff and counts as stale.
					// A limit of 0 or less accepts any age.
					if ((maxAgeMillisecs <= 0L) || ((diff >= 0L) && (diff <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(Audio628940_PlaylistManager.this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
					} else {
	                	// No playlist is returned, so the caller broadcasts not-loaded carrying
	                	// STALE.
	                	setStatus(PlaylistStatus.STALE);
					}
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    
    	return playlist;
    }
    
    /**
     * Reads the status from shared preferences, so it reflects the last setStatus even after the
     * service has stopped. Returns UNKNOWN when nothing is stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    public static String getActionPrefix() {
    	return "com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.";
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null current playlist, or a null or empty filename, ends the save with ERROR_SAVING
		// and an error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	
    	// save the playlist
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(Audio628940_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
	}
	
    /**
     * The field feeds the status extra in broadcasts and the preference feeds getStatus, so
     * callers must call this before broadcasting an outcome.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_KEY_STATUS, status);
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before this call, which tells receivers why the request
		// failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
    
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist this
		// broadcast announces.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
	
    private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller checks that playlist is not null, so reading playlist.id below cannot throw.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
    }
}
