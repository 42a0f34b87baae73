/*
 * Holds the mutable state of one cached url (status, pin flag, progress, file name and temp path),
 * with a shared empty instance and a copy constructor.
 */
package com.mivorio.dev842139.app1074899;

/**
 * One url's entry in an AudioCacheMap. The map owns and changes it; clients only read it.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Its fields are public and mutable, so any change made to this instance is seen by every
     * caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public ItemStatus status = ItemStatus.NONE;
    /** True while the downloaded file is held in the cache. */
    public boolean pinned;
    public int progress;
    /** Name of the item's file in the cache directory. */
    public String fileName;
    /**
     * Starts as the empty string rather than null.
     */
    public String tempPath = "";

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies all five fields, so the new item does not follow later changes made to the original.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        pinned = other.pinned;
        progress = other.progress;
        fileName = other.fileName;
        tempPath = other.tempPath;
    }

    /**
     * The shared item given for urls that are not in the cache; compare it by reference.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
