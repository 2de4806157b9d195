package com.telvavia.aslam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one: it
 * marks the key downloaded and pinned in the map registered under that name (or else in the map
 * read from the file), saves the file, and answers SAVED or ERROR with the key, the path and the
 * autoplay extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    static private final String ACTION_SET_DOWNLOADED = "com.telvavia.aslam.AudioCacheUpdater.action.SET_DOWNLOADED";

    static private final String BROADCAST_SAVED = "com.telvavia.aslam.AudioCacheUpdater.broadcast.SAVED";
    static private final String BROADCAST_ERROR = "com.telvavia.aslam.AudioCacheUpdater.broadcast.ERROR";

    static private final String EXTRA_AUDIO_CACHE_FILENAME = "com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME";
    static private final String EXTRA_KEY = "com.telvavia.aslam.extra.KEY";
    static private final String EXTRA_PATH = "com.telvavia.aslam.extra.PATH";
    static private final String EXTRA_AUTOPLAY = "com.telvavia.aslam.extra.AUTOPLAY";
    static private final String EXTRA_AUTOPLAY_INTENT = "com.telvavia.aslam.extra.AUTOPLAY_INTENT";

    static private final int NOTIFICATION_ID = 3;

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Started with startForegroundService, so it goes foreground on the channel that
     * AudioCacheService made.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            String action = BROADCAST_SAVED;
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // A fresh map has no status or delete listener. A missing file throws
                    // FileNotFoundException and ends in ERROR, so no file is created for an
                    // unknown name.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cacheMap.load(this, filename);
                }
                // Pinned before the status changes, so a status listener hearing DOWNLOADED
                // already finds the item cached by isCached, and later adds never evict it.
                cacheMap.setPinned(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Saved even when the map was registered, so the file holds the change whether or
                // not the map is written again.
                cacheMap.save(this, filename);
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_KEY, key);
            // The path and autoplay extras are passed through untouched; the answer is sent on
            // SAVED and ERROR alike.
            broadcast.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Added only when given, so receivers get null rather than an empty extra.
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcaster.sendBroadcast(broadcast);
            stopForeground(true);
        }
    }
}
