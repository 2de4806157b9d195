/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as an in-app local broadcast. The playlist in use lives in a
 * static field shared by every instance and by static callers: LOAD fills it from a file, EXPAND
 * replaces it with a copy extended from string-array resources, and SAVE writes it out. EXPAND and
 * SAVE therefore need a playlist already set by an earlier LOAD or by setCurrentPlaylist. Each
 * step is recorded in an in-memory status and also persisted to SharedPreferences, so static
 * helpers can query progress without a service instance. CANCEL is acted on in onStartCommand,
 * which sets flags that the worker checks after a load or expansion returns.
 */
package com.telvavia.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594183021_5dd23efd1f_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ name below is this prefix plus a suffix, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    static public String getActionPrefix() {
        return "com.telvavia.aslam.Audioplayer_1594183021_5dd23efd1f.PlaylistManager.";
    }
    static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.telvavia.aslam.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_PLAYLIST_ID = "com.telvavia.aslam.PlaylistManager.extra.PLAYLIST_ID";

    static private final String EXTRA_FILES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvavia.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static private final String EXTRA_MAX_AGE_MILLISECS = "com.telvavia.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static private final String EXTRA_STATUS = "com.telvavia.aslam.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the single STATUS entry.
     */
    static private final String STATUS_PREFERENCE = "com.telvavia.aslam.Audioplayer_1594183021_5dd23efd1f.PlaylistManager";
    static private final String STATUS_PREFERENCE_KEY = "STATUS";

   /**
    * Static, so it outlives any one service instance and is visible to static callers; written by
    * LOAD, by EXPAND and by setCurrentPlaylist.
    */
   static private Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Once set it stays true for this instance, so every later LOAD or EXPAND handled by it ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Also replaced during saving, which is why cancellation first checks that status is not
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

   public Audioplayer_1594183021_5dd23efd1f_PlaylistManager() {
        super("Audioplayer_1594183021_5dd23efd1f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594183021_5dd23efd1f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

   /**
    * Returns null when the loader was cancelled or has failed, when the playlist is stale, or when
    * loading fails; in every case except cancellation the reason is recorded in the status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so onStartCommand or onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // The age of the stored playlist is measured against this moment.
            long startTimeMillis = System.currentTimeMillis();
            // Load and parse the file (synchronously)
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // If the loader has been cancelled or has failed, then we do nothing and
                // no playlist is returned.
            } else if (maxAgeMillis > 0 && ((startTimeMillis - loader.timestamp < 0) || (startTimeMillis - loader.timestamp > maxAgeMillis))) {
                // Playlist = stale: a maximum age was requested (maxAgeMillis > 0), but the stored playlist
                // is older than that or dated in the future.
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                // Playlist = fresh:
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told first; onHandleIntent makes it the current playlist
                // afterwards.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException clause because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context; UNKNOWN when
     * the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

   static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored preference in step, so static readers see the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns; its boolean result is ignored.
                spe.commit();
            }
        }
    }

    /**
     * Based only on the persisted status, so it reflects the last value any instance stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it; broadcasts stay inside the app
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, because the save may get interrupted
        // and produce a corrupt playlist.
        if (status != PlaylistStatus.SAVING) {
            // Cancelled by setting the state directly; load is expected to stop once it sees
            // CANCELLED.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The STATUS extra tells receivers which failure happened, e.g. ERROR_SAVING or
     * CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is treated like a missing playlist and reported as
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader field is replaced, so a CANCEL arriving now leaves
            // this save alone.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the in-memory playlist so it can be written rather than read.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms; createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result; loadPlaylist sets no status on cancellation,
                // so it is set here. An expander left cancelled by an earlier EXPAND in this
                // instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    plIntent.putExtra(EXTRA_FILENAME, filename);
                    plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(plIntent);
                } else {
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    plIntent.putExtra(EXTRA_STATUS, status.name());
                    plIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(plIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local shadows the static field; the static field is reassigned explicitly
                // further down.
                Playlist currentPlaylist = Audioplayer_1594183021_5dd23efd1f_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // All four ids default to 0 when absent, which names no resource, so callers must
                // supply each one for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test: "".equals(null) is false, so with the flag
                // set, saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before building so a CANCEL arriving meanwhile can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Playback state is copied so the expanded playlist resumes at the same
                        // track and position with the same shuffle and repeat settings.
                        expander.currentTrack = currentPlaylist.currentTrack;
                        expander.shuffle = currentPlaylist.shuffle;
                        expander.position = currentPlaylist.position;
                        expander.repeat = currentPlaylist.repeat;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after building, since cancel may arrive while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only after AudioService has been notified, and before the broadcast
                    // goes out.
                    Audioplayer_1594183021_5dd23efd1f_PlaylistManager.currentPlaylist = expandedPlaylist;
                    plIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(plIntent);
                    // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                    // each followed by its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1594183021_5dd23efd1f_PlaylistManager.getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a job that onHandleIntent is already running; the queued copy later does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // As in onDestroy, a save is not cancelled.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the same cancellation
                // checks.
                stopSelf();
            }
        }
        // Still passed to IntentService, which queues every intent, CANCEL included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
