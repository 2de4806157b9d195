package com.telvavia.aslam;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;

// SKELETON: to be written (playback).
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum State { Stopped, Preparing, Playing, Paused }
    enum FocusState { NO_FOCUS, FOCUSED }

    State playbackState = State.Stopped;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    PlaybackController playbackController;
    AudioFocusHelper audioFocusHelper;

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

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    AudioAttributes getAudioAttributes() { return null; }
    void setPlaybackState(State state) { playbackState = state; }
    String getCurrentTitle() { return ""; }
    void updateNotification(String text) { }
    void startPlayback() { }
    void playFromIntent(Intent intent) { }
    void pause(boolean ignoreIfStopped) { }
    void skip() { }
    void stop() { }
    void rewind() { }
    void playUrl(Intent intent) { }
    void pauseIfPlaying() { }
    void playIfPaused(Intent intent) { }
}
