package com.telvavia.aslam;

import android.app.Activity;

// SKELETON: to be written (screens).
public class Audioplayer_1594183471_da39b2bd0f extends Activity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    static void access$3300(Audioplayer_1594183471_da39b2bd0f outer, AudioItem item, TrackResult result) { }
    static void access$5100(Audioplayer_1594183471_da39b2bd0f outer) { }
    static void access$5300(Audioplayer_1594183471_da39b2bd0f outer) { }
    static void access$5500(Audioplayer_1594183471_da39b2bd0f outer) { }
}
