/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome by local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. On success it stores the result in the static
 * currentPlaylist. An expand builds a larger playlist from currentPlaylist and four string-array
 * resources, may then save it, and a save writes currentPlaylist to a file. Each stage records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static helpers. Cancel intents are acted on in onStartCommand,
 * which flags the loader or expander that onHandleIntent is still using.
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

public class Audio628937_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use BASE_NAME, while extras use EXTRA_BASE_NAME. Receivers must match
     * these exact strings.
     */
    private static final String BASE_NAME = "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.";
    private static final String EXTRA_BASE_NAME = "com.mivorio.dev842139.app1074899.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager";

    static final String ACTION_LOAD =  BASE_NAME + "action.LOAD";
    static final String EXTRA_FILENAME =  EXTRA_BASE_NAME + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_BASE_NAME + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "extra.PLAYLIST_ID";
    static final String ACTION_PLAYLIST_LOADED =  BASE_NAME + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =  BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR =  BASE_NAME + "broadcast.ERROR";
    static final String ACTION_EXPAND =  BASE_NAME + "action.EXPAND";
    static final String ACTION_PLAYLIST_EXPANDED =  BASE_NAME + "broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE =  BASE_NAME + "action.SAVE";
    static final String ACTION_PLAYLIST_SAVED =  BASE_NAME + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_CANCEL =  BASE_NAME + "action.CANCEL";

    /**
     * Sets max age 0, which loadPlaylist treats as "no expiry check"; an intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; sendError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can reach
     * it and mark it cancelled while it is in use.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this service instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance; a successful load or expand
     * replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a running service; returns UNKNOWN when nothing was stored, and valueOf throws if
     * the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to tell whether a write is under way, counting expansion because an expand can end in a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio628937_PlaylistManager() {
        super("Audio628937_PlaylistManager");
    }

    /**
     * Uses commit, which writes synchronously, so the new status is stored before any broadcast
     * sent after it and a receiver calling getStatus sees the matching value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the field first and then the preferences; callers must call this before sendError,
     * because sendError reports the field's current value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty or null input fails at once with ERROR_SAVING; otherwise status moves SAVING to SAVED
     * or ERROR_SAVING, and PLAYLIST_SAVED is sent only after the write returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // ERROR: can't save
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field with a writing loader, so a cancel during the write targets it, while
        // onDestroy leaves it alone as long as status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
                return;
            }

            sendPlaylistSaved(filename);

        }
    }

    /**
     * The filename and playlist id extras are added only when non-null; an expand error, for
     * example, carries just the status and the playlist id.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a non-null playlist only in the FRESH case. When the read was cancelled, status
     * stays LOADING and the caller turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before reading, so time spent reading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A failed read sets ERROR_LOADING and returns null; the caller reports a cancel.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Reading was cancelled or failed
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistFile.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
                    // limit and the playlist is STALE; a negative age means a future timestamp and
                    // is also stale, while maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist has expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is notified here, before onHandleIntent stores the
                        // playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService calls this on one worker thread, so intents are handled one after another in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 86400000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled read sends
                    // ACTION_ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. An
                    // expander left cancelled by an earlier expand also routes a load here.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist, which later EXPAND
                        // and SAVE intents use as their input.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // ERROR: no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    String filename = null;
                    // A missing id arrives as 0, and getStringArray throws for an invalid id, so
                    // senders must supply all four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel arriving on the main thread can stop
                            // the expansion while it runs.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] audioFilenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                // The expander is built from only id and name, so the remaining
                                // metadata is copied over here.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.copyright = playlist.copyright;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expanded =
                                        playlistExpander.expand(
                                                audioFilenames,
                                                titles,
                                                descriptions,
                                                trackTypeStrings).build();
                            }
                        }
                    }

                    // The expander's cancel flag wins over a built result, so a cancelled
                    // expansion reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the playlist that was expanded, and
                        // currentPlaylist is replaced by the new one only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        if (expanded != null && saveAfterExpanding) {
                            // Now save
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach a loader or
            // expander still busy in onHandleIntent; the queued cancel intent itself does nothing
            // there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless status is SAVING, so a write is not
        // interrupted, while a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // Except if saving.
            if (playlistFile != null &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only the action prefix is exposed; extras use the separate EXTRA_BASE_NAME prefix, so
     * receivers cannot derive extra keys from this value.
     */
    public static String getActionPrefix() {
        return BASE_NAME;
    }
}
