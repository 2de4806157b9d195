package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (cache).
public class NetworkChecker extends BroadcastReceiver {
    public static boolean isAvailable() { return true; }

    @Override
    public void onReceive(Context context, Intent intent) { }
}
