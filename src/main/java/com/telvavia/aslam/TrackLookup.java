package com.telvavia.aslam;

// SKELETON: to be written (screens).
public class TrackLookup {
    public interface ErrorListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }
}
