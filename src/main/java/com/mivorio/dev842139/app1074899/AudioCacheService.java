/*
 * Keeps a cache of downloaded audio files for the app. It tracks each URL's status in one current
 * AudioCacheMap, chosen by file name. Other maps are shared across the process through a static
 * name-to-map registry. Work goes out by intent to other services: FileDownloader fetches audio,
 * AudioCacheSaver and AudioCacheLoader write and read a map's file, and AudioCacheUpdater records
 * a download into a map that is not current. Their replies return as local broadcasts to four
 * inner receivers, which are registered in onCreate and removed in onDestroy. Status changes stamp
 * lastChangeMillis and confirmed saves move lastSaveMillis, so a save can be skipped when nothing
 * changed. A count of queued downloads holds the service in the foreground with one progress
 * notification, and when the count reaches zero it saves pending changes and leaves the
 * foreground.
 */
package com.mivorio.dev842139.app1074899;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder and call its public AudioCacheApi methods
 * directly, while started clients send actions to onStartCommand; both paths and all four
 * receivers work on the single field cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private static final int MAX_CACHE_SIZE = 1024; // Capacity given to each new AudioCacheMap.

    /**
     * Name of the file the current map belongs to, empty until setCurrentFile picks one;
     * setCurrentFile treats empty as nothing to save, and FileDownloaderReceiver compares each
     * reply's AUDIO_CACHE_FILENAME with it.
     */
    private String currentFileName = "";
    /**
     * A name to load once the save in flight ends; the saver receiver loads and clears it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it when that same name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Name whose save is in flight, or empty for none; startSaver refuses a second save of the
     * same name and the saver receiver drops replies for other names. It is null until onCreate
     * sets it to empty, which the equals checks tolerate.
     */
    private String savingFileName;
    /**
     * Name whose plain load is in flight, or empty; loadFile skips a name already loading, and the
     * loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFileName;
    /**
     * Set in onCreate; every broadcast this class sends and every receiver it registers goes
     * through it, so they stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled again in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so shared by every instance of this service and by callers of registerCache and
     * findCache in the process; created on first registration as a ConcurrentHashMap. Entries
     * outlive the service and leave only through a null registration or mergeIntoCurrent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra receiver of status changes; statusListener forwards each change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Given to every map this service creates or adopts. It reports a map-side deletion as a
     * DELETED broadcast, or as an ERROR broadcast carrying the localized unable_to_delete_file
     * text with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) broadcastDeleted(url, path);
            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map, read by every accessor and receiver. Built here with deleteListener, which
     * is declared above and already set; statusListener is declared below and is attached in
     * onCreate instead. Set to null in onDestroy, after which accessors return defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    /**
     * Attached to the current map as its status callback. It stamps lastChangeMillis first so that
     * hasUnsavedChanges sees the change, then announces STATUS_CHANGE with the status name and the
     * URL.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.ItemStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            // Reading the field once into a local keeps the null check and the call on the same
            // object even if listener is replaced between them.
            AudioCacheApi.StatusListener localListener = listener;
            if (localListener != null) {
                localListener.onStatusChanged(url, status);
            }
        }
    };

    // Notification stuff.
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground and progress
     * notifications, so text and progress set on it carry into the next build until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Queued downloads still holding the foreground notification: raised in
     * showForegroundNotification, lowered by downloader or updater replies, and clamped at zero.
     */
    private int foregroundCount;

    // Pending downloads.
    private Set<String> pendingUrls;

    // Change detection.
    private long lastChangeMillis;
    /**
     * Compared with lastChangeMillis by hasUnsavedChanges; both start at zero, so a fresh service
     * has nothing unsaved until the first status change, load or merge.
     */
    private long lastSaveMillis;
    /**
     * Stamped by startSaver and copied into lastSaveMillis only when that save's SAVED reply
     * arrives.
     */
    private long saveStartMillis;

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Counts one more queued download and posts the shared notification under the single id
     * audio_download_notification; calling startForeground again with the same id replaces that
     * notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a new ServiceBinder on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Stores the application context in ConnectivityUtil before startDownload or deleteCached
        // can call isConnected.
        ConnectivityUtil.appContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel(s).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O+ create notification channels.

            String channelName = getString(R.string.audio_manager_notification_channel);
            // Channels exist only from Android O. The id "audio_cache" must match the one
            // getNotificationBuilder uses, or notifications on O and later have no channel to post
            // to. The channel is low importance and hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false); // No badge.
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a fresh map here; null or the shared
        // AudioCacheMap.EMPTY is replaced so that the listeners below are not attached to the
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }
        // statusListener could not be passed at construction because it is declared after cache;
        // attaching it here starts change tracking and STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;

        // Downloader receiver.
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader reply actions; FileDownloaderReceiver decides
            // per reply whether it concerns the current map.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Cache saver receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver for any name proceeds.
                savingFileName = "";
            }
        }

        // Cache loader receiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first loadFile for any name proceeds.
                loadingFileName = "";
            }
        }

        // Cache updater receiver.
        if (updaterReceiver == null) {
            // Updater replies carry KEY and PATH rather than FROM_URI and TO_PATH;
            // AudioCacheUpdaterReceiver reads those.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Registers or replaces the map for fileName, or removes the name when cacheMap is null; a
     * null or empty name changes nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, nothing was ever registered, or the name has no
     * entry; switchCurrent treats null as a reason to load the file.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }

        return cacheMap;
    }

    /**
     * Flags the name in the private "AudioCacheService" preferences under "notfound_" plus the
     * name, so mergeAndDelete skips it from then on. apply() writes to disk in the background, and
     * nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when markNotFound never flagged it.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFoundFile = false;

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                notFoundFile = settings.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFoundFile;
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or a save of the same name
     * is still in flight. The map goes into the static registry first, since the intent carries
     * only the name. saveStartMillis is stamped before the start so that any change made during
     * the write is later than it.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saverIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);

            savingFileName = fileName;
            saveStartMillis = System.currentTimeMillis();

            // On Android O and later this calls startForegroundService, which obliges the saver to
            // call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no map registered for fileName, a fresh map is registered, holding the current entries
     * if mergeExisting is set, and a load is started; the result arrives through
     * AudioCacheLoaderReceiver. With a registered map, that map takes
     * over this service's listeners and, if mergeExisting is set, absorbs the current entries
     * before becoming current. currentFileName is updated in both cases.
     */
    private void switchCurrent(String fileName, boolean mergeExisting) {
        AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);

        // No registered map means nothing for this name is in memory yet, so a fresh one stands in
        // while the file loads.
        if (cacheMap == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            if (mergeExisting && previous != null) {
                cache.mergeFrom(previous);
            }
            // Registered before the load starts, so on the LOADED reply switchCurrent finds a map
            // for this name; if a different map is registered under it by then, that map absorbs
            // this one's entries.
            AudioCacheService.registerCache(fileName, cache);

            loadFile(fileName);
        } else {
            // An adopted map may have been created elsewhere, so it takes this service's listeners
            // before becoming current; without them its changes would not be broadcast or counted
            // as unsaved.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if (mergeExisting && cache != null && cacheMap != cache) {
                // We are 'joining' an existing cache, so we need to ensure any changes from
                // before are reflected in the other cache. The easiest way is simply to
                // merge into the other cache.
                cacheMap.mergeFrom(cache);
            }

            cache = cacheMap;
        }

        // Set in both branches; downloads queued under the old name no longer count as current in
        // FileDownloaderReceiver after this.
        currentFileName = fileName;
    }

    /**
     * Returns false and does nothing when the name is empty, equals currentFileName, or has no
     * registered map. Example with current "a" and fileName "b": b's map takes the listeners,
     * absorbs a's entries, becomes current and is registered as "a". Then b's file is deleted and
     * marked not found, and "b" is dropped from the registry, leaving one map under "a".
     */
    private boolean mergeIntoCurrent(String fileName) {
        boolean success = false;

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            // Merge the specified file into the current cache.
            AudioCacheMap cacheMap = findCache(fileName);

            if (cacheMap != null) {
                success = true;

                if (cacheMap != null) {
                    cacheMap.deleteListener = deleteListener;
                    cacheMap.statusListener = statusListener;

                    if (cacheMap != cache && cache != null) {
                        cacheMap.mergeFrom(cache);
                    }

                    cache = cacheMap;
                    registerCache(currentFileName, cache);
                }

                // Delete the other file.
                File dataFile = getFileStreamPath(fileName);
                final String dataFilePath = dataFile.getAbsolutePath();

                if (dataFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            // Nothing to do.
                        }
                    });
                    deleteTask.execute(dataFilePath);
                }

                // Marked even before the background delete finishes, so mergeAndDelete does not
                // load this name again.
                markNotFound(this, fileName);

                // Drops the merged name from the registry; its map now stays reachable under
                // currentFileName only.
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Example: a change at 1000 ms and a save started at 1500 ms; once SAVED sets lastSaveMillis
     * to 1500, 1000 > 1500 is false. A change at 1700 makes it true again, and equal times count
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Registers the current map under its name and saves it whether or not anything changed;
     * startSaver does nothing when currentFileName is empty.
     */
    private void saveCurrent() {
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Starts a save only when a change came after the last confirmed save; the save itself runs in
     * AudioCacheSaver and is confirmed later by its SAVED reply.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Returns the text after the last '/', falling back to the last '\' only when no '/' exists.
     * "/music/song.mp3" gives "song.mp3", "C:\tmp\a.mp3" gives "a.mp3" and "a/b\c" gives "b\c". A
     * name without separators comes back unchanged, and null gives "".
     */
    private static String baseName(String filePath) {
        String nameOnly;

        if (filePath == null) {
            nameOnly = "";
        } else {
            int index = filePath.lastIndexOf('/');

            if (index < 0) {
                index = filePath.lastIndexOf('\\');
            }

            if (index >= 0) {
                nameOnly = filePath.substring(index + 1);
            } else {
                nameOnly = filePath;
            }
        }

        return nameOnly;
    }

    /**
     * False for a null URL or when pendingUrls is null, which the receivers set it to whenever it
     * empties.
     */
    final boolean isPending(String url) {
        boolean pending = false;

        if (pendingUrls != null && url != null) {
            pending = pendingUrls.contains(url);
        }

        return pending;
    }

    /**
     * Announces a finished download to in-process listeners with the source URL and the local
     * path.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletions reported by the map through deleteListener and for those finished by
     * deleteCached.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load makes a file current, or after a merge-and-delete succeeds.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only FILENAME, and is used both for a cancelled save and for a cancelled load.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without details: FILE is empty and ERROR_MESSAGE is absent, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created on first use with the "audio_cache" channel id set up in onCreate; setOnlyAlertOnce
     * keeps repeated progress updates silent and setOngoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under fileName, which need not be currentFileName, since the
     * SAVE_CACHE action can pass any name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * ArraySet ignores duplicates, so adding a URL that is already pending, as the DOWNLOADING
     * reply does, leaves one entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading, and the result comes
     * back through AudioCacheLoaderReceiver. Unlike saves, this uses plain startService. A
     * pendingFileName equal to this name is dropped because the load it waited for has now
     * started.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers come off first, so no reply reaches this instance while its map is being
        // released below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry while starting the final save, if
        // anything changed.
        saveIfChanged();

        // The map can outlive the service in the static registry, so its listeners are detached to
        // stop it calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, accessors return their defaults and setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions fall through untouched; START and SET_ITEM only ensure the service is
        // running.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when hasUnsavedChanges is false;
            // without it, even an unchanged map is written.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.ONLY_IF_CHANGED", false);

            if (onlyIfChanged && !hasUnsavedChanges()) {
                // Don't save, it hasn't changed.
            } else {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

            // Same fallback as for saves; loadFile then ignores an empty name or one already
            // loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);
            // The optional PendingIntent goes to the downloader with the request; the receivers
            // send the one found on the reply when AUTOPLAY is set.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1074899.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");
            deleteCached(url);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so work
        // queued here is lost unless requested again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Returns CacheItem.empty() once the service has no map, as after onDestroy; the accessors
     * below likewise fall back to false or "".
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem item;

        if (cache != null) {
            item = cache.getCacheItem(url);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean containsItem(String url) {
        boolean contains = false;

        if (cache != null) {
            contains = cache.containsItem(url);
        }

        return contains;
    }

    public final boolean isDownloaded(String url) {
        boolean downloaded = false;

        if (cache != null) {
            downloaded = cache.isDownloaded(url);
        }

        return downloaded;
    }

    public final String getFilePath(String url) {
        String path = "";

        if (cache != null) {
            path = cache.getFilePath(url);
        }

        return path;
    }

    public final String getCacheDirectory() {
        String path = "";

        if (cache != null) {
            path = cache.getDirectory();
        }

        return path;
    }

    public final String getTempPath(String url) {
        String path = "";

        if (cache != null) {
            path = cache.getTempPath(url);
        }

        return path;
    }

    /**
     * Applies to whichever map is current at the moment of the call.
     */
    public final void setStatus(String url, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * Same name: nothing. With a current name: the old map is saved under it, then switchCurrent
     * runs without merging, so the files' entries stay apart. With no current name yet:
     * switchCurrent merges, so entries gathered before any file was chosen move into the new one.
     * Without a map, it switches without saving. fileName must be non-null, and an empty name is
     * ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // Already switched - nothing to do.
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the old one before switching.
                    saveCurrent();
                } else {
                    // We are technically doing a switch, but we don't need to save anything before doing the switch.
                    switchCurrent(fileName, true);
                    return;
                }
            }

            // Switch without merging the previous cache into the new one.
            switchCurrent(fileName, false);
        }
    }

    /**
     * True when the URL was queued, already pending, or already on disk.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items; the request carries currentFileName, and the
     * outcome arrives as a CANCELLED reply in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(url);

            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev842139.app1074899.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the URL is pending, on disk or newly queued, and false for a null or empty
     * URL, no map, or no connectivity. Example: "u" marked downloaded with its file present and
     * overwrite false is set to READY, ALREADY_IN_CACHE is broadcast, and the call returns true
     * without a notification; if its file has been removed, the same call queues a new download
     * while online.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay,
                                 PendingIntent playIntent) {
        boolean queued = false;

        if (isPending(url)) {
            // We're trying to download it - nothing to do.
            queued = true;
        } else {
            if (cache != null && url != null && url.length() > 0) {
                // overwrite only skips this check, forcing a new request even when the file
                // exists.
                if (!overwrite && cache.isDownloaded(url)) {
                    // Already downloaded; make sure the file is still there.

                    String filePath = cache.getFilePath(url);
                    File file = new File(filePath);

                    // A missing file falls through to the download below, as if never downloaded.
                    if (file.exists()) {
                        cache.setStatus(url, CacheItem.ItemStatus.READY);
                        queued = true;
                        broadcastAlreadyInCache(url, filePath);
                    }
                }

                if (!queued && ConnectivityUtil.isConnected()) {
                    cache.setStatus(url, CacheItem.ItemStatus.QUEUED);

                    // Download to the cache directory. Things in here are cached.
                    File directory = new File(cache.getDirectory());
                    directory.mkdirs();

                    // A temp path is allocated and stored on the item, while TO_PATH gives the
                    // downloader the final path from getFilePath.
                    String tempPath = cache.allocateTempPath(url);
                    cache.setTempPath(url, tempPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", cache.getFilePath(url));
                    // Only accept audio responses.
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", autoplay);
                    // Tagged with the file name current now, so replies can be told apart if the
                    // current file changes before the download ends.
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    // The downloader is sent OVERWRITE false whatever the overwrite argument was;
                    // that argument only decided whether the on-disk check above ran.
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.mivorio.dev842139.app1074899.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // Raised only where a download is queued, since only the downloader's
                    // replies lower foregroundCount again.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);

                    // While pending, later startDownload calls for this URL return true without
                    // queuing again, until a reply removes it.
                    addPendingUrl(url);

                    queued = true;
                }
            }
        }

        return queued;
    }

    /**
     * Returns true when there is a map, the device is connected and the item is downloaded, even
     * if its path is empty and nothing is deleted. With the file present, a background task
     * deletes it and the callback unpins, resets and broadcasts. With the file already gone, the
     * item is unpinned and reset to READY at once, without a broadcast.
     */
    public final boolean deleteCached(final String url) {
        boolean attempted = false;

        if (cache != null && url != null && url.length() > 0) {
            if (ConnectivityUtil.isConnected()) {
                if (cache.isDownloaded(url)) {
                    final String path = cache.getFilePath(url);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    // Runs when the delete task finishes and reads cache at that
                                    // moment, so it acts on whichever map is current then, if
                                    // the service still has one.
                                    if (success) {
                                        if (cache != null) {
                                            cache.setPinned(url, false);
                                            cache.setStatus(url, CacheItem.ItemStatus.READY);
                                        }
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setPinned(url, false);
                            cache.setStatus(url, CacheItem.ItemStatus.READY);
                        }
                    }

                    attempted = true;
                }
            }
        }

        return attempted;
    }

    /**
     * Forwards to the current map, and does nothing once there is none.
     */
    public final void setProgressAndStatus(String url, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    /**
     * Forwards to the current map; deleteCached and the DOWNLOADED reply also change pinning.
     */
    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    /**
     * Loads fileName with MERGE_AND_DELETE, so the LOADED reply folds it into the current map
     * through mergeIntoCurrent and FILE_NOT_FOUND marks it for skipping. Names already marked and
     * the current file are skipped, and fileName must be non-null. loadingFileName is left alone,
     * so this neither blocks nor is blocked by a plain load.
     */
    public final void mergeAndDelete(String fileName) {
        // Skip files already known not to exist.

        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.mivorio.dev842139.app1074899.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * A reply concerns this service when its AUDIO_CACHE_FILENAME equals currentFileName or the
     * current map already holds the URL. Otherwise only the DOWNLOADED branch acts, by passing the
     * result to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current.
            final boolean forCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");

                // Marks the item DOWNLOADING, adds the URL to pendingUrls so isPending holds while
                // it runs, and relays the event as the service's own DOWNLOADING broadcast with
                // the target path.
                if (url != null && url.length() > 0 && (forCurrentCache || cache.containsItem(url))) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);

                    addPendingUrl(url);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cache.containsItem(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH");
                        // Pinned and marked DOWNLOADED in whichever map is current when the reply
                        // arrives.
                        cache.setPinned(url, true);
                        cache.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);

                        // A download of another cache file that the updater below records there is
                        // played and announced by the updater's SAVED reply.
                        boolean updaterReplies = !forCurrentCache && cacheFileName != null && !cacheFileName.isEmpty()
                                && path != null && !path.isEmpty();
                        boolean autoplay = !updaterReplies && intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do.
                                }
                            }
                        }

                        // Read before the URL leaves pendingUrls below; read afterwards it would
                        // be false for any reply not tagged with the current file, and the count
                        // would not drop.
                        boolean pending = forCurrentCache || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (!updaterReplies) {
                            broadcastDownloaded(url, path);
                        }

                        if (pending) {
                            // Each download that startDownload queued raised
                            // foregroundCount by one, and each finished, cancelled or failed
                            // download gives one back. At zero the count is clamped so extra end
                            // events cannot drive it negative, unsaved changes are written and the
                            // notification is removed. Example: two downloads start (count 2), one
                            // finishes (1, still foreground), the other fails (0, save and stop).
                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so update that file's record directly.
                    if (!forCurrentCache) {
                        // If the current map held the URL, the block above already removed it from
                        // pendingUrls and lowered the count, so the updater's SAVED reply only
                        // plays and broadcasts. If the map did not hold it, the URL is still
                        // pending, and that reply also removes it and lowers the count.
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT included, go
                            // onto the request; AudioCacheUpdaterReceiver reads both from the
                            // updater's SAVED reply.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074899.extra.KEY", url);
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PATH", path);

                            // On Android O and later, the updater must call startForeground
                            // shortly after this start.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");

                if (url != null && url.length() > 0 && (forCurrentCache || cache.containsItem(url))) {
                    // A missing TOTAL_BYTES gives 0, and setProgress(0, 0, false) shows no bar;
                    // the target file's base name becomes the notification text.
                    long progress = intent.getLongExtra("com.mivorio.dev842139.app1074899.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev842139.app1074899.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH");
                    String filename = "";

                    if (path != null) {
                        filename = baseName(path);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");

                if (url != null && url.length() > 0 && (forCurrentCache || cache.containsItem(url))) {
                    // The release below works as for DOWNLOADED: a tracked download gives back one
                    // count, and at zero unsaved changes are saved and the notification is
                    // removed.
                    cache.setStatus(url, CacheItem.ItemStatus.CANCELLED);

                    boolean pending = forCurrentCache || isPending(url);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");

                if (url != null && url.length() > 0 && (forCurrentCache || cache.containsItem(url))) {
                    // Relays the downloader's message when there is one, otherwise sends the
                    // detail-free error.
                    cache.setStatus(url, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Builds the same broadcast that broadcastErrorMessage(url, errorMessage)
                        // sends.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Read before the URL is removed from pendingUrls, for the same reason as in
                    // the DOWNLOADED branch.
                    boolean pending = forCurrentCache || isPending(url);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the name in savingFileName is acted on, so a reply for another name is ignored. Each
     * accepted reply clears savingFileName, which lets another save of that name start, and then
     * runs any load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName)) {
                    // This wasn't the file we were trying to save.
                } else {
                    // Only a confirmed save moves lastSaveMillis, which hasUnsavedChanges compares
                    // against. It takes the time the save started, so a change made while the
                    // saver wrote still counts as unsaved.
                    lastSaveMillis = saveStartMillis;

                    // Notify anyone listening.
                    Intent intentToSend = new Intent();
                    intentToSend.setAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.SAVED");
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToSend.putExtra("com.mivorio.dev842139.app1074899.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(intentToSend);

                    // Clearing lets startSaver accept this name again.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The load deferred while saving starts only now, after the save has
                        // finished.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

                // A cancelled save leaves lastSaveMillis untouched, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    // This wasn't the file we were trying to save.
                } else {
                    // Notify anyone listening.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

                // As with a cancelled save, lastSaveMillis stays put, so the changes remain
                // unsaved.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    // This wasn't the file we were trying to save.
                } else {
                    // Notify anyone listening.
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads, tracked in loadingFileName, and merge-and-delete
     * loads, flagged by MERGE_AND_DELETE on the reply and not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // Merge and delete it.
                        if (mergeIntoCurrent(fileName)) {
                            // A successful merge counts as a change, so the merged map is later
                            // saved under currentFileName.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Load it.
                        if (fileName.equals(currentFileName)) {
                            // The map registered for this name becomes current and absorbs the
                            // entries of the map that was current before.
                            switchCurrent(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Stamping a change makes the loaded map count as unsaved, so the next
                            // saveIfChanged writes it back.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");

                // Only the load being tracked is reported cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.MERGE_AND_DELETE", false);

                // markNotFound ignores a null or empty name.
                if (merge) {
                    // We were trying to merge a file that doesn't exist, mark it
                    // so that we don't keep trying.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.MERGE_AND_DELETE", false);

                // A failed merge-and-delete load is neither reported nor marked, so a later
                // mergeAndDelete for that name tries again.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies name the item by KEY, its URL. SAVED plays an autoplay request, announces the
     * download and, if the URL is still pending, removes it and gives back one count. CANCELLED
     * and ERROR only release a URL that is still pending, without changing any status or sending a
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do.
                            }
                        }
                    }

                    // Example: a download tagged "b" while "a" is current, and a's map lacks the
                    // URL. DOWNLOADED left it pending, so here it is removed and foregroundCount
                    // goes from 1 to 0, which saves changes and leaves the foreground.
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Announced either way, because FileDownloaderReceiver skips its own
                        // broadcast for downloads the updater records.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Releases the foreground share only for a URL still pending; one already
                    // released by FileDownloaderReceiver is left alone.
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Same release as for CANCELLED; the download's error is not relayed from this
                    // reply.
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
