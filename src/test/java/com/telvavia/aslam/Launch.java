package com.telvavia.aslam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host: builds each launcher activity, delivers the service starts and
 * broadcasts it makes, and prints what each screen lists. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws ClassNotFoundException {
        // The device knows every track; the shadow media player is told that each lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Only this package's launcher activities are queried.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo launcher : context.getPackageManager().queryIntentActivities(main, 0)) {
            // Launchers are shown one after another, each in a fresh activity.
            show(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class));
        }
    }

    private static void show(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The playlist manager loads (or expands) the playlist, then the screen lays out its list.
        Host.settle();
        RecyclerView tiles = activity.findViewById(R.id.tiles);
        System.out.println(screen.getSimpleName() + ": " + activity.getTitle());
        // Only attached children, the rows laid out on screen, are printed.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Every row is taken to be a TextView.
            System.out.println("  " + ((TextView) tiles.getChildAt(i)).getText());
        }
    }
}
