package com.telvavia.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * What the two player screens share: the playlist of a PlaylistManager as tiles (a tap plays the
 * track, a long press shows its tags), the sample playlist that is expanded when none is stored,
 * and the track-info dialogs 2 and 3.
 */
abstract class AudioplayerActivity extends Activity {
    /**
     * The prefix of the PlaylistManager extras; each key is this prefix plus the name, as in
     * expandSamplePlaylist.
     */
    private static final String EXTRA = "com.telvavia.aslam.PlaylistManager.extra.";
    /**
     * How long a track lookup may take before dialog 2 shows the title and path alone.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    String trackInfoText;
    private TrackLookup trackLookup;
    private Runnable trackInfoTimeout;
    /**
     * Main looper, so the lookup timeout runs on the UI thread and can show dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView tiles;
    private BroadcastReceiver playlistReceiver;

    /**
     * Shows dialog 3 and looks the track up; the lookup answers the listener.
     */
    abstract boolean showTrackInfo(AudioItem item);

    /**
     * Shows the tile grid, lets the receiver take the manager's broadcasts and loads the playlist.
     */
    final void loadPlaylist(Intent loadIntent, BroadcastReceiver receiver, String... broadcasts) {
        setContentView(R.layout.audioplayer);
        tiles = findViewById(R.id.tiles);
        tiles.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(broadcast);
        }
        // The manager's broadcasts carry CATEGORY_DEFAULT, and a filter without it would not match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = receiver;
        // Registered before the load starts, so the manager's answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(loadIntent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    final Playlist samplePlaylist() {
        return new Playlist("sample", getString(R.string.sample_playlist_title));
    }

    /**
     * Expands the manager's current playlist from the sample arrays and saves it to the file.
     */
    final void expandSamplePlaylist(String expandAction, Class<?> manager, String filename) {
        Intent intent = new Intent(expandAction, null, this, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILENAME", filename);
        startService(intent);
    }

    final void showTracks(final List<AudioItem> tracks) {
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
        // Every tile plays through SoundboardService, whichever screen shows it.
        Intent intent = new Intent("com.telvavia.aslam.soundboard.action.PLAY", Uri.parse(item.path), this, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    /**
     * Shows dialog 3 while the tags are read; the timeout shows the title and path if no answer
     * comes in time. Dialog 2 of an earlier track is dropped, so that it is built with this one.
     */
    final boolean lookUpTrack(AudioItem item, TrackLookup.ErrorListener listener, Runnable timeout) {
        // showDialog builds each id once and reuses it, so dialog 2 has to be removed to pick up
        // the new trackInfoText.
        removeDialog(2);
        showDialog(3);
        trackLookup = new TrackLookup(this, item.path, listener);
        trackInfoTimeout = timeout;
        // Posted before the lookup starts, so even a lookup that fails at once has a pending
        // timeout that endTrackInfoWait must remove.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackLookup.start();
        // true consumes the long press.
        return true;
    }

    final void endTrackInfoWait() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    final void dropTrackLookup() {
        // Only after lookUpTrack; before that trackLookup is null.
        trackLookup.cancel();
        trackLookup = null;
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
}
