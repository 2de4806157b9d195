/*
 * Reads the artist, album, year and genre tags of one track on a new thread and hands the outcome
 * to its listener through a main-looper handler. start spawns the thread that runs read, which
 * turns the path into a Uri, fills a TrackInfo and posts either a result or an error through
 * answer. cancel only sets a flag that answer checks on the main thread, so a cancel made before
 * the posted answer runs turns it into error -2.
 */
package com.telvavia.aslam;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of one track off the main thread and answers its listener on the main thread.
 */
public class TrackLookup {
    /**
     * Given the result, or an error: -1 the track can't be read, -2 the lookup was cancelled, -3 no
     * such file.
     */
    public interface ErrorListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final String path;
    private final ErrorListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a write made by cancel on any thread is seen by the posted answer.
     */
    private volatile boolean cancelled;

    TrackLookup(Context context, String path, ErrorListener listener) {
        // Only the application context is kept, so the lookup's thread holds no activity.
        this.context = context.getApplicationContext();
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this::read).start();
    }

    /**
     * The listener then gets error -2 instead of the answer.
     */
    void cancel() {
        cancelled = true;
    }

    private void read() {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            File file = new File(path);
            if (!file.exists()) {
                answer(() -> listener.onError("No such file: " + path, -3));
                return;
            }
            uri = Uri.fromFile(file);
        }
        // Any IOException or RuntimeException from opening or reading the source, or from closing
        // the retriever, becomes error -1 with the exception's message.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Each missing tag is an empty string, so the concatenation is empty only when all
            // four are missing; such a track yields a TrackResult with null info rather than an
            // error.
            boolean found = !(info.artist + info.album + info.year + info.genre).isEmpty();
            answer(() -> listener.onResult(new TrackResult(found ? info : null)));
        } catch (IOException | RuntimeException e) {
            answer(() -> listener.onError(e.getMessage(), -1));
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing key; an empty string keeps the concatenation
        // above from reading a null as the text null.
        return value != null ? value : "";
    }

    private void answer(Runnable answer) {
        handler.post(() -> {
            // Checked when the posted answer runs, not when it was posted, so a cancel counts up
            // to the moment of delivery and changes nothing afterwards.
            if (cancelled) {
                listener.onError("Cancelled", -2);
            } else {
                answer.run();
            }
        });
    }
}
