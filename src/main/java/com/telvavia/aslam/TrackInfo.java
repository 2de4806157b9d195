package com.telvavia.aslam;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    /**
     * TrackLookup fills each field with an empty string for a missing tag, never null.
     */
    public String artist;
    public String album;
    public String year;
    public String genre;
}
