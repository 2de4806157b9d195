package com.telvavia.aslam;

// SKELETON: to be written (cache).
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public boolean contains(String key) { return false; }
    public boolean isCached(String key) { return false; }
    public String getPath(String key) { return ""; }
    public String getTempPath(String key) { return ""; }
    public String createTempPath(String key) { return ""; }
    public void setTempPath(String key, String tempPath) { }
    public String getDirectory() { return ""; }
    public CacheItem.Status getStatus(String key) { return null; }
    public void setStatus(String key, CacheItem.Status status) { }
    public void setPinned(String key, boolean pinned) { }
    public void setProgress(String key, int percent) { }
    public void setProgress(String key, int percent, CacheItem.Status status) { }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public void mergeFrom(AudioCacheMap other) { }
}
