/*
 * Declares three kinds of cache calls. Cache files are switched to or merged by file name, items
 * are queried or pinned by key, and downloads are started, cancelled, deleted or updated by their
 * source URI. One method returns the directory that holds the downloaded files.
 */
package com.telvavia.aslam;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheApi {
    void mergeAndDeleteCache(String filename);

    void switchToCache(String filename);

    boolean isItemReady(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String from_uri);

    void cancelDownload(String from_uri);

    boolean deleteCachedFile(String from_uri);

    void setItemProgress(String from_uri, int percent);

    void setItemProgressStatus(String from_uri, int percent, CacheItem.Status status);

    void setItemStatus(String from_uri, CacheItem.Status status);

    void setItemPinned(String key, boolean pinned);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();
}
