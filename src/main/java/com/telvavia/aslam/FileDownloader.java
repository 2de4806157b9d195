package com.telvavia.aslam;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (cache).
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
