package com.telvavia.aslam;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The display preferences, kept in the default SharedPreferences.
 */
public class DisplaySettings {
    /**
     * Whether the tile grid picks its column count from the width; true unless set.
     */
    static boolean isAdaptiveColumns(Context context) {
        // The default applies only when the key is absent; a stored false turns adaptive columns
        // off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * The ideal tile width in pixels; R.dimen.tile_width unless set.
     */
    static int getTileWidth(Context context) {
        // The dimension is converted to whole pixels for the device's density, so the default
        // differs between screens.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tile_width",
                context.getResources().getDimensionPixelSize(R.dimen.tile_width));
    }
}
