package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lists the playlist of its PlaylistManager as tiles: a tap plays the track, a long press shows its
 * title, artist, album, year and path. When no playlist is stored yet, the sample playlist is
 * expanded and saved.
 */
public class Audioplayer_1594183471_da39b2bd0f extends AudioplayerActivity {
    private static final String PLAYLIST_FILE = "Audioplayer_1594183471_da39b2bd0f.playlist";
    // The manager's names, which it keeps private.
    private static final String MANAGER = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.";

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1594183471_da39b2bd0f_PlaylistManager.setCurrentPlaylist(samplePlaylist());
                expandSamplePlaylist(MANAGER + "action.EXPAND", Audioplayer_1594183471_da39b2bd0f_PlaylistManager.class, PLAYLIST_FILE);
            } else {
                showTracks(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlaylist(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE), playlistReceiver,
                MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED");
    }

    @Override
    boolean showTrackInfo(AudioItem item) {
        return lookUpTrack(item, new Audioplayer_1594183471_da39b2bd0f$16(this, item), new Audioplayer_1594183471_da39b2bd0f$18(this, item));
    }

    /**
     * Shows the tags through $17 when the lookup found any, otherwise the toast of $19.
     */
    static void access$3300(Audioplayer_1594183471_da39b2bd0f outer, AudioItem item, TrackResult result) {
        if (result.info != null) {
            outer.runOnUiThread(() -> new Audioplayer_1594183471_da39b2bd0f$17(outer, item).onTrackInfo(result.info));
        } else {
            access$5300(outer);
            access$5500(outer);
            outer.runOnUiThread(new Audioplayer_1594183471_da39b2bd0f$19(outer));
        }
    }

    static void access$5100(Audioplayer_1594183471_da39b2bd0f outer) {
        outer.trackInfoText = outer.getString(R.string.track_info_year, outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackYear, outer.trackPath);
    }

    static void access$5300(Audioplayer_1594183471_da39b2bd0f outer) {
        outer.endTrackInfoWait();
    }

    static void access$5500(Audioplayer_1594183471_da39b2bd0f outer) {
        outer.dropTrackLookup();
    }
}
