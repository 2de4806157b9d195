package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Remembers what the last connectivity broadcast said: the network counts as available unless it
 * said there is no connection.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * Starts true, so before any connectivity broadcast arrives the network counts as available.
     * volatile lets readers on any thread see the latest value.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
