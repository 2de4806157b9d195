package com.telvavia.aslam;

/**
 * Told when an item of the audio cache changes status.
 */
public interface StatusListener {
    /**
     * Called with the item's cache key and its new status.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
