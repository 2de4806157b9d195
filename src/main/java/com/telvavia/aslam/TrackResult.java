package com.telvavia.aslam;

/**
 * What a TrackLookup found: the track's tags, or null info when it has none.
 */
public class TrackResult {
    public final TrackInfo info;

    /**
     * info is null only when every tag read was missing or empty.
     */
    TrackResult(TrackInfo info) {
        this.info = info;
    }
}
