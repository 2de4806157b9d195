package com.telvavia.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the audio cache map registered under a file name to that app-private
 * file, in the foreground while it works, and announces SAVED or ERROR through a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    static private final String BROADCAST_SAVED = "com.telvavia.aslam.AudioCacheSaver.broadcast.SAVED";
    static private final String BROADCAST_ERROR = "com.telvavia.aslam.AudioCacheSaver.broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.telvavia.aslam.extra.FILENAME";

    /**
     * Distinct from AudioService (1) and AudioCacheUpdater (3), so each service shows its own
     * notification.
     */
    static private final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent != null) {
            // A service started with startForegroundService must call startForeground soon, so it
            // comes before any file work. The "audio_cache" channel has to exist on API 26 and
            // later.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .build());
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            String action = BROADCAST_ERROR;
            // An unregistered name is answered with ERROR and nothing is written.
            if (cacheMap != null) {
                try {
                    cacheMap.save(this, filename);
                    action = BROADCAST_SAVED;
                } catch (IOException e) {
                    // Answered as ERROR below.
                }
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            // Removes the notification. IntentService stops itself once its queue is empty.
            stopForeground(true);
        }
    }
}
