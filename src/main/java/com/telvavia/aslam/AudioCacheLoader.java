/*
 * Reads a named cache file into a new AudioCacheMap on the IntentService worker thread, which
 * handles intents one at a time in arrival order. A map that loads in full is handed to
 * AudioCacheService.registerCacheMap. Each non-null intent ends in exactly one of three
 * broadcasts.
 */
package com.telvavia.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads an audio cache file into a map on its worker thread, registers the map
 * with AudioCacheService under the file's name and announces the outcome through a local
 * broadcast that carries the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    static private final String BROADCAST_LOADED = "com.telvavia.aslam.AudioCacheLoader.broadcast.LOADED";
    static private final String BROADCAST_FILE_NOT_FOUND = "com.telvavia.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static private final String BROADCAST_ERROR = "com.telvavia.aslam.AudioCacheLoader.broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.telvavia.aslam.extra.FILENAME";
    static private final String EXTRA_MERGE_AND_DELETE = "com.telvavia.aslam.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            // The map is built with a null delete listener. Items dropped past the capacity while
            // loading still have their files deleted, but no one is told.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            String action;
            try {
                cacheMap.load(this, filename);
                // Only a fully parsed map is registered. If the read or parse fails, this map may
                // already be partly filled, and it is discarded.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // The flag is only echoed back; this service does nothing else with it.
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
            broadcaster.sendBroadcast(broadcast);
        }
    }
}
