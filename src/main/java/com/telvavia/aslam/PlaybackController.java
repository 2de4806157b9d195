package com.telvavia.aslam;

// SKELETON: to be written (playback).
public class PlaybackController {
    public enum Action { SEEK_TO }

    public boolean isActionSupported(Action action) { return false; }
    public void seekTo(int positionMs) { }
}
