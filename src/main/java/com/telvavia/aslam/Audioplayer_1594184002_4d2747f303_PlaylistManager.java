/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent picks a branch
 * from the intent action. Loading reads a file through Playlist.PlaylistLoader and checks its age.
 * Expanding builds a new playlist from four string-array resources with Playlist.PlaylistExpander,
 * and saving writes the current playlist through a fresh loader. The static currentPlaylist is the
 * shared result: loads and expands replace it, while expands and saves read it. Every status
 * change goes both to the volatile status field and to a private SharedPreferences entry, which
 * the static is* helpers read, and cancel requests act in onStartCommand on the main thread by
 * flagging the worker's loader and expander while a request is running.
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

public class Audioplayer_1594184002_4d2747f303_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.telvavia.aslam.Audioplayer_1594184002_4d2747f303.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.telvavia.aslam.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status; putStatus writes
     * it and getStatus reads it, so both must use this same name.
     */
    private static final String STATUS_PREFERENCE = ( "com.telvavia.aslam.Audioplayer_1594184002_4d2747f303.PlaylistManager" );

    /**
     * Request actions: the first three are handled in onHandleIntent, while ACTION_CANCEL takes
     * effect in onStartCommand and does nothing once it reaches the worker.
     */
    public static final String ACTION_LOAD_PLAYLIST = ( ACTION_PREFIX + "action.LOAD" );
    public static final String ACTION_EXPAND_PLAYLIST = ( ACTION_PREFIX + "action.EXPAND" );
    public static final String ACTION_SAVE_PLAYLIST = ( ACTION_PREFIX + "action.SAVE" );
    public static final String ACTION_CANCEL = ( ACTION_PREFIX + "action.CANCEL" );

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
    public static final String BROADCAST_PLAYLIST_EXPANDED = ( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
    public static final String BROADCAST_PLAYLIST_SAVED = ( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
    public static final String BROADCAST_ERROR = ( ACTION_PREFIX + "broadcast.ERROR" );

    /**
     * EXTRA_STATUS carries a PlaylistStatus name() string, which PlaylistStatus.valueOf turns back
     * into a constant.
     */
    public static final String EXTRA_STATUS = ( EXTRA_PREFIX + "extra.STATUS" );
    public static final String EXTRA_FILENAME = ( EXTRA_PREFIX + "extra.FILENAME" );
    public static final String EXTRA_PLAYLIST_ID = ( EXTRA_PREFIX + "extra.PLAYLIST_ID" );
    /**
     * A zero or negative maximum age turns off the staleness check in loadPlaylist; when the extra
     * is absent the load branch uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = ( EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" );
    /**
     * String-array resource ids for an expand request; the four arrays are handed to the expander
     * together as parallel track data.
     */
    public static final String EXTRA_FILES_RES_ID = ( EXTRA_PREFIX + "extra.FILES_RES_ID" );
    public static final String EXTRA_DESCRIPTIONS_RES_ID = ( EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" );
    public static final String EXTRA_TITLES_RES_ID = ( EXTRA_PREFIX + "extra.TITLES_RES_ID" );
    public static final String EXTRA_TRACK_TYPES_RES_ID = ( EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" );
    public static final String EXTRA_SAVE_AFTER_EXPANDING = ( EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" );


    /**
     * Key of the single status entry inside the STATUS_PREFERENCE file.
     */
    private static final String STATUS_PREF = "STATUS";

    // Only one current Playlist is kept.
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any request is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the load or save in progress; the worker assigns it while onStartCommand and
     * onDestroy read it on the main thread to mark a running load cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the latest expand request; it stays set after that expand ends, so the load
     * branch's cancel check also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts report this value rather
     * than rereading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; nothing here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    public Audioplayer_1594184002_4d2747f303_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audioplayer_1594184002_4d2747f303_PlaylistManager" );
    }

    // For convenience.
    static Intent newLoadIntent( Context context, String filename ) {
        // The class argument makes this an explicit intent aimed at this service, and the action
        // selects the load branch.
        Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1594184002_4d2747f303_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); // No age limit.
        return intent;
    }

    /**
     * Updates the field first, then persists the same value so other components calling getStatus
     * see it.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        putStatus( STATUS_PREF, status );
    }


    /**
     * Returns UNKNOWN when the entry is absent; otherwise the stored name is parsed with valueOf,
     * which round-trips because putStatus only stores name() of a constant.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( STATUS_PREFERENCE, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( STATUS_PREF ) ) {
                result = PlaylistStatus.valueOf(prefs.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving; all three helpers read the
     * persisted status, so they work from any ContextWrapper without a service instance.
     */
    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = getStatus(context);
        return  ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isExpanding( ContextWrapper context ) {
        return ( getStatus(context) == PlaylistStatus.EXPANDING );
    }

    static boolean isSaving( ContextWrapper context ) {
        PlaylistStatus status = getStatus(context);
        return  ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }


    private void putStatus(String pref, PlaylistStatus status)
    {
        // Written with commit, which writes synchronously, so the value is stored by the time
        // setStatus returns.
        SharedPreferences sharedPreferences = getSharedPreferences( STATUS_PREFERENCE, Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if ( prefEditor != null ) {
                prefEditor.putString( pref, status.name() );
                prefEditor.commit();
            }
        }
    }


    /**
     * Sends BROADCAST_ERROR carrying the current status field, so callers set the error status
     * first; the filename and playlist id extras are added only when non-null, so receivers must
     * treat them as optional.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }


    /**
     * Requires a non-null playlist and a non-empty filename, else it records ERROR_SAVING and
     * broadcasts an error without touching the store; on success the status goes SAVING then SAVED
     * before BROADCAST_PLAYLIST_SAVED, and an IOException yields ERROR_SAVING instead.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( ( playlist != null ) && ( filename != null ) && ( ! "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.SAVING );

            // While status is SAVING, cancel requests and onDestroy leave this loader alone.
            this.store = new Playlist.PlaylistLoader( playlist );

            try {
                this.store.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        } else {
            // Missing info

            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }

    }


    /**
     * Returns null when the load is cancelled or fails, when the file is missing or stale, or on
     * an I/O error; the status records which.
     */
    private Playlist loadPlaylist( String filename, long expire )
    {
        Playlist newPlaylist = null;

        store = new Playlist.PlaylistLoader();
        try {
            // The time is read before load, so the age does not include how long the load took.
            long nowMilliseconds = System.currentTimeMillis();
            store.load( this, filename );

            // Example: with the default expire of 86,400,000 ms and a timestamp two hours old, age
            // is 7,200,000 and the playlist is FRESH; a timestamp in the future gives a negative
            // age, which counts as STALE unless expire is zero or less.
            long age = nowMilliseconds - store.timestamp; // Age of ref data since record created.

            // A cancelled or failed loader leaves the status unchanged, so the caller's LOADING
            // stays in place and the caller decides what to broadcast.
            if ( store.isCancelled() || store.hasFailed() ) {
                // Nothing loaded.
            } else if ( ( expire <= 0 ) || ( ( age >= 0 ) && ( age <= expire) ) ) {
                newPlaylist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before the caller makes it
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
            } else {

                // Playlist file found, but too old.

                setStatus(PlaylistStatus.STALE);
            }
        } catch ( FileNotFoundException e ) {
            // No playlist file yet.

            setStatus( PlaylistStatus.NOT_FOUND );

        } catch ( IOException e ) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // map a missing file to NOT_FOUND; every other I/O error lands here.
            e.printStackTrace();

            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return  newPlaylist;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A running load is stopped by setting its loader state to CANCELLED directly; a loader
        // used for saving is left alone.
        if ( ( this.status != PlaylistStatus.SAVING ) && ( this.store != null ) ) {
            if ( this.store.isRunning() ) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( this.expander != null ) {
            // The expander is cancelled only while pending or running, leaving a finished expander
            // in its final state.
            if ( this.expander.isPending() || this.expander.isRunning() ) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before super queues the intent, so a cancel
            // takes effect while the worker is still busy with an earlier request instead of
            // waiting its turn.
            if ( ACTION_CANCEL.equals( action ) ) {
                this.cancelled = true;

                // As in onDestroy, a save is not cancelled.
                if ( ( this.store != null ) && ( this.status != PlaylistStatus.SAVING ) ) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( this.expander != null ) {
                    // Unlike onDestroy, the expander is cancelled whatever its state.
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( ACTION_LOAD_PLAYLIST.equals( action ) )
            {
                // LOADING is recorded before the filename is checked, so a missing filename moves
                // LOADING straight to ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, when the extra is
                // absent; newLoadIntent sends 0 to turn off the age check.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );

                if ( ( filename != null ) && ( ! "".equals( filename ) ) ) {
                    Playlist newPlaylist = loadPlaylist( filename, maxAge );

                    // Cancellation wins even if a playlist was read: the shared flag, the loader's
                    // state or a cancelled expander left from an earlier expand each turn the
                    // result into CANCELLED_LOADING.
                    if ( this.cancelled || ( ( this.store != null ) && this.store.isCancelled() ) || ( ( this.expander != null ) && this.expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( newPlaylist != null ) {
                        intent = new Intent();
                        intent.setAction( BROADCAST_PLAYLIST_LOADED );
                        intent.addCategory( Intent.CATEGORY_DEFAULT );

                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        setCurrentPlaylist( newPlaylist );
                        intent.putExtra( EXTRA_FILENAME, filename );
                        intent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        intent = new Intent();
                        intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        intent.addCategory( Intent.CATEGORY_DEFAULT );

                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed load.
                        intent.putExtra( EXTRA_STATUS, status.name() );
                        intent.putExtra( EXTRA_FILENAME, filename );
                        broadcastManager.sendBroadcast( intent );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND_PLAYLIST.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );

                // Expansion starts from the current playlist, so a load or an earlier expand must
                // have set one; with none, the request ends in ERROR_EXPANDING with neither extra.
                Playlist src = getCurrentPlaylist();
                Playlist dst = null;

                if ( src != null ) {
                    String id = src.id;
                    // Each id defaults to 0 when absent, which names no resource, so a request
                    // must supply all four ids.
                    int filesRes = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesRes = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descsRes = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int typesRes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // "".equals(null) is false, so a missing filename still allows a save when the
                    // flag is true, and savePlaylist then rejects it with ERROR_SAVING; an empty
                    // filename turns the save off.
                    boolean save = ( ! "".equals( filename ) );
                    save = save && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel that arrived before this point skips building entirely.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, src.id );
                    }
                    else
                    {
                        Resources rsrc = getResources();
                        if ( rsrc != null ) {
                            // The new playlist keeps the source's id, title, description,
                            // language, category and version; only the tracks come from the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander( src.id, src.title );
                            String[] files = rsrc.getStringArray( filesRes );
                            String[] titles = rsrc.getStringArray( titlesRes );
                            String[] descriptions = rsrc.getStringArray( descsRes );
                            String[] trackTypes = rsrc.getStringArray( typesRes );

                            expander.description = src.description;
                            expander.language = src.language;
                            expander.category = src.category;
                            expander.version = src.version;
                            dst = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }

                    }

                    // Checked again after building, since a cancel can mark the expander while
                    // addTracks or build runs.
                    if ( ( expander != null ) && ( expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    } else {
                        if ( dst != null )
                        {
                            setStatus( PlaylistStatus.EXPANDED );

                            // AudioService hears about the expanded playlist before it becomes
                            // current and is broadcast.
                            AudioService.onPlaylistExpanded(dst);

                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(dst);
                            intent.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            broadcastManager.sendBroadcast(intent);

                            // The save runs after the expanded broadcast, so receivers see
                            // BROADCAST_PLAYLIST_EXPANDED before BROADCAST_PLAYLIST_SAVED or the
                            // save error.
                            if ( save ) {
                                savePlaylist( dst, filename );
                            }
                        }
                        else
                        {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, id );
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE_PLAYLIST.equals( action ) ) {

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
            } else if ( ACTION_CANCEL.equals( action ) ) {

                // Cancellation was done in onStartCommand.
            }
        }
    }


    /**
     * Replaces the one shared playlist seen by every caller of getCurrentPlaylist; the worker
     * thread calls it after each successful load or expand.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }


}
