/*
 * Drives the two audio player screens through their tile lists, playback starts and the track info
 * dialog, with tags fed to Robolectric's shadow media metadata retriever. A long click shows
 * dialog 3 while the tag lookup runs; the answer replaces it with dialog 2 holding the tags, or
 * with a toast for a track without tags. After a failed lookup, a timeout still shows dialog 2
 * with only the title and path. message and await read dialog 2 while running the main looper.
 */
package com.telvavia.aslam;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Followed by low or high, a raw resource URI of the app.
     */
    private static final String TRACK = "android.resource://com.telvavia.aslam/raw/tone_";

    @Test
    public void da39ScreenListsPlaysAndShowsTrackInfo() throws Exception {
        // The two screens differ in the fourth line of the dialog: the year here, the genre on the
        // other screen.
        checkScreen(Audioplayer_1594183471_da39b2bd0f.class, "Year: 2020");
    }

    @Test
    public void d4d27ScreenListsPlaysAndShowsTrackInfo() throws Exception {
        checkScreen(Audioplayer_1594184002_4d2747f303.class, "Genre: Chiptune");
    }

    /** An unreadable track gets no answer: after the timeout dialog 2 shows its title and path. */
    @Test
    public void unreadableTrackFallsBackToTitleAndPath() throws Exception {
        Audioplayer_1594183471_da39b2bd0f screen = open(Audioplayer_1594183471_da39b2bd0f.class);
        // Registered after the screen opens, since the source is built from it; opening the high
        // track then throws, which the lookup reports as error -1 with the exception's message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen, Uri.parse(TRACK + "high")),
                new IllegalArgumentException("unreadable"));
        tile(screen, 2).performLongClick();
        assertEquals("unreadable", await(() -> screen.lastErrorMessage));
        // Five seconds of main looper time runs the timeout, which falls back to the title, empty
        // tags and the path; the error has already closed dialog 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Title: High tone\nArtist: \nAlbum: \nYear: \nPath: " + TRACK + "high", message(screen));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private static void checkScreen(Class<? extends Activity> cls, String tag) throws Exception {
        Activity screen = open(cls);
        assertEquals("Low tone", tile(screen, 0).getText().toString());
        assertEquals("Middle tone", tile(screen, 1).getText().toString());
        assertEquals("High tone", tile(screen, 2).getText().toString());

        // A tap starts SoundboardService with the PLAY action, the track URI as data and the title
        // as an extra.
        tile(screen, 0).performClick();
        Intent play = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.telvavia.aslam.soundboard.action.PLAY", play.getAction());
        assertEquals(Uri.parse(TRACK + "low"), play.getData());
        assertEquals("Low tone", play.getStringExtra("com.telvavia.aslam.extra.TITLE"));

        // Only low and high get tags; middle keeps none, so its lookup later finds nothing.
        for (String track : new String[] {"low", "high"}) {
            DataSource source = DataSource.toDataSource(screen, Uri.parse(TRACK + track));
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Chiptune");
        }
        tile(screen, 0).performLongClick();
        // Dialog 3 shows while the lookup runs and is gone once its answer comes.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        assertEquals("Title: Low tone\nArtist: Ann\nAlbum: Tones\n" + tag + "\nPath: " + TRACK + "low",
                await(() -> message(screen)));
        assertNull(shadowOf(screen).getDialogById(3));

        // Closed with OK, dialog 2 shows the next track's info.
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tile(screen, 2).performLongClick();
        assertEquals("Title: High tone\nArtist: Ann\nAlbum: Tones\n" + tag + "\nPath: " + TRACK + "high",
                await(() -> message(screen)));

        // A track without tags ends in the toast, and the timeout no longer shows dialog 2.
        shadowOf(screen).getDialogById(2).dismiss();
        tile(screen, 1).performLongClick();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), await(ShadowToast::getTextOfLatestToast));
        // The timeout passes without reopening dialog 2, since the lookup has already answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(message(screen));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private static <T extends Activity> T open(Class<T> cls) {
        T screen = Robolectric.buildActivity(cls).setup().get();
        Host.settle();
        return screen;
    }

    private static TextView tile(Activity screen, int position) {
        return (TextView) ((RecyclerView) screen.findViewById(R.id.tiles)).getChildAt(position);
    }

    private static String message(Activity screen) {
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        // Null unless dialog 2 exists and is showing, so await keeps polling until the info dialog
        // is up.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** Runs the main looper until the lookup's answer gives a value, for at most five seconds. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 500 rounds with 10 ms sleeps, about five seconds; each round idles the main looper
        // so the answer posted by the lookup thread runs before the value is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in time");
    }
}
