/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so other components can poll progress
 * through readStatus and the is... helpers without binding. The current playlist lives in a static
 * field shared across the process: a load replaces it, an expand reads it and replaces it with the
 * built result, and a save writes it to a file. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag the loader and expander while an earlier intent is still being
 * handled.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs all playlist operations centrally so that modules/activities don't have to
 * handle save/load/expand concurrency between themselves.
 */

public class Audio628942_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is also intercepted in
     * onStartCommand so it can act before queued work finishes.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts; ERROR and NOT_LOADED also carry the current status name in
     * EXTRA_STATUS.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string-array resources read during expansion; an absent extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under the key STATUS in this private preferences file, written by
     * setStatus and read by readStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager";
    private static final String SHARED_PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Max age applied when a load intent has no age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_OF_PLAYLIST_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops once
     * its queue is empty; load and expand set it, expand and save read it.
     */
    private static Playlist loadedPlaylist;
    /* status of the current playlist load/expand/save operation; it is also persisted in the shared preferences */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled; //set when a cancel request arrives

    public Audio628942_PlaylistManager() {
        super("Audio628942_PlaylistManager");
    }

    /**
     * Creates an intent that loads the specified playlist file regardless of its age
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, which applies only when
        // maxAgeMillis > 0, so a file of any age loads.
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio628942_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * used when we load a playlist
     *
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before reading so that a cancel arriving through onStartCommand can
        // mark this same loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before read() so the time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // If the loader was cancelled or failed, null is returned and onHandleIntent
                // decides what to broadcast; a failed read sets ERROR_LOADING first.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default limit: now = 100,000,000 and timestamp = 10,000,000
                    // give age 90,000,000 > 86,400,000, so the result is STALE; a timestamp later
                    // than now gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is set only after createPlaylist returns, and AudioService is told
                    // before onHandleIntent sends the LOADED broadcast.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, and onHandleIntent then sends
                // NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * This works with ALL types of module to allow modules to check the status of Audio628942_PlaylistManager without binding
     *
     * @param contextWrapper the current context
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key has never been written; valueOf throws
        // IllegalArgumentException if the stored string names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_PLAYLIST_MANAGER_STATUS)) {
                String statusString = prefs.getString(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ constant in this class but not the EXTRA_ keys, which
     * lack the Audio628942 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that later save and expand requests operate on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio628942_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves the passed playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader so that write can serialise it; onDestroy leaves
            // this loader alone while the status is SAVING, so a write in progress is not marked
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // The early return means ERROR_SAVING below is reached only on invalid input or an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory value supplies EXTRA_STATUS in broadcasts, and the persisted copy is what
        // readStatus returns to other components.
        this.status = status;
        saveStatus(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written, which is acceptable because setStatus
                // is only called from the worker thread's onHandleIntent path.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller sets the specific error status
     * first; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status written even when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every broadcast helper
        // dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load, but not while SAVING, because the loader field then
        // holds the object doing the write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //run the tasks from the intents sequentially (ie not in parallel)
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked; a null or empty name then
                // changes it to ERROR_LOADING and sends an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies; createLoadIntent always passes 0
                // instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_OF_PLAYLIST_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel flag, whether set by onStartCommand or held by the loader or
                    // expander, wins over the result, so even a successfully read playlist is
                    // discarded and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist without a cancel comes from loadPlaylist's non-FRESH
                        // paths, and the status in NOT_LOADED (for example STALE, NOT_FOUND or
                        // ERROR_LOADING) tells listeners which one.
                        if (playlist != null) {
                            loadedPlaylist = playlist;
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by an earlier load or
                // setLoadedPlaylist; if there is none, ERROR_EXPANDING is broadcast with no id.
                Playlist unexpandedPlaylist = loadedPlaylist;
                Playlist playlist = null;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id with no matching resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a filename other than ""; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the unexpanded playlist, so the built
                                // playlist keeps its name, author, description and image along
                                // with the id passed to the constructor.
                                expander.name = unexpandedPlaylist.name;
                                expander.author = unexpandedPlaylist.author;
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build() because a cancel from onStartCommand can arrive while
                    // expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            loadedPlaylist = playlist;
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Save always writes the static playlist; only the target filename comes from the
                // intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can flag the loader
            // and expander that the worker thread is using; stopSelf then leads to onDestroy,
            // which cancels them again.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super, which queues it; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
