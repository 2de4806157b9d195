/*
 * Soundboard playback built on AudioService. It supplies its own action strings and maps incoming
 * intents onto playback methods in onStartCommand. A receiver is registered in onCreate and
 * unregistered in onDestroy; it turns the audio-becoming-noisy broadcast, such as headphones being
 * unplugged, into a pause command. Playback begins once the media player reports it is prepared.
 * Audio focus uses an AudioFocusRequest on API 26 and later and stream focus before that, and
 * audioFocusState prevents repeated requests or abandons.
 */
package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildAudioFocusRequest so that requesting and abandoning focus use the same
     * object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause the playback
                Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                i.putExtra("com.telvavia.aslam.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public final String getPlayAction() {
        return "com.telvavia.aslam.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.telvavia.aslam.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.telvavia.aslam.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.telvavia.aslam.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.telvavia.aslam.soundboard.action.REWIND";
    }

    @Override
    final int getStartMode() {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    final int getStopMode() {
        // START_NOT_STICKY lets a killed service stay stopped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context. If registration fails, the service is still
            // created, just without noisy handling.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, for example after a
            // failed register; that exception is swallowed here.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is updated and playback starts.
        setPlaybackState(AudioService.State.Playing);

        // For a title "Bell", the notification reads "Bell (" plus the playing string plus ")".
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent only skips dispatch; the return value below is the same either way.
        if (intent != null) {
            String action = intent.getAction();

            // Calling equals on the constant means a null action matches nothing instead of
            // throwing.
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.telvavia.aslam.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.telvavia.aslam.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.telvavia.aslam.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onTrackChanged(String trackId) {
        // not implemented
    }

    @Override
    protected final void onBufferingStarted() {
        // not implemented
    }

    @Override
    protected final void onBufferingEnded() {
        // not implemented
    }

    @Override
    protected final void onTrackProgress(String trackId, long currentMs) {
        // not implemented
    }

    @Override
    protected final void onPlaybackResumed() {
        // not implemented
    }

    @Override
    protected final void onPlaybackPaused() {
        // not implemented
    }

    @Override
    final void playFromIntent(Intent intent) {
        // If a track is already playing and the controller can seek, it is rewound to 0 before the
        // base class handles the new play request.
        if (playbackState == State.Playing && playbackController != null) {
            if (playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
                playbackController.seekTo(0);
            }
        }

        super.playFromIntent(intent);
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Requests transient focus that lets other apps duck and accepts delayed gain.
            // willPauseWhenDucked makes the system notify audioFocusHelper rather than lowering
            // the volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26; older releases request focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state changes only when the helper reports success, and an existing FOCUSED
            // state skips the request entirely.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        } else {
            // Before API 26, focus is requested for the music stream.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning passes the same cached request that was used to gain focus; the state
            // becomes NO_FOCUS only if the helper reports success.
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonStreamFocus()) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        }
    }
}
