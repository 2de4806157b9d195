/*
 * Checks how ColumnGridLayoutManager picks its column count from the tile_width and
 * adaptive_columns preferences on a list 1080 pixels wide.
 */
package com.telvavia.aslam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void columnsFollowTheTileWidthUnlessFixed() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("tile_width", 200).commit();
        // With tiles 200 wide and adaptive columns on, 1080 / 200 gives 5 whole columns whatever
        // span count the constructor got.
        assertEquals(5, columns(context, 1));
        assertEquals(5, columns(context, 2));
        preferences.edit().putBoolean("adaptive_columns", false).commit();
        // With adaptive_columns false the constructor's span count is kept.
        assertEquals(3, columns(context, 3));
    }

    /** The column count on attaching to a list 1080 pixels wide. */
    private static int columns(Context context, int spanCount) {
        RecyclerView view = new RecyclerView(context);
        // Laid out before attaching, so the view already has the width the manager reads.
        view.layout(0, 0, 1080, 400);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, spanCount);
        view.setLayoutManager(manager);
        // Called directly because the view is never attached to a window.
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }
}
