package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lists the playlist of its PlaylistManager as tiles: a tap plays the track, a long press shows its
 * title, artist, album, genre and path. When no playlist is stored yet, the sample playlist is
 * expanded and saved.
 */
public class Audioplayer_1594184002_4d2747f303 extends AudioplayerActivity {
    private static final String PLAYLIST_FILE = "Audioplayer_1594184002_4d2747f303.playlist";

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoLoaded;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1594184002_4d2747f303_PlaylistManager.setCurrentPlaylist(samplePlaylist());
                expandSamplePlaylist(Audioplayer_1594184002_4d2747f303_PlaylistManager.ACTION_EXPAND_PLAYLIST, Audioplayer_1594184002_4d2747f303_PlaylistManager.class, PLAYLIST_FILE);
            } else {
                showTracks(Audioplayer_1594184002_4d2747f303_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlaylist(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE), playlistReceiver,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    boolean showTrackInfo(AudioItem item) {
        return lookUpTrack(item, new Audioplayer_1594184002_4d2747f303$16(this, item), new Audioplayer_1594184002_4d2747f303$18(this, item));
    }

    /**
     * Shows the tags through $17 when the lookup found any, otherwise the toast of $19.
     */
    static void access$3300(Audioplayer_1594184002_4d2747f303 outer, AudioItem item, TrackResult result) {
        if (result.info != null) {
            outer.runOnUiThread(() -> new Audioplayer_1594184002_4d2747f303$17(outer, item).onTrackInfo(result.info));
        } else {
            access$5300(outer);
            access$5500(outer);
            outer.runOnUiThread(new Audioplayer_1594184002_4d2747f303$19(outer));
        }
    }

    static void access$5100(Audioplayer_1594184002_4d2747f303 outer) {
        outer.trackInfoText = outer.getString(R.string.track_info_genre, outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackGenre, outer.trackUrl);
    }

    static void access$5300(Audioplayer_1594184002_4d2747f303 outer) {
        outer.endTrackInfoWait();
    }

    static void access$5500(Audioplayer_1594184002_4d2747f303 outer) {
        outer.dropTrackLookup();
    }
}
