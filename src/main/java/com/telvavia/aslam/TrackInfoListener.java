package com.telvavia.aslam;

/**
 * Given the tags of a track, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
