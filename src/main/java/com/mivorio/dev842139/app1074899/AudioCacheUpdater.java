/*
 * Marks one url as downloaded and pinned and saves that, on an IntentService worker thread with a
 * foreground notification. It prefers the map AudioCacheService has registered under
 * AUDIO_CACHE_FILENAME, so the live map and the file agree. Otherwise it reads the file, or starts
 * a new map with the default capacity when the file doesn't exist yet. The result comes back
 * through AudioCacheSaver.reply.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and pinned in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else what the file holds) and writes that file. Replies SAVED,
 * CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"com.mivorio.dev842139.app1074899.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.KEY");
        String result = "ERROR";

        // A missing or empty file name or key leaves the reply at ERROR.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            File file = getFileStreamPath(fileName);

            try {
                AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);

                if (cacheMap == null) {
                    cacheMap = file.exists() ? AudioCacheMap.readFrom(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }

                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Pinned first, so the item already counts as pinned when setStatus notifies
                    // the status listener; evictOne never drops a pinned item.
                    cacheMap.setPinned(key, true);
                    cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                    // Written even for a registered map, so the file matches what is in memory.
                    cacheMap.writeTo(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AudioCacheSaver.reply(broadcastManager, "com.mivorio.dev842139.app1074899.AudioCacheUpdater.broadcast." + result, intent);
    }
}
