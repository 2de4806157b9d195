/*
 * Wraps AudioManager focus calls in two forms. The AudioFocusRequest form is for API 26 and later;
 * the deprecated stream form is for older releases, and there this object is the focus listener.
 * Each call reduces its result to whether focus was granted. Focus changes go straight to
 * AudioService.onAudioFocusChanged.
 */
package com.telvavia.aslam;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus and tells the service when focus changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * AudioManager matches the abandon call against the request it was given, so this must be the
     * same object that was passed to requestFocus.
     */
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before API 26: asks for the same transient, duckable focus as the AudioFocusRequest does.
     */
    @SuppressWarnings("deprecation")
    public boolean requestStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonStreamFocus() {
        // The focus is identified by the listener, so this only releases focus that was asked for
        // through requestStreamFocus on this same helper.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChanged(focusChange);
    }
}
