/*
 * Holds cache records by url in insertion order behind the object's monitor. item() creates a
 * record on its first write, and at capacity it first drops the oldest record that is unpinned and
 * not QUEUED or DOWNLOADING, deleting that record's file through a FileDeleteTask. Status changes
 * reach statusListener outside the lock. writeTo and readFrom persist a snapshot as JSON under
 * "items", and mergeFrom copies another map in, so the loader, saver and updater services can move
 * maps between disk and AudioCacheService.
 */
package com.mivorio.dev842139.app1074899;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by url, kept in the order they were added. Reached from the main thread, the
 * screens' tasks and the saver, loader and updater threads, so every access holds the lock. Past
 * capacity the oldest item that is neither pinned nor downloading is dropped and its file deleted.
 * Files live in the app's cache directory (java.io.tmpdir on Android), under a name made from the
 * url; making the name again from a name gives the same name, so getFilePath takes either.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * Capacity 0 sends every new url through evictOne first; when nothing can be evicted the item
     * is still added, so capacity bounds the map only while old items can go.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so one set to null in the meantime is
     * never called.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    private final int capacity;
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * Insertion order makes the first entry the oldest, which evictOne relies on; putting an
     * existing key again keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private static String fileNameFor(String key) {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The item for url, added (and capacity kept) when it is new. Called with the lock held. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            if (items.size() >= capacity) {
                evictOne();
            }

            item = new CacheItem(fileNameFor(url));
            items.put(url, item);
        }

        return item;
    }

    private void evictOne() {
        // Walks from the oldest entry; the first one that is unpinned and not QUEUED or
        // DOWNLOADING goes, and at most one goes per call.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, CacheItem> entry = it.next();
            CacheItem.ItemStatus status = entry.getValue().status;

            if (!entry.getValue().pinned && status != CacheItem.ItemStatus.QUEUED && status != CacheItem.ItemStatus.DOWNLOADING) {
                // The entry leaves the map whether or not its file exists or is deleted; the
                // listener hears only whether the deletion succeeded.
                it.remove();
                final String path = new File(directory, entry.getValue().fileName).getPath();

                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            FileDeleteListener listener = deleteListener;
                            if (listener != null) listener.onFileDeleted(entry.getKey(), path, success);
                        }
                    }).execute(path);
                }
                return;
            }
        }
    }

    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // An unknown url gets CacheItem.empty() and is not added, so reads never grow the map or
        // evict.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem.ItemStatus getStatus(String url) {
        return getCacheItem(url).status;
    }

    /** True while the item's file is held: pinned, or downloaded and not yet pinned. */
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && (item.pinned || item.status == CacheItem.ItemStatus.DOWNLOADED);
    }

    public String getDirectory() {
        return directory;
    }

    /** The cache file's path for an item's url or for its fileName. */
    public String getFilePath(String key) {
        return key == null ? "" : new File(directory, fileNameFor(key)).getPath();
    }

    public synchronized String getTempPath(String url) {
        return getCacheItem(url).tempPath;
    }

    public String allocateTempPath(String url) {
        // Only derives the path, the file path plus ".part"; nothing is recorded until
        // setTempPath.
        return getFilePath(url) + ".part";
    }

    public synchronized void setTempPath(String url, String tempPath) {
        // Every setter goes through item, so setting anything for an unknown url adds it and may
        // evict another item.
        item(url).tempPath = tempPath;
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setStatus(String url, CacheItem.ItemStatus status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = item(url);
            // Compared and set under the lock. The listener is called only after the lock is
            // released, so it can call back into this map, and only when the status really
            // changed.
            changed = item.status != status;
            item.status = status;
        }

        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.ItemStatus status) {
        // Two separate lock holds: between them, another thread can see the new progress with the
        // old status.
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** Copies in every item of other, replacing items here with the same url. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this lock is taken, so the
        // two monitors are never held together.
        Map<String, CacheItem> copy = other.copyItems();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // For a new url this adds a placeholder, evicting if the map is full; put then
                // replaces it and, as with any put on an existing url, keeps that entry's
                // position.
                item(entry.getKey()); // Keeps the capacity before the copy takes the slot.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Built from new CacheItem objects, so callers such as writeTo work on them without
            // holding the lock.
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }

        return copy;
    }

    /** Writes the items as JSON to a temporary file that then replaces file. */
    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        String json;

        try {
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                        .put("pinned", item.pinned).put("progress", item.progress)
                        .put("fileName", item.fileName).put("tempPath", item.tempPath));
            }
            json = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }

        // Written next to the target and renamed over it, so a write that fails leaves the
        // previous file as it was.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }

        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map written by writeTo, with the default capacity and no listeners. */
    static AudioCacheMap readFrom(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }

        // Items go in through item, so a file with more items than the default capacity evicts the
        // oldest evictable ones as it loads, deleting their files with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("url"));
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
                item.progress = object.getInt("progress");
                item.fileName = object.getString("fileName");
                item.tempPath = object.getString("tempPath");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file);
        }

        return map;
    }
}
