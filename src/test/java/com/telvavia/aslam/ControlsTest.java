/*
 * Checks two custom controls in a Robolectric activity: a SlidingPanel that fades out over the
 * duration set in its attributes, ends GONE and gets its visibility back from saved view state,
 * and a CustomCheckboxPreference whose title is not forced onto one line.
 */
package com.telvavia.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void panelFadesOutForItsDurationAndRestoresItsVisibility() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // A view needs an id for saveHierarchyState to store its state; the state is taken while
        // the panel is still visible.
        panel.setId(1);
        activity.setContentView(panel);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        long start = SystemClock.uptimeMillis();
        panel.setVisible(false);
        // Hiding starts the fade, and the panel stays visible until the animation ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Robolectric draws the frames of a started animation one after another, moving its clock on
        // a frame each time, until the animation ends.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        // The clock moved at least the 500 ms duration set in the attribute.
        assertTrue(SystemClock.uptimeMillis() - start >= 500);

        panel.restoreHierarchyState(state);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void checkboxTitleMayWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference pref = new CustomCheckboxPreference(activity);
        pref.setTitle("A title long enough to need a second line on a narrow screen");
        // With no view to reuse and a LinearLayout parent, the preference builds a fresh view.
        View view = pref.getView(null, new LinearLayout(activity));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
