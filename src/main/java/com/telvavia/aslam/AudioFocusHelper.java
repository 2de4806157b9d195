package com.telvavia.aslam;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

// SKELETON: to be written (playback).
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public boolean requestFocus(AudioFocusRequest request) { return false; }
    public boolean abandonFocus(AudioFocusRequest request) { return false; }
    public boolean requestStreamFocus(int streamType) { return false; }
    public boolean abandonStreamFocus() { return false; }
    @Override
    public void onAudioFocusChange(int focusChange) { }
}
