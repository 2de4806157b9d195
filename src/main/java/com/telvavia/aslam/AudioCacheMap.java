package com.telvavia.aslam;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of the audio cache by key, least recently used first. Past its capacity the least
 * recently used unpinned item is dropped and its file deleted. It is stored as JSON in an
 * app-private file.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: every add drops one other unpinned item, so it keeps at most the newest unpinned
     * item besides pinned ones.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map; volatile so a path set on one thread is seen by getPath on another.
     */
    private static volatile String directory = "";

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: get() moves an item to the most recent end, while containsKey() does not.
     * Iteration runs least recently used first, which is what add evicts and save writes.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the directory that holds the downloaded files of every cache map.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True for a finished download that is kept: pinned, and DOWNLOADED or READY.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    /**
     * The file of a key: a name made from the whole key, with the extension of its last path
     * segment.
     */
    public String getPath(String key) {
        // Same key, same file: the UUID is name-based, so the path is fixed by the key. A key
        // whose last segment is song.mp3 gets "<uuid>.mp3"; no segment or no dot means no
        // extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        return new File(directory, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public String createTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * Adds an unknown key, and tells the status listener when the status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Computed under the lock so that two racing callers can't both see a change from the
            // same old status.
            changed = item == null || item.status != status;
            obtain(key).status = status;
        }
        // Read once into a local, and called outside the lock so that a listener can call back
        // into this map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public void setProgress(String key, int percent, CacheItem.Status status) {
        // Progress is set first, so a status listener already sees the new percent.
        setProgress(key, percent);
        setStatus(key, status);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the other map's items whose keys this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map is copied under its own lock and then released before this one is taken.
        // The two locks are never held together, so two maps merging each other can't deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    // The same CacheItem object is put in both maps. Adding may evict one of this
                    // map's unpinned items.
                    add(item);
                }
            }
        }
    }

    /**
     * Adds the items of an app-private file. Throws FileNotFoundException when there is no such
     * file, and IOException when it can't be read or parsed.
     */
    public void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            // read() returns -1 at the end of the stream; with an 8192-byte buffer it never
            // returns 0.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Existing keys keep their path and temp path and take the stored status and
                    // pinned flag. New keys are added in file order, which restores the saved
                    // recency order.
                    CacheItem item = obtain(json.getString("key"));
                    // An unknown status name throws IllegalArgumentException, which is reported
                    // below as an IOException.
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.pinned = json.getBoolean("pinned");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unable to read audio cache " + filename, e);
        }
    }

    /**
     * Writes the items to an app-private file, least recently used first.
     */
    public void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // The JSON is built before the file is opened, so a JSON failure leaves the old file
            // as it was.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("status", item.status.name()).put("pinned", item.pinned));
                }
            }
            json.put("items", array);
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache " + filename, e);
        }
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            item.path = getPath(key);
            add(item);
        }
        return item;
    }

    /**
     * Past the capacity the least recently used unpinned item other than the added one is
     * dropped; an existing file of it is deleted, and the delete listener told.
     */
    private void add(CacheItem added) {
        // At most one item is evicted per add. When every other item is pinned the map grows past
        // its capacity.
        items.put(added.key, added);
        if (items.size() > capacity) {
            for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
                final CacheItem item = it.next();
                if (!item.pinned && item != added) {
                    // The item leaves the map before its file is gone; the deletion runs in a
                    // FileDeleter task.
                    it.remove();
                    if (new File(item.path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // Read when the deletion ends, not when it started, so a listener
                                // set in the meantime is the one told.
                                CacheDeleteListener listener = deleteListener;
                                if (listener != null) {
                                    listener.onDeleted(item.key, item.path, success);
                                }
                            }
                        }).execute(item.path);
                    }
                    return;
                }
            }
        }
    }
}
