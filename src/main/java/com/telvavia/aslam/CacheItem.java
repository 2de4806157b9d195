package com.telvavia.aslam;

/**
 * One entry of the audio cache: the key is the URI the file was downloaded from, path its file in
 * the cache directory, and tempPath the file it is downloaded to first.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key;
    public String path;
    public String tempPath;
    /**
     * A new item starts READY, with progress 0 and not pinned.
     */
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Gives an item with the same defaults whose key is the empty string.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
