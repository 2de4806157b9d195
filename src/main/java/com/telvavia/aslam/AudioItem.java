package com.telvavia.aslam;

/**
 * One track of a playlist; path is the track's source, a file path or a URI string.
 */
public class AudioItem {
    public String title;
    /**
     * Parsed as a Uri to play, and compared as a plain string by skip to find the next track.
     */
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
