package com.telvavia.aslam;

import android.content.Context;

// SKELETON: to be written (screens).
public class DisplaySettings {
    static boolean isAdaptiveColumns(Context context) { return true; }
    static int getTileWidth(Context context) { return 200; }
}
