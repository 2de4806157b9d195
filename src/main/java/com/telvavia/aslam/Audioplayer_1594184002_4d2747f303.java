/*
 * Shows a playlist screen built on AudioplayerActivity. It loads PLAYLIST_FILE through its
 * PlaylistManager and reacts to that manager's public broadcast constants: it seeds and expands
 * the sample playlist when nothing is stored, and lists the tracks otherwise. A long press starts
 * a lookup whose result or timeout fills the shared track fields, composes trackInfoText and opens
 * dialog 2. An empty lookup result closes the wait and shows the failure toast instead.
 */
package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Lists the playlist of its PlaylistManager as tiles: a tap plays the track, a long press shows its
 * title, artist, album, genre and path. When no playlist is stored yet, the sample playlist is
 * expanded and saved.
 */
public class Audioplayer_1594184002_4d2747f303 extends AudioplayerActivity {
    /**
     * The same name goes to the load intent and to the expand request, so the expanded sample is
     * saved where loading looks.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1594184002_4d2747f303.playlist";

    /**
     * Holds the message of the last onError call with code -3 or -1; other codes never touch it.
     */
    String errorMessage;
    /**
     * Filled by either TrackTagsListener or TrackInfoTimeout, then read together by
     * composeTrackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Becomes true on both the tags route and the timeout route, right after the text is composed.
     */
    boolean trackInfoLoaded;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No stored playlist: the sample playlist is made current, then sent for expansion and
            // saving under PLAYLIST_FILE.
            if (Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1594184002_4d2747f303_PlaylistManager.setCurrentPlaylist(samplePlaylist());
                expandSamplePlaylist(Audioplayer_1594184002_4d2747f303_PlaylistManager.ACTION_EXPAND_PLAYLIST, Audioplayer_1594184002_4d2747f303_PlaylistManager.class, PLAYLIST_FILE);
            } else {
                // Loaded, expanded or any other delivered action lists the tracks of the manager's
                // current playlist.
                showTracks(Audioplayer_1594184002_4d2747f303_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver answers these three actions; loadPlaylist gets the intent built for
        // PLAYLIST_FILE together with them.
        loadPlaylist(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE), playlistReceiver,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    boolean showTrackInfo(AudioItem item) {
        // The listener and the timeout share one item, so either can fill the dialog with its
        // title and path; the result is lookUpTrack's.
        return lookUpTrack(item, new TrackLookupListener(this, item), new TrackInfoTimeout(this, item));
    }

    /**
     * Shows the tags through TrackTagsListener when the lookup found any, otherwise the toast of
     * TrackInfoFailure.
     */
    private void onTrackResult(AudioItem item, TrackResult result) {
        // Tags are shown through runOnUiThread, so the dialog is handled on the main thread
        // whatever thread called back.
        if (result.info != null) {
            runOnUiThread(() -> new TrackTagsListener(this, item).onTrackInfo(result.info));
        } else {
            // The wait and the lookup end here for an empty result, since TrackInfoFailure itself
            // only removes dialog 3 and toasts.
            endTrackInfoWait();
            dropTrackLookup();
            runOnUiThread(new TrackInfoFailure(this));
        }
    }

    private void composeTrackInfoText() {
        // Formats in the order title, artist, album, genre, URL; the fields must already be set,
        // as both callers do.
        trackInfoText = getString(R.string.track_info_genre, trackTitle, trackArtist, trackAlbum, trackGenre, trackUrl);
    }

    static final class TrackLookupListener implements TrackLookup.ErrorListener {
        final Audioplayer_1594184002_4d2747f303 outer;
        final AudioItem item;

        TrackLookupListener(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackResult result) {
            this.outer.onTrackResult(this.item, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Codes -3 and -1 keep the message; no other code is recorded.
            if (code == -3 || code == -1) {
                this.outer.errorMessage = message;
            }
        }
    }

    static final class TrackTagsListener implements TrackInfoListener {
        final Audioplayer_1594184002_4d2747f303 outer;
        final AudioItem item;

        TrackTagsListener(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            this.outer.endTrackInfoWait();
            this.outer.trackTitle = this.item.title;
            // With no info the dialog still opens, showing blank artist, album and genre rather
            // than null.
            if (trackInfo != null) {
                this.outer.trackArtist = trackInfo.artist;
                this.outer.trackAlbum = trackInfo.album;
                this.outer.trackGenre = trackInfo.genre;
            }
            else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }
            this.outer.trackComment = "";
            this.outer.trackUrl = this.item.path;
            // Runs after the fields above are set and before showDialog(2), which shows the
            // composed text.
            this.outer.composeTrackInfoText();
            this.outer.trackInfoLoaded = true;
            this.outer.dropTrackLookup();
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1594184002_4d2747f303 outer;
        final AudioItem item;

        TrackInfoTimeout(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Drops the lookup before filling in the fields, then shows the title and URL with
            // blank tags.
            this.outer.removeDialog(3);
            this.outer.endTrackInfoWait();
            this.outer.dropTrackLookup();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackUrl = this.item.path;
            this.outer.composeTrackInfoText();
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1594184002_4d2747f303 outer;

        TrackInfoFailure(final Audioplayer_1594184002_4d2747f303 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The activity is the toast's context; this runs on the main thread through
            // runOnUiThread.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
