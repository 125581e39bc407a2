package com.obrevik.kumpulanlagufilmindia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by url, least recently used first. Setting anything on an unknown url adds an item
 * for it. Once there are more items than the size allows, the least recently used ones are dropped
 * and their stored files deleted. The methods are synchronized because savers, loaders and screens
 * use a map from their own threads.
 */
public class AudioCacheMap {

    /**
     * Placeholder for "no map". Its size of 0 drops every item it is given.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface ItemListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    StateListener stateListener;
    ItemListener itemListener;

    private final int size;

    /**
     * Access order, so iteration starts with the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, ItemListener itemListener) {
        this.size = size;
        this.itemListener = itemListener;
    }

    /**
     * Folder of the downloaded tracks: the app's cache folder on external storage.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obrevik.kumpulanlagufilmindia/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the url's last segment, numbered ("song-1.mp3") when
     * a file or another item already has that name.
     */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]|^\\.+", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String folder = getCachePath();
        File file = new File(folder, name);
        for (int number = 1; isTaken(file, key); number++) {
            file = new File(folder, stem + "-" + number + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(File file, String key) {
        if (file.exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, so later changes show in it, or a new empty item for an unknown url.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the url's file is marked stored, whether or not the file still exists.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.name : "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.filePath = path;
        item.name = new File(path).getName();
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).stored = saved;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * The listener hears only real changes: setting the state an item already has is silent.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        changeState(key, obtain(key), state);
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changeState(key, item, state);
    }

    /**
     * Copies the other map's items into this one, replacing items with the same url: the other
     * map holds the newer state. Each state that changes reaches the listener.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem source = entry.getValue();
                CacheItem item = obtain(entry.getKey());
                item.stored = source.stored;
                item.filePath = source.filePath;
                item.name = source.name;
                item.size = source.size;
                item.progress = source.progress;
                changeState(entry.getKey(), item, source.state);
            }
        }
    }

    /**
     * Writes the items as a JSON array, least recently used first.
     */
    public void writeTo(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("stored", item.stored);
                object.put("state", item.state.name());
                object.put("path", item.filePath);
                object.put("name", item.name);
                object.put("size", item.size);
                object.put("progress", item.progress);
                array.put(object);
            }
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Adds the items written by writeTo, without telling the listeners.
     */
    public void readFrom(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        synchronized (this) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                CacheItem item = CacheItem.empty();
                item.stored = object.getBoolean("stored");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.filePath = object.getString("path");
                item.name = object.getString("name");
                item.size = object.getInt("size");
                item.progress = object.getInt("progress");
                items.put(object.getString("key"), item);
            }
            trim();
        }
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            if (stateListener != null) {
                stateListener.onStateChanged(key, state);
            }
        }
    }

    /**
     * The url's item, added as the most recently used one when it is new.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used items beyond the size. A dropped item's stored file is deleted
     * and the deletion reported to itemListener.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            File file = new File(item.filePath);
            if (item.stored && file.isFile()) {
                boolean success = file.delete();
                if (itemListener != null) {
                    itemListener.onItemDeleted(eldest.getKey(), item.filePath, success);
                }
            }
        }
    }

}
