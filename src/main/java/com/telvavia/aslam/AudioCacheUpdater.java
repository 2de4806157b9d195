package com.telvavia.aslam;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (cache).
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
