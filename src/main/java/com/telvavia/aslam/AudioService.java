package com.telvavia.aslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time through a PlaybackController, holding audio focus and a foreground
 * notification while it plays. Subclasses name the actions and handle the intents.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum State { Stopped, Preparing, Playing, Paused }
    enum FocusState { NO_FOCUS, FOCUSED }

    static final String EXTRA_TITLE = "com.telvavia.aslam.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that skip walks, handed over by the playlist managers.
     */
    private static volatile Playlist playlist;

    State playbackState = State.Stopped;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    PlaybackController playbackController;
    AudioFocusHelper audioFocusHelper;

    private String currentPath;
    private String currentTitle;
    private boolean buffering = false;

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();
    abstract int getStartMode();
    abstract int getStopMode();
    abstract AudioFocusRequest buildAudioFocusRequest();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();
    protected abstract void onTrackChanged(String trackId);
    protected abstract void onBufferingStarted();
    protected abstract void onBufferingEnded();
    protected abstract void onTrackProgress(String trackId, long currentMs);
    protected abstract void onPlaybackResumed();
    protected abstract void onPlaybackPaused();

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playbackController = new PlaybackController(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track stops playback; it does not skip to the next track.
                stop();
            }
        });
        audioFocusHelper = new AudioFocusHelper(this);

        // NotificationChannel exists only from API 26. The channel has to be made before
        // updateNotification posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        playbackController.release();
        abandonAudioFocus();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    void setPlaybackState(State state) {
        playbackState = state;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Shows the text in the foreground notification, which keeps the service running while it plays.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build();
        // Repeated calls with the same id replace the notification, and setOnlyAlertOnce keeps the
        // updates silent.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Starts the prepared track; a stream has finished buffering by now.
     */
    void startPlayback() {
        if (buffering) {
            // Cleared first, so onBufferingEnded fires once per stream.
            buffering = false;
            onBufferingEnded();
        }
        playbackController.start();
    }

    /**
     * Plays the intent's track. The same track already playing goes on playing (a subclass may
     * have rewound it).
     */
    void playFromIntent(Intent intent) {
        // The same track in any state other than Playing starts over through play().
        if (playbackState == State.Playing && intent.getDataString().equals(currentPath)) {
            return;
        }
        play(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE), false);
    }

    /**
     * Plays the remote stream in the intent.
     */
    void playUrl(Intent intent) {
        play(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE), true);
    }

    private void play(String path, String title, boolean stream) {
        // Focus, state and the buffering flag are all set before prepare, since this service is
        // the OnPreparedListener that starts playback.
        requestAudioFocus();
        currentPath = path;
        currentTitle = title;
        onTrackChanged(path);
        setPlaybackState(State.Preparing);
        buffering = stream;
        if (stream) {
            onBufferingStarted();
        }
        try {
            playbackController.prepare(this, Uri.parse(path), getAudioAttributes(), this);
        } catch (IOException e) {
            // A track that can't be prepared leaves the service stopped, without focus or
            // notification.
            stop();
        }
    }

    /**
     * Pauses a playing track; in any other state nothing changes, so with ignoreIfStopped (as
     * without it) a stopped player stays stopped.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == State.Playing) {
            playbackController.pause();
            setPlaybackState(State.Paused);
            // The position is reported at the moment of pausing, so a listener can resume from it.
            onTrackProgress(currentPath, playbackController.getCurrentPosition());
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    /**
     * Resumes a paused track; the intent adds nothing to that.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) {
            requestAudioFocus();
            // The state is Playing before startPlayback, so focus callbacks during the start pause
            // it correctly.
            setPlaybackState(State.Playing);
            startPlayback();
            onPlaybackResumed();
        }
    }

    /**
     * Plays the track after the current one in the playlist, or stops at its end or without one.
     */
    void skip() {
        Playlist list = playlist;
        if (list == null) {
            stop();
            return;
        }
        // A current track that isn't in the list gives 0, the first track. With 3 tracks and the
        // current one at index 2, next is 3, which stops playback; an empty list also stops.
        int next = 0;
        for (int i = 0; i < list.tracks.size(); i++) {
            if (list.tracks.get(i).path.equals(currentPath)) {
                next = i + 1;
                break;
            }
        }
        if (next >= list.tracks.size()) {
            stop();
            return;
        }
        AudioItem item = list.tracks.get(next);
        play(item.path, item.title, false);
    }

    void stop() {
        playbackController.stop();
        abandonAudioFocus();
        // true removes the notification as well as leaving the foreground.
        stopForeground(true);
        setPlaybackState(State.Stopped);
    }

    void rewind() {
        if (playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            // Only moves the position; the playback state is left as it is.
            playbackController.seekTo(0);
        }
    }

    /**
     * Told by the AudioFocusHelper: any loss pauses a playing track; a permanent loss also gives
     * up the focus, so the next play asks again.
     */
    void onAudioFocusChanged(int focusChange) {
        // Regaining focus does not resume a paused track.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = FocusState.FOCUSED;
        } else {
            // Transient losses, ducking included, pause too but keep FOCUSED.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocusState = FocusState.NO_FOCUS;
            }
            pauseIfPlaying();
        }
    }
}
