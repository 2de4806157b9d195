/*
 * Handles downloads one intent at a time on the IntentService worker thread, while cancels take a
 * shortcut. onStartCommand marks the URI in the shared cancelled set on the main thread; download
 * checks that set between chunks; the queued cancel intent clears the mark when its turn comes.
 * Every broadcast is built by reply, which copies the request's URI, cache file name and target
 * path so receivers can match replies to requests. Data goes from the connection into a .tmp file,
 * and only a complete, uncancelled download is renamed to the target path.
 */
package com.telvavia.aslam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads one URI over HTTP(S) per intent on its worker thread, into the
 * target path plus ".tmp" first and renamed at the end, and announces DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the URI and the cache file
 * name it was given.
 */
public class FileDownloader extends IntentService {
    /**
     * The only action handled apart from downloads; any other action, or none, is treated as a
     * download request.
     */
    static private final String ACTION_CANCEL = "com.telvavia.aslam.FileDownloader.action.CANCEL";

    /**
     * Every broadcast carries Intent.CATEGORY_DEFAULT and is sent through LocalBroadcastManager,
     * so only receivers in this app get it.
     */
    static private final String BROADCAST_DOWNLOADING = "com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADING";
    static private final String BROADCAST_PROGRESS = "com.telvavia.aslam.FileDownloader.broadcast.PROGRESS";
    static private final String BROADCAST_DOWNLOADED = "com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADED";
    static private final String BROADCAST_CANCELLED = "com.telvavia.aslam.FileDownloader.broadcast.CANCELLED";
    static private final String BROADCAST_ERROR = "com.telvavia.aslam.FileDownloader.broadcast.ERROR";

    /**
     * Request extras that reply copies into the replies; the progress, total and error extras
     * appear only in replies.
     */
    static private final String EXTRA_FROM_URI = "com.telvavia.aslam.extra.FROM_URI";
    static private final String EXTRA_TO_PATH = "com.telvavia.aslam.extra.TO_PATH";
    static private final String EXTRA_ACCEPT_HEADER = "com.telvavia.aslam.extra.ACCEPT_HEADER";
    static private final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telvavia.aslam.extra.UNACCEPTABLE_MIME_TYPES";
    static private final String EXTRA_AUTOPLAY = "com.telvavia.aslam.extra.AUTOPLAY";
    static private final String EXTRA_AUTOPLAY_INTENT = "com.telvavia.aslam.extra.AUTOPLAY_INTENT";
    static private final String EXTRA_AUDIO_CACHE_FILENAME = "com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME";
    static private final String EXTRA_PROGRESS_BYTES = "com.telvavia.aslam.extra.PROGRESS_BYTES";
    static private final String EXTRA_TOTAL_BYTES = "com.telvavia.aslam.extra.TOTAL_BYTES";
    static private final String EXTRA_ERROR_MESSAGE = "com.telvavia.aslam.extra.ERROR_MESSAGE";

    /**
     * The URIs whose downloads queued before their cancel request are to stop.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // The name given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Takes the three identifying extras from the request, so every reply of one download carries
     * the same URI, cache file name and path, even when they are null.
     */
    private Intent reply(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return broadcast;
    }

    private void broadcastError(Intent request, String message) {
        broadcaster.sendBroadcast(reply(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * A response whose MIME type is listed as unacceptable, or that is not 200 OK, is an error.
     * The temporary file is removed unless the download completes.
     */
    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File tempFile = new File(toPath + ".tmp");
        // Sent before connecting, so a DOWNLOADING broadcast comes first even when the connection
        // then fails.
        broadcaster.sendBroadcast(reply(BROADCAST_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            // Without this extra, the connection keeps its default Accept header.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A 404 response, for example, gives the message "404 Not Found"; no temporary
                // file exists yet at this point.
                broadcastError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the MIME type before any ';' is compared, trimmed and lower-cased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so only lower-case entries without parameters
            // can match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in every
            // PROGRESS broadcast.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel flag is checked between chunks.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast goes out per chunk read, carrying the running byte
                    // count; a 40000-byte body read in full chunks reports 16384, 32768 and 40000.
                    broadcaster.sendBroadcast(reply(BROADCAST_PROGRESS, intent)
                            .putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // Checked again once the streams are closed, because the loop also ends on a cancel;
            // the partial file is then removed instead of renamed.
            if (cancelled.contains(fromUri)) {
                tempFile.delete();
                broadcaster.sendBroadcast(reply(BROADCAST_CANCELLED, intent));
            } else if (tempFile.renameTo(new File(toPath))) {
                Intent broadcast = reply(BROADCAST_DOWNLOADED, intent);
                // The autoplay flag defaults to false, and the pending intent is added only when
                // the request carried one.
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                broadcaster.sendBroadcast(broadcast);
            } else {
                tempFile.delete();
                broadcastError(intent, "Unable to rename " + tempFile + " to " + toPath);
            }
        } catch (IOException e) {
            // Also covers a malformed URI and any failed read or write; deleting a temporary file
            // that was never created just returns false.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every route, including the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Every download of this URI queued before the cancel has seen it by now.
                cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
            } else {
                download(intent);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the download that
     * is running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI stays marked until the queued cancel intent runs, so a download of it queued
            // after the cancel is handled after that removal and runs normally.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
