/*
 * Exercises the audio cache service against a local HTTP server on a loopback port: downloads into
 * the cache, cached and deleted items, a refused content type, a cancel, saving, loading and
 * merging cache files, and eviction past capacity. Every local broadcast the service sends is
 * collected in got and rendered by log as one string for comparison. Host.settle delivers the
 * service starts the code makes and runs the main looper, while await polls for work done on other
 * threads. Three latches let the server hold a slow response part way so a download can be
 * cancelled while still running.
 */
package com.telvavia.aslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the broadcast actions and extras; log strips B from each action.
     */
    private static final String B = "com.telvavia.aslam.AudioCache.broadcast.";
    private static final String X = "com.telvavia.aslam.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver registered in setUp, in delivery order.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * requested opens once the slow response has sent its first half; release lets it send the
     * third quarter; finish, opened in tearDown, holds back the last quarter for up to ten
     * seconds, so a slow download does not complete during a test.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch finish = new CountDownLatch(1);
    private final byte[] audio = new byte[40000];
    /**
     * Accept header of the latest request, written on the server's thread and checked by
     * downloadsIntoTheCache.
     */
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Serves audio, except a page for paths with "page"; "slow" paths wait for release after
        // the first half, and for the test's end before the last quarter.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // The Content-Type depends only on the path, so /page.mp3 is sent as text/html
            // although its name ends in .mp3; the declared length is always the full 40000 bytes.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 20000);
                // A slow path flushes its first 20000 bytes so the client can start reading,
                // signals requested and waits; then 10000 more follow after release and the last
                // 10000 after finish.
                if (path.contains("slow")) {
                    out.flush();
                    requested.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(audio, 20000, 10000);
                    out.flush();
                    finish.await(10, TimeUnit.SECONDS);
                    out.write(audio, 30000, 10000);
                } else {
                    out.write(audio, 20000, 20000);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        // One nonzero byte, so comparing the downloaded bytes also tells them apart from a file of
        // zeros of the same length.
        audio[7] = 42;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(B + action);
        }
        // Intent filter matching needs every category of an intent to be in the filter, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Creates the instance Host also hands delivered starts to, so direct calls on service and
        // started intents reach the same object.
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opening both latches lets any slow response still held run to its end before the server
        // stops.
        release.countDown();
        finish.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The broadcasts so far: a status change as its status in lower case, others as their action.
     */
    private String log() {
        StringBuilder log = new StringBuilder();
        for (Intent intent : got) {
            String action = intent.getAction().substring(B.length());
            // A status change shows as its lower-case status and any other broadcast as its
            // upper-case action, e.g. queued downloading DOWNLOADING downloaded DOWNLOADED.
            log.append(log.length() > 0 ? " " : "").append(action.equals("STATUS_CHANGE")
                    ? intent.getStringExtra(X + "STATUS").toLowerCase() : action);
        }
        return log.toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds with 10 ms sleeps, about five seconds, idling the main looper each
        // round so broadcasts posted from worker threads reach the receiver; the final assert
        // fails the test if done never turns true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void cached(String key) throws IOException {
        // Fakes a finished download: the status, the pin and the bytes at the item's path, with no
        // request to the server.
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        service.setItemPinned(key, true);
        Files.write(new File(service.getItemPath(key)).toPath(), audio);
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class)
                .setAction("com.telvavia.aslam.AudioCache.action." + action).putExtra(X + extra, value));
        // Goes through startService rather than onStartCommand, so Host.settle delivers the intent
        // and whatever it starts in turn.
        Host.settle();
    }

    @Test
    public void downloadsIntoTheCache() throws IOException {
        String url = url("/a.mp3");
        // Called directly so the foreground notification can be checked before Host.settle has run
        // the download.
        service.onStartCommand(new Intent("com.telvavia.aslam.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.settle();

        // Three status changes and two action broadcasts, so the DOWNLOADED broadcast is the
        // fifth, got.get(4), and carries the final path.
        assertEquals("queued downloading DOWNLOADING downloaded DOWNLOADED", log());
        String path = service.getItemPath(url);
        assertTrue(path.endsWith(".mp3"));
        assertEquals(path, got.get(4).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(service.getItemTempPath(url)).exists());
        // The request asked the server for audio of any subtype.
        assertEquals("audio/*", accept);
        assertTrue(service.getCacheItem(url).pinned && service.isItemCached(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cachedItemIsServedAndDeletedAndNoNetworkRefusesDownloads() throws Exception {
        String key = url("/b.mp3");
        cached(key);
        // An item already cached is answered at once: the call succeeds yet starts no service and
        // shows no notification.
        assertTrue(service.enqueueDownload(key, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        Host.settle();
        assertTrue(service.isItemCached(key));

        start("DELETE", "FROM_URI", key);
        // Waits for the four broadcasts in the next assert; after the DELETE start the item has no
        // file, is unpinned and is READY.
        await(() -> got.size() == 4);
        assertEquals("downloaded ready ALREADY_IN_CACHE DELETED", log());
        assertFalse(new File(service.getItemPath(key)).exists());
        assertFalse(service.getCacheItem(key).pinned);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);

        // With no connectivity reported, downloadFile refuses and shows no notification; the
        // second broadcast, without the extra, must bring NetworkChecker back to available.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.settle();
        assertFalse(service.downloadFile(key));
        assertNull(shadowOf(service).getLastForegroundNotification());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        assertTrue(NetworkChecker.isAvailable());
    }

    @Test
    public void refusedTypeFailsAndCancelStopsARunningDownload() throws Exception {
        String page = url("/page.mp3");
        // downloadFile only accepts the request; the refusal of the text/html body shows after
        // Host.settle runs the download.
        assertTrue(service.downloadFile(page));
        Host.settle();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertTrue(log().endsWith("error ERROR"));
        Intent error = got.get(got.size() - 1);
        assertEquals("Unacceptable content type text/html; charset=utf-8", error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(page, error.getStringExtra(X + "FILE"));
        assertFalse(new File(service.getItemPath(page)).exists());

        String slow = url("/slow.mp3");
        // Here the downloader is driven by hand instead of through Host.settle, so the test thread
        // stays free to cancel while the server holds the response half sent.
        service.downloadFile(slow);
        FileDownloader downloader = Host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // The cancel starts the downloader again; that start is delivered as start id 2 to the
        // same running instance.
        service.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the third quarter so the downloader's pending read returns; the
        // last quarter stays held by finish, so CANCELLED can only come from the cancel.
        release.countDown();
        await(() -> service.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        // Neither the final file nor the partial temp file is left behind.
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(new File(service.getItemTempPath(slow)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cacheFilesAreSavedLoadedAndMerged() throws Exception {
        String one = url("/1.mp3");
        String two = url("/2.mp3");
        // Each switch is followed by Host.settle so the work it starts has finished before items
        // are written.
        service.switchToCache("c1");
        Host.settle();
        cached(one);
        // c1 is saved holding only one; two is cached only after the switch to c2.
        start("SAVE_CACHE", "FILENAME", "c1");
        service.switchToCache("c2");
        Host.settle();
        cached(two);
        // Forgets c1 as a new process would, so the switch back reads its file.
        AudioCacheService.registerCacheMap("c1", null);
        service.switchToCache("c1");
        Host.settle();
        assertTrue(service.isItemCached(one));
        // two was cached only under c2, so c1's file does not know it.
        assertFalse(service.isItemReady(two));

        // Merges c2's items into the current cache c1; the deletion of c2's file may finish after
        // settle returns, hence the await below.
        service.mergeAndDeleteCache("c2");
        Host.settle();
        assertTrue(service.isItemCached(two) && service.isItemCached(one));
        // The regex drops each lower-case status word with its trailing space, leaving the
        // upper-case action broadcasts in order.
        assertEquals("ERROR SAVED SAVED ERROR SAVED LOADED LOADED", log().replaceAll("[a-z]+ ", ""));
        await(() -> !app.getFileStreamPath("c2").exists());
        assertNull(AudioCacheService.getCacheMap("c2"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("/u.mp3");
        // Started when the download completes; the new-task flag lets it start an activity from an
        // application context.
        PendingIntent play = PendingIntent.getActivity(app, 0,
                new Intent("play").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        service.switchToCache("u1");
        assertTrue(service.enqueueDownload(url, false, true, play));
        // The switch comes before Host.settle, so the download queued while u1 was current
        // completes while u2 is current.
        service.switchToCache("u2");
        Host.settle();
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(log().contains("DOWNLOADED"));
        // The finished item is recorded under u1, not under the current u2.
        assertFalse(service.isItemReady(url));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Drops u1's in-memory map so the switch reads the cache file written for u1.
        AudioCacheService.registerCacheMap("u1", null);
        service.switchToCache("u1");
        Host.settle();
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedUnpinnedFileIsDeleted() throws Exception {
        String pinned = url("/p.mp3");
        String used = url("/a.mp3");
        String unused = url("/b.mp3");
        cached(pinned);
        cached(used);
        cached(unused);
        service.setItemPinned(used, false);
        service.setItemPinned(unused, false);
        // Reading used marks it as recently used, leaving unused the least recently used unpinned
        // item.
        service.getCacheItem(used);
        // Adds defaultCacheSize - 2 queued items, k3 up to the size, so with the three cached
        // items there is one more than the capacity: with a size of 10, k3 to k10 make 8 and 11 in
        // all.
        for (int i = 3; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.QUEUED);
        }
        // Eviction may finish after the loop returns, so the test waits for the DELETED broadcast,
        // whose FROM_URI names the evicted key.
        await(() -> log().endsWith("DELETED"));
        assertEquals(unused, got.get(got.size() - 1).getStringExtra(X + "FROM_URI"));
        assertFalse(new File(service.getItemPath(unused)).exists() || service.isItemReady(unused));
        assertTrue(new File(service.getItemPath(used)).exists() && new File(service.getItemPath(pinned)).exists());
    }
}
