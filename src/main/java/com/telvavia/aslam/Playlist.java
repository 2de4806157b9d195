/*
 * Holds a playlist in memory and moves it between that form, a JSON file, and the track arrays a
 * manager expands. PlaylistLoader reads or writes one app-private file, wrapping the playlist
 * under a "playlist" key beside a "timestamp", and reports each step through a public state that a
 * CANCELLED value freezes. PlaylistExpander collects tracks from parallel arrays, then copies its
 * public metadata fields into a new Playlist in build; a cancel stops the adding and makes build
 * return null. Both helpers keep volatile flags, so other threads can poll them while the work
 * runs.
 */
package com.telvavia.aslam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, its playback settings and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String language;
    public String category;
    public String version;
    /**
     * These four playback fields are saved with the playlist; a file that lacks any of them loads
     * 0 or false for that field.
     */
    public int currentTrack;
    public boolean shuffle;
    public long position;
    public boolean repeat;
    /**
     * The list is final, so fromJson and build fill it with add and addAll instead of replacing
     * it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, an app-private JSON file that also holds the time it
     * was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: outside code can set CANCELLED, which advance then keeps, and other
         * threads read the current step through isPending, isRunning, isCancelled and hasFailed.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for saving, or by a successful load; a loader made without a
         * playlist holds null until it loads one.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't be
         * read or parsed. A cancel before or during the load leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // Expected file shape: {"timestamp": 1234, "playlist": {"id": ..., ..., "tracks":
            // [{"title", "path", "description", "type"}]}}.
            advance(LoaderState.LOADING);
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Reads the whole file into memory in 8 KB steps before parsing; read returns -1
                // at the end of the file.
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp or playlist object throws JSONException, which is reported
                // below as an unreadable file.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (FileNotFoundException e) {
                advance(LoaderState.FAILED);
                throw e;
            } catch (IOException | JSONException e) {
                advance(LoaderState.FAILED);
                throw new IOException("Unable to read playlist " + filename, e);
            }
            // Reached only when no exception was thrown; a CANCELLED state is kept.
            advance(LoaderState.DONE);
        }

        public void save(Context context, String filename) throws IOException {
            advance(LoaderState.SAVING);
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The saved time is the current clock, not the timestamp field, which save leaves
                // unchanged.
                json.put("timestamp", System.currentTimeMillis());
                // toJson reads the playlist's fields, so save needs a loader that was built with a
                // playlist or has already loaded one.
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                advance(LoaderState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            }
            advance(LoaderState.DONE);
        }

        /**
         * Returns the playlist given to the constructor or read by the last successful load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // True only while a load or save is under way; a cancelled loader reports false even
            // in the middle of its work.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A loader cancelled before or during its work stays cancelled.
         */
        private void advance(LoaderState next) {
            // A loader set to CANCELLED during load stays CANCELLED through the later DONE or
            // FAILED step, while load still throws on failure.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops any key whose value is null, so null fields are left out of the file;
            // the null fallbacks in fromJson bring them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("currentTrack", playlist.currentTrack);
            json.put("shuffle", playlist.shuffle);
            json.put("position", playlist.position);
            json.put("repeat", playlist.repeat);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("path", item.path);
                track.put("description", item.description);
                track.put("type", item.type);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback maps a missing key back to null instead of an empty
            // string.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.language = json.optString("language", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            playlist.currentTrack = json.optInt("currentTrack");
            playlist.shuffle = json.optBoolean("shuffle");
            playlist.position = json.optLong("position");
            playlist.repeat = json.optBoolean("repeat");
            // Unlike the other keys, tracks is required: a playlist object without it throws
            // JSONException.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds an expanded playlist from a collapsed one's id and title and the given tracks; the
     * managers copy the metadata and playback fields they keep.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the built playlist, so set these before calling build.
         */
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String language;
        public String category;
        public String version;
        public int currentTrack;
        public boolean shuffle;
        public long position;
        public boolean repeat;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread ends the loop in addTracks and is seen by
         * build.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file; a missing title, description or type is left null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is set even when files is empty, and it stays set until build; cancel alone
            // does not clear it.
            running = true;
            // Stops before the next track once cancelled, and tracks already added stay in the
            // list; calling this again appends to the same list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // Marks the expander done even when it was cancelled, so isPending stays false
            // afterwards.
            running = false;
            built = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.category = category;
            playlist.version = version;
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.position = position;
            playlist.repeat = repeat;
            // The collected tracks are copied into the playlist's own list.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            // True only before the first addTracks, build or cancel.
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String at(String[] values, int index) {
            // A null or shorter array yields null for the missing places: with three files and two
            // titles, the third track's title is null.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
