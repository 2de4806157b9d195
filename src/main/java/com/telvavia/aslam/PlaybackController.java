package com.telvavia.aslam;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that plays one track at a time.
 */
public class PlaybackController {
    public enum Action { SEEK_TO }

    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared = false;

    public PlaybackController(MediaPlayer.OnCompletionListener completionListener) {
        player.setOnCompletionListener(completionListener);
    }

    /**
     * Prepares the track asynchronously; the listener is told when it can start.
     */
    public void prepare(Context context, Uri uri, AudioAttributes attributes, final MediaPlayer.OnPreparedListener listener) throws IOException {
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed.
        player.reset();
        prepared = false;
        // Audio attributes must be set before the player is prepared.
        player.setAudioAttributes(attributes);
        player.setDataSource(context, uri);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the caller's listener runs, so that listener can already seek.
                prepared = true;
                listener.onPrepared(mp);
            }
        });
        player.prepareAsync();
    }

    /**
     * Seeking needs a prepared track whose duration is known; a live stream has none.
     */
    public boolean isActionSupported(Action action) {
        return prepared && player.getDuration() > 0;
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Frees the track's resources; the player can prepare another one.
     */
    public void stop() {
        // Cleared first, so isActionSupported is false from here until the next track is prepared.
        prepared = false;
        player.reset();
    }

    public void release() {
        // After release the player cannot be used again; a new controller is needed.
        player.release();
    }
}
