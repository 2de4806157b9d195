/*
 * Robolectric tests that drive three playlist manager services with intents and check the local
 * broadcasts they send, the fields each keeps through an expand, save and load round trip, and the
 * status each stores. A receiver registered before every test records each broadcast as the last
 * segment of its action, followed by the status and playlist id extras when present. send clears
 * that record, starts the service, lets Host.settle run the pending work and returns the record as
 * a string. Each manager's current playlist is set through a static setter, so it is cleared
 * before and after every test to keep one test's playlist out of the next.
 */
package com.telvavia.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * All three managers are driven with extras under this one prefix, so a key such as X +
     * "STATUS" names the same extra for each of them.
     */
    static final String X = "com.telvavia.aslam.PlaylistManager.extra.";
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered, each formatted as in onReceive, for example
     * "PLAYLIST_EXPANDED pl".
     */
    final List<String> got = new ArrayList<>();

    /**
     * Runs both before and after each test, because collapsed() playlists set by one test would
     * otherwise still be current in the next.
     */
    @Before
    @After
    public void reset() {
        Audioplayer_1594183021_5dd23efd1f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1594183471_da39b2bd0f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1594184002_4d2747f303_PlaylistManager.setCurrentPlaylist(null);
    }

    @Before
    public void listen() {
        IntentFilter f = new IntentFilter();
        // IntentFilter matching rejects an intent that carries a category the filter does not
        // list, so adding the default category lets broadcasts that carry it still match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // The second manager exposes getPackagePrefix where the others have getActionPrefix; each
        // action is prefix + "broadcast." + name, giving fifteen actions in all.
        for (String p : new String[] {Audioplayer_1594183021_5dd23efd1f_PlaylistManager.getActionPrefix(),
                Audioplayer_1594183471_da39b2bd0f_PlaylistManager.getPackagePrefix(),
                Audioplayer_1594184002_4d2747f303_PlaylistManager.getActionPrefix()}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                f.addAction(p + "broadcast." + b);
            }
        }
        // With the stub LocalBroadcastManager, delivery is posted to the main looper, so nothing
        // reaches got until that looper runs.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // An action ending "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND and no id
                // is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; with neither extra it is just
                // the name, as in "PLAYLIST_SAVED".
                String s = i.getStringExtra(X + "STATUS"), id = i.getStringExtra(X + "PLAYLIST_ID");
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                        + (s == null ? "" : " " + s) + (id == null ? "" : " " + id));
            }
        }, f);
    }

    /**
     * Clearing first means the result holds only broadcasts caused by this intent, and reading
     * after Host.settle means the service has run and the posted broadcasts have been delivered.
     */
    String send(Intent intent) {
        got.clear();
        ctx.startService(intent);
        Host.settle();
        return got.toString();
    }

    /** Another action of the same manager, with the load intent's extras. */
    static Intent as(Intent load, String action) {
        // String.replace changes every occurrence, so this relies on "LOAD" appearing in the
        // action only as the action name; copying the intent keeps its extras, such as the
        // filename.
        return new Intent(load).setAction(load.getAction().replace("LOAD", action));
    }

    /**
     * The EXPAND intent carries the four sample array resource ids and asks for a save afterwards,
     * which is why an expand is answered by both an expanded and a saved broadcast.
     */
    static Intent expand(Intent load) {
        return as(load, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.sample_playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.sample_playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types);
    }

    /**
     * Every metadata and playback field gets a distinct value, so the round trip shows which ones
     * a manager keeps; for example, currentTrack 2 and position 5 come back only from the first
     * manager.
     */
    static Playlist collapsed() {
        Playlist p = new Playlist("pl", "T");
        p.description = "d"; p.link = "l"; p.author = "a"; p.imageUrl = "i";
        p.language = "la"; p.category = "c"; p.version = "v";
        p.currentTrack = 2; p.shuffle = true; p.position = 5; p.repeat = true;
        return p;
    }

    /**
     * Expands the collapsed playlist from the sample arrays and saves it, then loads that file: the
     * loaded playlist has the sample tracks and the fields the manager carried over.
     */
    void roundTrip(Intent load, Consumer<Playlist> setCurrent, Supplier<Playlist> current, String fields) {
        setCurrent.accept(collapsed());
        // The expanded broadcast carries the playlist id pl, while the saved one carries no id.
        assertEquals("[PLAYLIST_EXPANDED pl, PLAYLIST_SAVED]", send(expand(load)));
        // The playback service was handed the expanded playlist: skipping plays its first track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService player = Host.service(SoundboardService.class);
        player.skip();
        assertEquals(ctx.getResources().getStringArray(R.array.sample_playlist_titles)[0], player.getCurrentTitle());
        // Clearing the in-memory playlist means that whatever current() returns next must come
        // from loading the saved file.
        setCurrent.accept(null);
        assertEquals("[PLAYLIST_LOADED pl]", send(load));
        Playlist q = current.get();
        // String.join writes a null as "null", so a field the manager does not keep reads null;
        // the playback fields read 0 or false when they are not carried over, as in the second
        // manager's expected string.
        assertEquals(fields, String.join(" ", q.id, q.title, q.description, q.link, q.author, q.imageUrl,
                q.language, q.category, q.version) + " " + q.currentTrack + " " + q.shuffle + " " + q.position + " " + q.repeat);
        // The loop reads index i of each sample array, so each array needs at least three entries.
        assertEquals(3, q.tracks.size());
        for (int i = 0; i < 3; i++) {
            AudioItem a = q.tracks.get(i);
            String want = "";
            // The order is title, file, description and track type, matching the AudioItem fields
            // title, path, description and type compared below.
            for (int id : new int[] {R.array.sample_playlist_titles, R.array.sample_playlist_files,
                    R.array.sample_playlist_descriptions, R.array.sample_playlist_track_types}) {
                want += ctx.getResources().getStringArray(id)[i] + "|";
            }
            assertEquals(want, a.title + "|" + a.path + "|" + a.description + "|" + a.type + "|");
        }
    }

    /**
     * Writes a saved playlist named old with id o, no tracks and a timestamp of 1; the STALE case
     * depends on that timestamp being older than the 60000 max age it passes.
     */
    void writeOldFile() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file with this content.
        try (OutputStream out = ctx.openFileOutput("old", 0)) {
            out.write("{\"timestamp\":1,\"playlist\":{\"id\":\"o\",\"tracks\":[]}}".getBytes());
        }
    }

    @Test
    public void firstManagerRoundTripKeepsPlaybackFields() {
        roundTrip(Audioplayer_1594183021_5dd23efd1f_PlaylistManager.createLoadIntent(ctx, "f"),
                Audioplayer_1594183021_5dd23efd1f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594183021_5dd23efd1f_PlaylistManager::getCurrentPlaylist, "pl T null null null null null null null 2 true 5 true");
    }

    @Test
    public void secondManagerRoundTripKeepsLinkFields() {
        roundTrip(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.buildLoadIntent(ctx, "f"),
                Audioplayer_1594183471_da39b2bd0f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594183471_da39b2bd0f_PlaylistManager::getCurrentPlaylist, "pl T d l a i null null null 0 false 0 false");
    }

    @Test
    public void thirdManagerRoundTripKeepsCatalogFields() {
        roundTrip(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(ctx, "f"),
                Audioplayer_1594184002_4d2747f303_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594184002_4d2747f303_PlaylistManager::getCurrentPlaylist, "pl T d null null null la c v 0 false 0 false");
    }

    @Test
    public void loadFailuresAreBroadcastAndStored() throws Exception {
        // No load has run yet, so the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1594183021_5dd23efd1f_PlaylistManager.readStatus(ctx));
        Intent load = Audioplayer_1594183021_5dd23efd1f_PlaylistManager.createLoadIntent(ctx, "none");
        // A missing file is reported as a not-loaded broadcast, and the same status is then read
        // back from storage.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(load));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1594183021_5dd23efd1f_PlaylistManager.readStatus(ctx));
        // An empty filename is treated as a loading error rather than as a file that is not found.
        assertEquals("[ERROR ERROR_LOADING]", send(new Intent(load).putExtra(X + "FILENAME", "")));
        writeOldFile();
        // Uses the second manager, whose broadcasts the receiver also catches; the file exists but
        // is older than the 60000 max age.
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.buildLoadIntent(ctx, "old")
                .putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
    }

    @Test
    public void cancelWhileLoadingDropsThePlaylist() throws Exception {
        writeOldFile();
        // Calling onStartCommand and then onHandleIntent directly on one instance makes the cancel
        // arrive before the load runs.
        Audioplayer_1594184002_4d2747f303_PlaylistManager m = Host.service(Audioplayer_1594184002_4d2747f303_PlaylistManager.class);
        m.onStartCommand(new Intent(Audioplayer_1594184002_4d2747f303_PlaylistManager.ACTION_CANCEL), 0, 1);
        m.onHandleIntent(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(ctx, "old"));
        Host.settle();
        // The file exists, yet the load is cancelled, so an error broadcast is sent and no
        // playlist becomes current.
        assertEquals("[ERROR CANCELLED_LOADING]", got.toString());
        assertNull(Audioplayer_1594184002_4d2747f303_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFilename() {
        // reset left no current playlist, so the expand fails before any save.
        assertEquals("[ERROR ERROR_EXPANDING]", send(expand(Audioplayer_1594183471_da39b2bd0f_PlaylistManager.buildLoadIntent(ctx, "f"))));
        Intent save = as(Audioplayer_1594184002_4d2747f303_PlaylistManager.newLoadIntent(ctx, "g"), "SAVE");
        assertEquals("[ERROR ERROR_SAVING]", send(save));
        Audioplayer_1594184002_4d2747f303_PlaylistManager.setCurrentPlaylist(collapsed());
        // Even with a current playlist, an empty filename fails the save.
        assertEquals("[ERROR ERROR_SAVING]", send(new Intent(save).putExtra(X + "FILENAME", "")));
        assertEquals("[PLAYLIST_SAVED]", send(save));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1594184002_4d2747f303_PlaylistManager.getStatus(ctx));
        // Writes SAVING straight into the manager's preferences under STATUS, showing that
        // isSaving and isLoading read that stored value; commit writes synchronously, so the
        // checks below already see it.
        ctx.getSharedPreferences("com.telvavia.aslam.Audioplayer_1594184002_4d2747f303.PlaylistManager", 0)
                .edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audioplayer_1594184002_4d2747f303_PlaylistManager.isSaving(ctx));
        assertFalse(Audioplayer_1594184002_4d2747f303_PlaylistManager.isLoading(ctx));
    }
}
