/*
 * On the IntentService worker thread, it writes the map AudioCacheService has registered under
 * FILENAME into the app's private file of that name, using AudioCacheMap.writeTo. The service runs
 * in the foreground from creation. Every request gets a reply whatever happens. buildNotification
 * and reply are shared with AudioCacheLoader and AudioCacheUpdater.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to the app's file of that
 * name, and replies SAVED, CANCELLED or ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the cache service's channel.
     */
    static Notification buildNotification(Context context) {
        // On API 26 and later the notification shows only if a channel with this id exists; older
        // versions ignore the id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Sends action with every extra of the request.
     */
    static void reply(LocalBroadcastManager broadcastManager, String action, Intent sourceIntent) {
        Intent intent = new Intent(action);
        // Added so receivers whose filters list CATEGORY_DEFAULT match, as with AudioService's
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Foreground from creation; when IntentService stops the service after the last queued
        // request, the notification goes with it.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");
        // With no registered map, the reply stays ERROR and no file is touched.
        AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
        String result = "ERROR";

        if (cacheMap != null) {
            // Cancellation is checked once, before writing; a write already under way runs to its
            // end.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try {
                    cacheMap.writeTo(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        reply(broadcastManager, "com.mivorio.dev842139.app1074899.AudioCacheSaver.broadcast." + result, intent);
    }
}
