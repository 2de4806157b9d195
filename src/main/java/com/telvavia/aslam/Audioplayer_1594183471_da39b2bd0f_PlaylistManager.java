/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each status change goes to the in-memory
 * status field and is also committed to SharedPreferences, so the static query helpers can read
 * progress from other components without a service instance. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so one of them or
 * setCurrentPlaylist must run first. CANCEL is intercepted in onStartCommand on the main thread,
 * which sets flags that the worker checks after loading or expanding finishes.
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

public class Audioplayer_1594183471_da39b2bd0f_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.";
    private static final String STATE_PREFS = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager";
    private static final String ACTION_LOAD = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.action.SAVE";
    /**
     * Receivers tell outcomes apart by these actions; NOT_LOADED and ERROR carry the status name
     * under EXTRA_STATUS.
     */
    private static final String BROADCAST_NOT_LOADED = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.telvavia.aslam.Audioplayer_1594183471_da39b2bd0f.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvavia.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.telvavia.aslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.telvavia.aslam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvavia.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telvavia.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.telvavia.aslam.PlaylistManager.extra.STATUS";
    /**
     * The loader and expander are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared within this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance within the process; it is the input for
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value committed to preferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1594183471_da39b2bd0f_PlaylistManager() {
        super("Audioplayer_1594183471_da39b2bd0f_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594183471_da39b2bd0f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, unlike a missing extra,
        // which defaults to 24 hours in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        long startTime;
        PlaylistStatus newStatus;

        // Stored in the field before loading starts so that a concurrent cancel can reach it.
        loader = new Playlist.PlaylistLoader();
        try {
            startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed loader returns null without changing status, so the status
            // stays LOADING as set by onHandleIntent.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a start time of 10,000 ms and a file timestamp of 4,000 ms give an age
                // of 6,000; with a max age of 5,000 the playlist is STALE and null is returned. A
                // negative age, from a timestamp later than the start time, is also treated as
                // stale.
                long age = startTime - loader.timestamp;
                // Reject stale playlists only if a maximum age was specified
                if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent makes it
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);

        return playlist;
    }

    /**
     * Reads the status committed by setStatus, returning UNKNOWN when nothing has been stored yet.
     * The stored string is passed to valueOf, so it must be an enum constant name, which
     * saveStatus guarantees.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if ((state != null) && (state.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594183471_da39b2bd0f_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast. Otherwise the playlist is wrapped in a new loader kept in the field; while the
     * status is SAVING, onDestroy and onStartCommand leave that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every transition goes through here so that the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences state = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; the status extra is always the current
     * field value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read persisted state only, so they work from any component holding a
     * ContextWrapper, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // Cancellation works by setting the loader state directly; loadPlaylist and
                // onHandleIntent then read it through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other requests
     * to the same IntentService, but it will not hold up anything else. When all requests have been
     * handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away, and it had previously returned anything
     *               except {@link #START_STICKY_COMPATIBILITY}.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist from a file
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to 86,400,000 ms, which is 24 hours; buildLoadIntent
                // passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Only report the result if neither the service, the loader nor the
                    // expander has been cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist covers stale, not found, I/O error and failed loads; the
                        // status extra tells them apart, except that a failed load still reads
                        // LOADING.
                        if (playlist != null) {
                            // Make the loaded playlist the current one
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(BROADCAST_LOADED);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only when it is broadcast, so a
                            // cancelled or rejected load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastLoaded);
                        } else {
                            Intent broadcastNotLoaded = new Intent();
                            broadcastNotLoaded.setAction(BROADCAST_NOT_LOADED);
                            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current; if none is set, it fails with
                // ERROR_EXPANDING and an error broadcast that has no ID.
                Playlist collapsedPlaylist = currentPlaylist;
                if (collapsedPlaylist != null) {
                    // Keep track of the collapsed playlist's ID for the error broadcasts
                    String collapsedPlaylistId = collapsedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    boolean savePlaylist = false;

                    // A missing extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is requested only by the boolean extra. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the collapsed playlist's ID and title,
                            // so receivers can match the expansion broadcast to the playlist they
                            // asked for.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Forward the metadata of the collapsed playlist to its expanded counterpart
                            expander.description = collapsedPlaylist.description;
                            expander.link = collapsedPlaylist.link;
                            expander.author = collapsedPlaylist.author;
                            expander.imageUrl = collapsedPlaylist.imageUrl;
                            // The four arrays are passed together to addTracks, which builds the
                            // expanded playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expansion wins over a built playlist, so the result is
                    // dropped and the current playlist stays collapsed.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the current playlist is replaced and the
                        // broadcast is sent, as in the load path.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(BROADCAST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastExpanded);
                        // Saving runs after the EXPANDED broadcast, so receivers see the expansion
                        // first and then SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, but setting it here means
                // isSavingOrExpanding is already true before the current playlist is read.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
        // see it only after the running request ends; that is why cancel flags are set here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // As in onDestroy, a save is not cancelled.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super, which queues it for the worker thread,
                // where onHandleIntent ignores CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
