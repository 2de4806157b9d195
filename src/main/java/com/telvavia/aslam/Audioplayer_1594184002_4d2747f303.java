package com.telvavia.aslam;

import android.app.Activity;

// SKELETON: to be written (screens).
public class Audioplayer_1594184002_4d2747f303 extends Activity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoLoaded;

    static void access$3300(Audioplayer_1594184002_4d2747f303 outer, AudioItem item, TrackResult result) { }
    static void access$5100(Audioplayer_1594184002_4d2747f303 outer) { }
    static void access$5300(Audioplayer_1594184002_4d2747f303 outer) { }
    static void access$5500(Audioplayer_1594184002_4d2747f303 outer) { }
}
