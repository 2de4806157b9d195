package com.telvavia.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the playlist of its PlaylistManager as tiles: a tap plays the track, a long press shows its
 * tags. When no playlist is stored yet, the sample playlist is expanded and saved.
 */
public class Audioplayer_1594184002_4d2747f303 extends Activity {
    private static final String PLAYLIST_FILE = "Audioplayer_1594184002_4d2747f303.playlist";
    /**
     * How long a track lookup may take before dialog 2 shows the title and path alone.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoLoaded;
    private String trackInfoText;
    private TrackLookup trackLookup;
    private Runnable trackInfoTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView tiles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandSamplePlaylist();
            } else {
                showTracks(Audioplayer_1594184002_4d2747f303_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        tiles = findViewById(R.id.tiles);
        tiles.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594184002_4d2747f303_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandSamplePlaylist() {
        Audioplayer_1594184002_4d2747f303_PlaylistManager.setCurrentPlaylist(new Playlist("sample", getString(R.string.sample_playlist_title)));
        Intent intent = new Intent(Audioplayer_1594184002_4d2747f303_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this, Audioplayer_1594184002_4d2747f303_PlaylistManager.class);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_playlist_files);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_playlist_titles);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_playlist_descriptions);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_playlist_track_types);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1594184002_4d2747f303_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void showTracks(final List<AudioItem> tracks) {
        tiles.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.tile, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                TextView tile = (TextView) holder.itemView;
                tile.setText(item.title);
                tile.setOnClickListener(view -> play(item));
                tile.setOnLongClickListener(view -> showTrackInfo(item));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
    }

    private void play(AudioItem item) {
        Intent intent = new Intent("com.telvavia.aslam.soundboard.action.PLAY", Uri.parse(item.path), this, SoundboardService.class);
        intent.putExtra("com.telvavia.aslam.extra.TITLE", item.title);
        startService(intent);
    }

    /**
     * Shows dialog 3 while the tags are read; $18 shows the title and path if no answer comes in
     * time.
     */
    private boolean showTrackInfo(AudioItem item) {
        showDialog(3);
        trackLookup = new TrackLookup(this, item.path, new Audioplayer_1594184002_4d2747f303$16(this, item));
        trackInfoTimeout = new Audioplayer_1594184002_4d2747f303$18(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackLookup.start();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.track_info_loading));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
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
        outer.handler.removeCallbacks(outer.trackInfoTimeout);
    }

    static void access$5500(Audioplayer_1594184002_4d2747f303 outer) {
        outer.trackLookup.cancel();
        outer.trackLookup = null;
    }
}
