/*
 * Robolectric tests that drive SoundboardService with action intents and check its playback state,
 * the shadow media player, audio focus and the foreground notification. setUp gives the two tone
 * resources and the stream URL a 1000 ms duration and keeps the most recently created shadow
 * player, so each test checks the player the service created last. send starts the service with an
 * action under the soundboard action prefix, an optional data URI and a fixed title, then settles.
 * play advances the main looper's clock so that playback moves on.
 */
package com.telvavia.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * android.resource URIs for raw resources in the app's own package.
     */
    private static final String RAW = "android.resource://com.telvavia.aslam/raw/";
    private static final String LOW = RAW + "tone_low";
    private static final String MID = RAW + "tone_mid";

    private Application app;
    private ShadowAudioManager audio;
    private ShadowMediaPlayer player;
    private SoundboardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        for (String uri : new String[] {LOW, MID, "http://127.0.0.1:9/stream"}) {
            // The shadow player takes a source's duration from this registered info: 1000 ms, with
            // no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Overwritten on each creation, so player is always the latest shadow the service made.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Host.service(SoundboardService.class);
    }

    private void send(String action, String uri) {
        // For example, PLAY gives "com.telvavia.aslam.soundboard.action.PLAY"; actions that take
        // no source get a null data URI.
        Intent intent = new Intent("com.telvavia.aslam.soundboard.action." + action, uri == null ? null : Uri.parse(uri), app, SoundboardService.class);
        // Every intent carries this title, which is why the notification reads "Low tone
        // (playing)".
        intent.putExtra(AudioService.EXTRA_TITLE, "Low tone");
        app.startService(intent);
        Host.settle();
    }

    private void play(long ms) {
        // Runs the main looper's tasks that fall due within ms milliseconds, which is how the
        // tests let the shadow player reach a position or its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseResumeStop() {
        send("PLAY", LOW);
        assertEquals(AudioService.State.Playing, service.playbackState);
        assertTrue(player.isReallyPlaying());
        // Focus is requested with the service's own AudioFocusRequest object, and the same object
        // is abandoned on STOP.
        assertSame(service.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Low tone (playing)", notification.extras.getString(Notification.EXTRA_TEXT));

        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.playbackState);
        assertFalse(player.isReallyPlaying());
        send("PLAY_IF_PAUSED", null);
        assertTrue(player.isReallyPlaying());

        send("STOP", null);
        assertEquals(AudioService.State.Stopped, service.playbackState);
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void replayAndRewindRestartAtZeroAndTheEndStops() {
        send("PLAY", LOW);
        play(300);
        // Playing the same source again restarts it at 0 instead of continuing from about 300 ms.
        send("PLAY", LOW);
        assertEquals(0, player.getCurrentPositionRaw());
        assertTrue(player.isReallyPlaying());
        play(300);
        send("REWIND", null);
        assertEquals(0, player.getCurrentPositionRaw());

        // 1500 ms is past the 1000 ms duration, so the track completes and the service goes to
        // Stopped.
        play(1500);
        assertEquals(AudioService.State.Stopped, service.playbackState);
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        send("URL", "http://127.0.0.1:9/stream");
        assertEquals(AudioService.State.Playing, service.playbackState);
        // Sent as a system broadcast rather than a local one, so the service must receive the
        // noisy event through the application context.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertEquals(AudioService.State.Paused, service.playbackState);

        send("PLAY_IF_PAUSED", null);
        // Calls the focus listener directly with a transient loss, which pauses playback just as
        // the noisy event does.
        service.audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.playbackState);
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void skipPlaysTheNextTrackAndStopsAtTheEnd() {
        Playlist playlist = new Playlist("p", "Tones");
        playlist.tracks.add(new AudioItem("Low tone", LOW, null, null));
        playlist.tracks.add(new AudioItem("Middle tone", MID, null, null));
        // The playlist is handed over through a static method before the service plays, and SKIP
        // then follows its track order.
        AudioService.onPlaylistExpanded(playlist);

        send("PLAY", LOW);
        send("SKIP", null);
        assertEquals(Uri.parse(MID), player.getSourceUri());
        assertEquals("Middle tone", service.getCurrentTitle());
        assertTrue(player.isReallyPlaying());
        // Skipping past the last track stops playback instead of wrapping around to the first.
        send("SKIP", null);
        assertEquals(AudioService.State.Stopped, service.playbackState);
    }

    @Test
    public void pauseOfAStoppedPlayerKeepsItStoppedAndBindingGivesTheService() {
        // None of the pause or resume actions starts a stopped player, so no audio focus is ever
        // requested.
        send("PAUSE", null);
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Stopped, service.playbackState);
        assertNull(audio.getLastAudioFocusRequest());

        // onBind returns a ServiceBinder whose getService gives back this same service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class));
        assertSame(service, binder.getService());
    }
}
