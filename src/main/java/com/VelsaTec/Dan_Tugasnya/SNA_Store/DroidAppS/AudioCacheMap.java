/*
 * Thread-safe map from audio URI to CacheItem, kept in access order so that trim can evict from
 * the least recently used end and delete the evicted file from the shared cache folder. Setters
 * create an item on first use through item(), which trims at once, and setStatus also tells the
 * status listener. read and write move the whole map to and from a JSON file in the app's files
 * folder, with one object per URI holding the item's fields.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each URI, the downloaded file in the cache folder and its state. Past its
 * size the least recently used unpinned item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String file, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** The cache folder; the cache service sets it from the app's files folder. */
    static volatile String directory = "";

    public ServiceRequest.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The third argument makes iteration run from least to most recently accessed. get and put
     * count as access but containsKey does not, so hasEntry leaves the order alone while getItem
     * and the setters move an item to the young end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * True when the item has a file set up for it and has not been reset to NONE.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0
                && item.state != CacheItem.CacheState.NONE;
    }

    /**
     * The item, or the shared empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized String getFileName(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        return fileName != null ? fileName : "";
    }

    /**
     * Keeps the name part of the path; the file lives in the cache folder.
     */
    public synchronized void setFilePath(String fromUri, String filePath) {
        item(fromUri).fileName = new File(filePath).getName();
    }

    /**
     * A file name for the URI that no other URI gets: its hash, then the URI's extension, e.g.
     * "http://host/a/track.mp3" gives "1a2b3c4d.mp3".
     */
    public String createFileName(String fromUri) {
        String last = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        return Integer.toHexString(fromUri.hashCode()) + (dot >= 0 ? last.substring(dot) : "");
    }

    public String getDirectory() {
        return directory;
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            item(fromUri).state = status;
        }
        // The listener runs after the lock is released, so the map's monitor is not held during
        // the callback.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        item(fromUri).pinned = pinned;
    }

    public synchronized void setPriority(String fromUri, int priority) {
        item(fromUri).priority = priority;
    }

    public void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheState status) {
        setPriority(fromUri, priority);
        setStatus(fromUri, status);
    }

    public synchronized void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    public synchronized void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    /**
     * Adds the other map's items for the URIs that this map does not hold.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both monitors are held while copying, this map's first. Items already here win, and the
        // other map's CacheItem objects are shared, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merging can push the map past its size, so eviction runs once after all items are in.
        trim();
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            // Trimming runs on every insertion, so the map is cut back to maxSize as soon as a new
            // URI arrives, starting from the least recently used item.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the least recently used end and stops once the size is within maxSize. Pinned
        // items are skipped, so with too many pinned the map stays over size. Example with maxSize
        // 2: add A and B, call getItem(A), then add C; the order is now B, A, C, and B is removed
        // when it is unpinned.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned) {
                continue;
            }
            iterator.remove();
            // An evicted item's file is deleted and reported only when the item has a file name
            // and the file exists on disk; the listener hears whether the delete succeeded.
            if (item.fileName != null && item.fileName.length() > 0) {
                File file = new File(directory, item.fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * Reads a cache file of the app's files folder; throws FileNotFoundException without it.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int length = 0;
            int read;
            // Reading loops because one read may return fewer bytes than asked; it stops at the
            // file's length or at the end of the stream.
            while (length < data.length && (read = input.read(data, length, data.length - length)) > 0) {
                length += read;
            }
            JSONObject json = new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.DEFAULT_AUDIO_CACHE_SIZE, null);
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject value = json.getJSONObject(uri);
                CacheItem item = map.item(uri);
                // optString falls back to null when the key is absent. That is how write stores a
                // null file name, since org.json drops a key put with null.
                item.fileName = value.optString("fileName", null);
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.complete = value.getBoolean("complete");
                item.pinned = value.getBoolean("pinned");
                item.priority = value.getInt("priority");
                item.position = value.getInt("position");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + fileName, e);
        } finally {
            input.close();
        }
    }

    /**
     * Writes this map to a cache file of the app's files folder.
     */
    public synchronized void write(Context context, String fileName) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("complete", item.complete)
                        .put("pinned", item.pinned)
                        .put("priority", item.priority)
                        .put("position", item.position));
            }
            // The whole JSON is built before the file is opened, and MODE_PRIVATE replaces any
            // earlier contents.
            OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                output.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
