/*
 * Keeps per-URI download records in access order under a fixed capacity, evicting the least
 * recently used unpinned record and deleting its file in the background. Every non-private
 * operation synchronizes on the map. Setters go through item(), which creates missing records, and
 * every insertion passes through put(), where eviction happens. write and read turn the records
 * into a JSON array and back in recency order, so a reloaded map keeps the same eviction order.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * The cached sounds by key, in the order they were last used. Past its capacity the least
 * recently used item that is not pinned leaves the map and its file is deleted. Saved to a file
 * as a JSON array of items.
 */
public class AudioCacheMap {
    /**
     * Told on the main thread, through FileDeleteTask, whether an evicted item's file was removed.
     */
    public interface MapListener {
        void onDeleteResult(String key, String pathname, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    MapListener mapListener;
    CacheManager.ItemStatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true makes this map access-ordered: get and put move an entry to the end,
     * so iteration runs from least to most recently used. getPath, isCached and getItem call get
     * and so count as uses, while hasItem's containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /**
     * Downloaded sounds go to the public ringtones folder.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
                .getAbsolutePath();
    }

    /**
     * The last part of the URI, made safe for a file name, after a hash that keeps sounds of the
     * same name from different places apart.
     */
    String makeFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_"
                + uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * The local copy's full path, or "" if the item has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item == null || item.fileName.isEmpty()) ? ""
                : new File(getDirectory(), item.fileName).getPath();
    }

    synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && !item.fileName.isEmpty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gets a fresh detached item, so writes to it are lost and the map neither
     * grows nor evicts.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.createEmpty();
    }

    synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /**
     * The listener fires only on a real change, and it runs while this map's lock is held.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        item(key).size = size;
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int bytes) {
        item(key).progress = bytes;
    }

    /**
     * Takes in copies of the other map's items; they replace items of the same key.
     */
    synchronized void merge(AudioCacheMap other) {
        ArrayList<CacheItem> others;
        // The other map's values are copied under its own lock, and that lock is released before
        // the puts, so the loop holds only this map's lock.
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        for (CacheItem from : others) {
            // Fresh copies keep the two maps from sharing mutable CacheItem objects. Each put may
            // evict older unpinned items here.
            CacheItem item = new CacheItem();
            item.key = from.key;
            item.fileName = from.fileName;
            item.status = from.status;
            item.pinned = from.pinned;
            item.size = from.size;
            item.progress = from.progress;
            put(item);
        }
    }

    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Status is saved by enum name, so renaming a Status constant makes older files
                // fail in read.
                array.put(new JSONObject().put("key", item.key).put("file", item.fileName)
                        .put("status", item.status.name()).put("pinned", item.pinned)
                        .put("size", item.size).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(array.toString());
        }
    }

    /**
     * Adds the items saved in the file; a file that can't be read or parsed throws IOException.
     */
    synchronized void read(File file) throws IOException {
        try (Scanner in = new Scanner(file, "UTF-8")) {
            // The "\\A" delimiter makes the whole file one token. An empty file gives "", which
            // JSONArray rejects with a JSONException.
            JSONArray array = new JSONArray(in.useDelimiter("\\A").hasNext() ? in.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject saved = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.key = saved.getString("key");
                item.fileName = saved.getString("file");
                // An unknown name throws IllegalArgumentException, which is rethrown as
                // IOException, just like a missing field.
                item.status = CacheItem.Status.valueOf(saved.getString("status"));
                item.pinned = saved.getBoolean("pinned");
                item.size = saved.getInt("size");
                item.progress = saved.getInt("progress");
                // Items put before a failing entry stay in the map. If the file holds more items
                // than the capacity, the oldest unpinned ones are evicted as they are read, and
                // their files are deleted.
                put(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<CacheItem> oldest = items.values().iterator();
        // Walks from the least recently used entry and skips pinned ones. Example: with capacity
        // 2, A pinned and B present, putting C makes the size 3. A is skipped, B is removed and
        // its file deleted, and the size of 2 ends the loop. If every older item is pinned, the
        // new unpinned item itself is removed; if all items are pinned, the map stays above
        // capacity.
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem old = oldest.next();
            if (!old.pinned) {
                oldest.remove();
                deleteFile(old);
            }
        }
    }

    private void deleteFile(final CacheItem item) {
        final File file = new File(getDirectory(), item.fileName);
        // An item without a file name, or whose file is already gone, has nothing to delete, and
        // no callback is made.
        if (item.fileName.isEmpty() || !file.exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (mapListener != null) {
                    mapListener.onDeleteResult(item.key, file.getPath(), success);
                }
            }
        }).execute(file.getPath());
    }
}
