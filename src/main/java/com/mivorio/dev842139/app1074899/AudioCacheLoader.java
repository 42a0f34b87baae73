/*
 * Runs requests one at a time on the IntentService worker thread. It resolves the FILENAME extra
 * to a file in the app's private files directory, parses it with AudioCacheMap.readFrom, and
 * publishes the map through AudioCacheService.registerCache. Every outcome goes back as a local
 * broadcast whose action ends in the result word, so a requester can tell which load finished.
 * Destroying the service sets the cancelled flag, which keeps a map read after that point from
 * being registered.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named by FILENAME into a map, registers it with
 * AudioCacheService.registerCache, then replies LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for a file that can't be read or isn't a
        // cache file.
        String result = "ERROR";

        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);

            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheMap.readFrom(file);

                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(fileName, cacheMap);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        AudioCacheSaver.reply(broadcastManager, "com.mivorio.dev842139.app1074899.AudioCacheLoader.broadcast." + result, intent);
    }
}
