/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time, selected by the intent action. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the is... helpers without binding to the
 * service. Outcomes go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that outlives the service instance. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading and
 * expanding.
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

public class Audio628931_PlaylistManager extends IntentService {
    /**
     * Serves both as the base of every action string and as the SharedPreferences file name that
     * holds the persisted status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1074899.Audio628931.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1074899.PlaylistManager.extra";

    public Audio628931_PlaylistManager() {
        super("Audio628931_PlaylistManager");
    }

    /**
     * Carries a trailing dot, so callers append "action.LOAD" and so on to get the same strings
     * the handlers compare against ACTION_PREFIX + ".action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1074899.Audio628931.PlaylistManager.";
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus first;
     * filename and playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());

        if (filename != null) {
            bIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        }

        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file regardless of its timestamp; without this
     * extra, onHandleIntent falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + ".action.LOAD", null, context, Audio628931_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file is read, not cancelled, not failed and young enough. The
     * outcome is recorded as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and AudioService is told
     * about a fresh playlist before onHandleIntent broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedRecently = now - loader.timestamp;

                    // A negative age, meaning the timestamp is in the future, counts as stale.
                    // Example: a file modified 2 h ago is 7200000 ms old, which is within a
                    // one-day limit of 86400000.
                    if ((maxAgeMillis <= 0 || loadedRecently >= 0 && loadedRecently <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Reads the status persisted by setStatus and yields UNKNOWN when nothing has been stored yet.
     * The stored name must match a PlaylistStatus constant, because valueOf rejects any other
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (p != null) {
            if (p.contains("STATUS")) {
                String statusName = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage. Otherwise the status moves SAVING to SAVED, or to ERROR_SAVING on an IOException,
     * and one broadcast reports the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field used by broadcasts and onDestroy in step with the persisted copy
     * read by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences p = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so a reader calling readStatus right after
                // setStatus returns sees the new value.
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this manager, so no intent can be handled before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here. A load is marked cancelled only while it is
        // pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each of these predicates checks the persisted status, so they work from any component that
     * has a ContextWrapper, even while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread. The CANCEL branch here is intentionally empty because
     * onStartCommand has already acted on that intent before queuing it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist?
            if ((ACTION_PREFIX + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // A one-day limit (86400000 ms) applies when the intent carries no age extra;
                // createLoadIntent passes 0 to disable the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
                        86400000L);

                Playlist loaded;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load finishes, so a cancel that arrives
                    // mid-read yields CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))

                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // Broadcast loaded/not loaded and return
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loaded;
                                bIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                                bIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        } else {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status holds the reason for the failure, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            bIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
                            bIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion needs a playlist loaded earlier; without one it fails with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_PREFIX + ".FILENAME");
                    // A missing filename (null) is not equal to "", so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals
                            (filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources r = this.getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    // All four resource IDs default to 0, so the intent must
                                    // supply a valid string-array ID for each one.
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.album = playlist.album;
                                    expander.genre = playlist.genre;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null)

                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced by the expanded one only in the broadcast
                        // step below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast expansion
                        if (expanded != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }

                        // Save?
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING before the next intent.
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + ".action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                // Saves whatever playlist the last load or expansion left in currentPlaylist; a
                // null one ends as ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_PREFIX + ".FILENAME"));
            } else if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent. Every intent, CANCEL included, is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((ACTION_PREFIX + ".action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
     * while the worker thread reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist survives the service being stopped and recreated and stays reachable
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
