/*
 * Declares the listener through which cache status changes reach clients, with one call for each
 * url and its new status.
 */
package com.mivorio.dev842139.app1074899;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item, keyed by the item's url.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.ItemStatus status);
    }
}
