/*
 * Runs a playlist screen on top of AudioplayerActivity. onCreate asks this screen's
 * PlaylistManager to load PLAYLIST_FILE, and the receiver either seeds the sample playlist for
 * expansion or lists the tracks it finds. A long press goes through showTrackInfo, which starts a
 * lookup with two routes to the same dialog: TrackLookupListener passes the result on to
 * onTrackResult, and TrackInfoTimeout fills the fields with blanks. Both routes write the shared
 * track fields, compose trackInfoText from them, and then show dialog 2. A lookup that returns no
 * info ends in the toast of TrackInfoFailure instead.
 */
package com.telvavia.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Lists the playlist of its PlaylistManager as tiles: a tap plays the track, a long press shows its
 * title, artist, album, year and path. When no playlist is stored yet, the sample playlist is
 * expanded and saved.
 */
public class Audioplayer_1594183471_da39b2bd0f extends AudioplayerActivity {
    /**
     * Passed both to the load intent and to the expand request, so loading and saving use one
     * file.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1594183471_da39b2bd0f.playlist";
    // The manager's names, which it keeps private.
    private static final String MANAGER = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.";

    /**
     * Set only by TrackLookupListener.onError, and only for codes -3 and -1; any other code leaves
     * the previous message in place.
     */
    String lastErrorMessage;
    /**
     * Written by TrackTagsListener or TrackInfoTimeout for the item being shown, and read by
     * composeTrackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set true by both the tags route and the timeout route once trackInfoText has been composed.
     */
    boolean trackInfoShown;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager found no stored playlist, so the sample playlist becomes its current one
            // and is sent for expansion into PLAYLIST_FILE.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1594183471_da39b2bd0f_PlaylistManager.setCurrentPlaylist(samplePlaylist());
                expandSamplePlaylist(MANAGER + "action.EXPAND", Audioplayer_1594183471_da39b2bd0f_PlaylistManager.class, PLAYLIST_FILE);
            } else {
                // Any other action that reaches this receiver, such as the loaded or expanded
                // broadcast, lists the manager's current tracks.
                showTracks(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands loadPlaylist the load intent, the receiver and the three broadcast actions it
        // answers to.
        loadPlaylist(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE), playlistReceiver,
                MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED");
    }

    @Override
    boolean showTrackInfo(AudioItem item) {
        // Both callbacks get the same item, so whichever one ends the lookup can fill the dialog
        // with that item's title and path; the result is whatever lookUpTrack returns.
        return lookUpTrack(item, new TrackLookupListener(this, item), new TrackInfoTimeout(this, item));
    }

    /**
     * Shows the tags through TrackTagsListener when the lookup found any, otherwise the toast of
     * TrackInfoFailure.
     */
    private void onTrackResult(AudioItem item, TrackResult result) {
        // runOnUiThread moves the dialog work to the main thread, whichever thread delivers the
        // result.
        if (result.info != null) {
            runOnUiThread(() -> new TrackTagsListener(this, item).onTrackInfo(result.info));
        } else {
            // On an empty result the wait and the lookup are closed here, before the toast is
            // posted, because TrackInfoFailure only removes dialog 3 and shows the toast.
            endTrackInfoWait();
            dropTrackLookup();
            runOnUiThread(new TrackInfoFailure(this));
        }
    }

    private void composeTrackInfoText() {
        // The five format arguments go in this order: title, artist, album, year, path; each
        // caller sets all five before calling this.
        trackInfoText = getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear, trackPath);
    }

    static final class TrackLookupListener implements TrackLookup.ErrorListener {
        final Audioplayer_1594183471_da39b2bd0f outer;
        final AudioItem item;

        TrackLookupListener(Audioplayer_1594183471_da39b2bd0f outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            this.outer.onTrackResult(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only these two codes store the message; onError shows nothing itself.
            if(code == -3 || code == -1) {
                this.outer.lastErrorMessage = message;
            }

        }
    }

    static final class TrackTagsListener implements TrackInfoListener {
        final Audioplayer_1594183471_da39b2bd0f outer;
        final AudioItem item;

        TrackTagsListener(Audioplayer_1594183471_da39b2bd0f outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(3);
            this.outer.endTrackInfoWait();
            this.outer.trackTitle = this.item.title;
            // A null info still opens the dialog, with the tags blank instead of null.
            if(info != null) {
                this.outer.trackArtist = info.artist;
                this.outer.trackAlbum = info.album;
                this.outer.trackYear = info.year;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }

            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            // Must follow the field writes above, since the text is built from them, and must come
            // before showDialog(2).
            this.outer.composeTrackInfoText();
            this.outer.trackInfoShown = true;
            this.outer.dropTrackLookup();
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1594183471_da39b2bd0f outer;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1594183471_da39b2bd0f outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike the tags route, this drops the lookup before filling the fields; the dialog
            // then shows the title and path with every tag blank.
            this.outer.removeDialog(3);
            this.outer.endTrackInfoWait();
            this.outer.dropTrackLookup();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            this.outer.composeTrackInfoText();
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1594183471_da39b2bd0f outer;

        TrackInfoFailure(Audioplayer_1594183471_da39b2bd0f outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Uses the activity as the toast's context; onTrackResult posts this through
            // runOnUiThread.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
