/*
 * Keeps one active AudioCacheMap of downloaded audio items, keyed by source URI, and drives
 * separate loader, saver, downloader and updater services that report back through local
 * broadcasts. Commands arrive as onStartCommand actions or as calls through the binder. Results
 * reach four inner receivers, which update item status, the pendingDownloads set and
 * foregroundCount, then re-announce them under AudioCache broadcast actions. Maps are also kept in
 * a static table by cache file name, so another file's map can be looked up and merged or reused.
 * The currentFileName, loadingFileName, savingFileName and queuedFileName fields stop duplicate
 * loads and saves and filter replies that belong to other files.
 */
package com.telvavia.aslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the cache through the AudioCacheApi methods, and started clients reach it
 * through intent actions. Both paths act on the same cache field, so they see the same state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags. markNotFound
     * writes these flags and mergeAndDeleteCache reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Static, so registered maps survive a destroyed service instance, and onDestroy does not
     * clear it. The table stays null until the first registerCacheMap call, and it is a
     * ConcurrentHashMap because the loader and saver replies and the bound calls all touch it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service started or saw start. The set is created on first use and
     * set back to null whenever it becomes empty, so null means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it, and each finished, cancelled or failed pending download lowers it. The receivers clamp
     * it at zero and leave the foreground only when it reaches zero.
     */
    private int foregroundCount;
    /**
     * Time of the last SAVED reply for the file being saved. hasUnsavedChanges compares it with
     * lastUpdateTime.
     */
    private long lastSavedTime;
    /**
     * Stamped on every item status change and after each load or merge. Any stamp later than
     * lastSavedTime marks the cache as needing a save.
     */
    private long lastUpdateTime;
    /**
     * File name of the save in flight, or empty when none is running. onCreate sets it to empty,
     * and saveCache uses it to refuse a second save of the same file while the first is still
     * running.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty when idle. loadCache uses it to skip duplicate
     * requests, and the loader receiver uses it to ignore replies for loads it no longer waits on.
     */
    private String loadingFileName;
    /**
     * File name whose map is the active cache. An empty value means no file has been chosen, and
     * switchToCache then merges instead of saving first.
     */
    private String currentFileName = "";
    /**
     * File name to load once the running save ends. Every saver reply (saved, cancelled or error)
     * starts this load and clears the field, and loadCache also clears it when it starts that same
     * file directly.
     */
    private String queuedFileName = "";
    /**
     * Optional outside listener. statusChangeListener calls it after the local broadcast has been
     * sent.
     */
    private StatusListener statusListener;

    /**
     * Returns 1024. This is the size argument given to every AudioCacheMap this class builds, both
     * in the field initializer and when switching or recreating the cache.
     */
    static int defaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Attached to whichever map is active. Each status change stamps lastUpdateTime first, so a
     * later saveIfChanged will write the map, then sends STATUS_CHANGE, then forwards the change
     * to statusListener if one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(status, key);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns a map's delete outcome into broadcasts. Success sends DELETED with the key and path,
     * and failure sends ERROR with a localized message that names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is created, before onCreate runs. switchCache and the merge path
     * replace it, and onDestroy sets it to null, which is why every accessor below checks it for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, because
     * it is a set.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sends the status as its enum name string, together with the item key. Like every broadcast
     * helper here, it uses localBroadcastManager, which is assigned in onCreate, so it must not
     * run before onCreate.
     */
    private void broadcastStatusChange(final CacheItem.Status status, final String key) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.STATUS", status.name());
        broadcast.putExtra("com.telvavia.aslam.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled loads and for cancelled saves. Listeners tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Announces a finished download as its source URI and target path. It is sent both for
     * downloads into the active map and for downloads the updater recorded into another cache
     * file.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FROM_URI", key);
        broadcast.putExtra("com.telvavia.aslam.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, so listeners can read both the
     * same way.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FROM_URI", key);
        broadcast.putExtra("com.telvavia.aslam.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a normal load of the current file, after a load of a file that is no longer
     * current, and after a successful merge-and-delete.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error carrying a readable message and the item key it concerns.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.telvavia.aslam.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action, but with an empty FILE extra and no message. It is used when a load, save
     * or download fails without a usable detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FROM_URI", from_uri);
        broadcast.putExtra("com.telvavia.aslam.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a status change at 1000 and a save reply at 900 gives true. A save reply at 1200
     * gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    // Remembers that a cache file could not be found so it is not merged again
    private static void markNotFound(final Context context, final String fileName) {
        // A null or empty file name is ignored. The key "notfound_" plus the file name is the same
        // key mergeAndDeleteCache checks.
        if(fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes in the background but updates the in-memory preferences at
                    // once, so a following read in this process already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName. If no file is current, saveCache ignores the request because
     * the name is empty.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Passing a null map removes the entry, since ConcurrentHashMap cannot store null values. A
     * null or empty file name does nothing.
     */
    public static void registerCacheMap(final String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * There are two paths. If no map is registered under the name, a fresh map replaces the active
     * one, is registered, and the loader is started, so its items arrive later through the loader
     * receiver. If a map is registered, it is rewired to this service's listeners and becomes
     * active. When load is true and it differs from the outgoing map, the outgoing map is passed
     * to its mergeFrom first. currentFileName is set last, so later loader replies are compared
     * against the new name.
     */
    private void switchCache(final String filename, boolean load) {
        AudioCacheMap loaded = getCacheMap(filename);
        if(loaded == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusChangeListener;
            registerCacheMap(filename, cache);
            loadCache(filename);
        } else {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = statusChangeListener;
            if(load && cache != null && loaded != cache) {
                loaded.mergeFrom(cache);
            }
            cache = loaded;
        }
        currentFileName = filename;
    }

    /**
     * A second request for a file that is already loading starts nothing, so only one loader runs
     * per name. The reply is handled by AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCache(final  String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A direct load of the queued file makes the queued entry redundant, so it is dropped
            // here and not loaded again after the next save.
            if(filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is registered under that name first and
     * can be found through getCacheMap. A save for a different name may start while another runs.
     * savingFileName then names only the latest save, and replies for the earlier one are ignored.
     */
    private void saveCache(final String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                intent.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
                savingFileName = filename;
                // ContextCompat.startForegroundService uses startForegroundService on Android O
                // and later and plain startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Safe to call with a null key or before any download has been recorded.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Always saves the active map, whatever file name is passed in.
     */
    private void saveCacheFile(String filename) {
        saveCache(filename, cache);
    }

    /**
     * Built once and reused, so progress updates only change the text and progress bar of the same
     * builder. The channel id matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises foregroundCount, even though startForeground with the same id only
     * replaces the one notification. The receivers must lower the count once per started download
     * before the service leaves the foreground.
     */
    private void showForegroundNotification(final Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: "a/b/c.mp3" gives "c.mp3". A backslash is used only when the path has no slash, so
     * "x\\y.mp3" gives "y.mp3". A path with no separator comes back whole, a path ending in a
     * separator gives "", and null gives "".
     */
    static String getFileNameFromPath(final String path) {
        if(path == null) {
            return "";
        }

        int separatorIndex = path.lastIndexOf('/');
        if(separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }

        return separatorIndex >= 0 ? path.substring(separatorIndex + 1) : path;
    }

    /**
     * Assigned in onCreate. All broadcast helpers and receiver registrations depend on it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, because the receiver registrations below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Points every AudioCacheMap at the app-private directory named "audio_cache". getDir
        // creates this directory if it is missing.
        AudioCacheMap.setDirectory(getDir("audio_cache", MODE_PRIVATE).getPath());

        // On Android O and later, a notification needs an existing channel before startForeground
        // can use it. This one is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Normally keeps the map from the field initializer, and only replaces a null map or the
        // EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Without this listener, status changes would not stamp lastUpdateTime and would not be
        // broadcast.
        cache.statusListener = statusChangeListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telvavia.aslam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telvavia.aslam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telvavia.aslam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvavia.aslam.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts at empty rather than null, so the comparisons in saveCache and the saver
            // receiver work from the first request.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvavia.aslam.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Same reset for the load guard.
            loadingFileName = "";
        }

        // Listens for AudioCacheUpdater replies about downloads recorded into cache files other
        // than the active one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvavia.aslam.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telvavia.aslam.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read directly from the intent. Each recognized action is handled once, and
        // unknown actions fall through to the return.
        final String action = intent.getAction();

        // Needs no work here: starting the service already ran onCreate if the service was not
        // running.
        if(action.equals("com.telvavia.aslam.AudioCache.action.START")) {

        } else if(action.equals("com.telvavia.aslam.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
            // An empty file name falls back to the current file. If both are empty, saveCache
            // ignores the request.
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, which saves every time. When it is true, the save
            // is skipped while hasUnsavedChanges is false.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telvavia.aslam.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if(action.equals("com.telvavia.aslam.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
            // Same fallback to the current file as SAVE_CACHE. loadCache also ignores an empty
            // name or a load already in flight.
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);

        } else if(action.equals("com.telvavia.aslam.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.telvavia.aslam.AudioCache.action.DOWNLOAD")) {
            final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.telvavia.aslam.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.telvavia.aslam.extra.AUTOPLAY", false);
            // Only enqueueDownload reads these extras. The autoplay PendingIntent is passed along
            // to the downloader unchanged.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvavia.aslam.extra.AUTOPLAY_INTENT");
            enqueueDownload(from_uri, overwrite, autoplay, autoplayIntent);

        } else if(action.equals("com.telvavia.aslam.AudioCache.action.DELETE")) {
            final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
            // The boolean result of deleteCachedFile is dropped. Callers of this action learn the
            // outcome only from DELETED or ERROR broadcasts.
            deleteCachedFile(from_uri);

        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper reply reaches this instance while it
        // tears down. The load and save guards are cleared with them.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so this instance never hears the reply to this last
        // save. It must run before cache is set to null, because saveCache needs the map.
        saveIfChanged();

        // The map can stay in the static cacheMaps table after the service is gone. Detaching both
        // listeners stops it from calling back into the destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Merges another cache file into the active one through the loader, with MERGE_AND_DELETE set.
     * A file already flagged "notfound_" or equal to the current file is skipped. The loader
     * receiver merges the result and deletes the file on the LOADED reply.
     */
    public final void mergeAndDeleteCache(String filename) {
        if(filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                if (prefs.getBoolean("notfound_" + filename, false)) {
                    filename = "";
                }
            }
            if(filename.length() > 0 && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
                intent.putExtra("com.telvavia.aslam.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The same name does nothing. If a file is already current, its map is registered and saved
     * under the old name, then the switch runs without merging. If no file is current yet, the
     * switch merges, so items gathered before any file was chosen go into the named cache. If
     * cache is null, the switch runs without merging.
     */
    public final void switchToCache(final String filename) {
        if(filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        registerCacheMap(currentFileName, cache);
                        saveCacheFile(currentFileName);
                        switchCache(filename, false);
                    } else {
                        switchCache(filename, true);
                    }
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Uses the map's contains, while isItemCached uses isCached. Both return false when there is
     * no cache.
     */
    public final boolean isItemReady(final String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isItemCached(final String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * Returns "" rather than null when there is no cache, and the same holds for getItemTempPath.
     */
    public final String getItemPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemTempPath(final String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * A key that is already pending returns true at once, with no second notification and no
     * second count. The foreground notification is shown only for a download that is started. The
     * method returns false when there is no network, no cache, or an empty URI.
     */
    public final boolean enqueueDownload(final String from_uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        // The pending check comes before the cache and URI checks, so a null URI falls through it
        // and later returns false.
        if(isPendingDownload(from_uri)) {
            return true;
        }

        if(cache != null && from_uri != null && from_uri.length() > 0) {
            // Returns early only if the index says the item is cached and the file is still on
            // disk. If the file is missing, the item is downloaded again. overwrite skips this
            // check entirely.
            if (!overwrite && cache.isCached(from_uri)) {
                final String path = cache.getPath(from_uri);
                if (new File(path).exists()) {
                    cache.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, path);
                    return true;
                }
            }
            // Without a network the method returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable()) {
                // The foreground notification comes first and raises foregroundCount. Only the
                // receivers lower it again.
                Notification foregroundNotification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(foregroundNotification);
                cache.setStatus(from_uri, CacheItem.Status.QUEUED);
                final File dir = new File(cache.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into it. The
                // result of mkdirs is not checked.
                dir.mkdirs();
                final String tempPath = cache.createTempPath(from_uri);

                cache.setTempPath(from_uri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telvavia.aslam.extra.FROM_URI", from_uri);
                // TO_PATH is the final cache path. The temp path is only recorded in the map.
                intent.putExtra("com.telvavia.aslam.extra.TO_PATH", cache.getPath(from_uri));
                intent.putExtra("com.telvavia.aslam.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telvavia.aslam.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is active now. FileDownloaderReceiver
                // compares this tag with currentFileName and hands downloads for other files to
                // AudioCacheUpdater.
                intent.putExtra("com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.telvavia.aslam.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.telvavia.aslam.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("com.telvavia.aslam.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable for the downloader.
                intent.putStringArrayListExtra("com.telvavia.aslam.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // Recorded after the downloader has been started. From here on, a repeat request
                // for this URI returns true at the top.
                addPendingDownload(from_uri);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String from_uri) {
        // A plain download: no overwrite, no autoplay, no PendingIntent.
        return enqueueDownload(from_uri, false, false, null);
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The status becomes
     * CANCELLED later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String from_uri) {
        if(cache != null && from_uri != null && from_uri.length() > 0) {
            final CacheItem.Status status = cache.getStatus(from_uri);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.telvavia.aslam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telvavia.aslam.extra.FROM_URI", from_uri);
                intent.putExtra("com.telvavia.aslam.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the network and cached checks pass, before the file is actually deleted.
     * The outcome arrives later as DELETED or ERROR. If the file is already missing, the item is
     * unpinned and set to READY without any broadcast. With no network, or an item that is not
     * cached, it returns false.
     */
    public final boolean deleteCachedFile(final String from_uri) {
        if(cache != null && from_uri != null && from_uri.length() > 0) {
            if (NetworkChecker.isAvailable() && cache.isCached(from_uri)) {
                final String path = cache.getPath(from_uri);
                if(path != null && path.length() > 0) {
                    final File fp = new File(path);
                    if (fp.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The callback uses the cache field at the time it runs, not
                                    // the map that was active when the delete started.
                                    cache.setPinned(from_uri, false);
                                    cache.setStatus(from_uri, CacheItem.Status.READY);
                                    broadcastDeleted(from_uri, path);
                                } else {
                                    broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cache.setPinned(from_uri, false);
                        cache.setStatus(from_uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The setters from here on do nothing when there is no cache. Each forwards directly to the
     * active map.
     */
    public final void setItemProgress(String from_uri, int percent) {
        if(cache != null) {
            cache.setProgress(from_uri, percent);
        }
    }

    public final void setItemProgressStatus(final String from_uri, final int percent, final CacheItem.Status status) {
        if(cache != null) {
            cache.setProgress(from_uri, percent, status);
        }
    }

    public final void setItemStatus(final String from_uri, final CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(from_uri, status);
        }
    }

    public final void setItemPinned(final String key, final boolean pinned) {
        if(cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final CacheItem getCacheItem(final String key) {
        if(cache != null) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() rather than null when there is no cache.
        return CacheItem.empty();
    }

    /**
     * Handles loader replies in three ways: merge-and-delete of another file, a normal load of the
     * current file, and a load of a file that is no longer current. CANCELLED, FILE_NOT_FOUND and
     * ERROR only clear the load guard and rebroadcast. Merge requests fail silently.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.telvavia.aslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Set by mergeAndDeleteCache. In this mode the loaded file is merged into the
                    // active cache rather than replacing it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.telvavia.aslam.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {

                        boolean deleted = false;

                        // Merge the loaded cache into the current one, then delete its file
                        if(filename.length() > 0 && !filename.equals(currentFileName)) {
                            // If no map is registered under the loaded name, nothing is merged or
                            // deleted, and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusChangeListener;
                                // The current map is passed to mergeFrom on the loaded map, which
                                // then becomes active. It is re-registered under currentFileName,
                                // so it replaces the old map under the current name.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                registerCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's files
                                // directory. The delete result is not acted on.
                                File fp = getFileStreamPath(filename);
                                final String path = fp.getAbsolutePath();
                                if (fp.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });

                                    deleter.execute(path);
                                }
                                // Flags the name so later mergeAndDeleteCache calls skip it, even
                                // if the file delete above fails.
                                markNotFound(AudioCacheService.this, filename);

                                // Removes the merged file's map from the static table, since it
                                // now lives on only under the current name.
                                if(filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }

                        if(deleted) {
                            // Stamps a change so the next saveIfChanged writes the merged map
                            // under the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // The loaded map is registered under this name, so switchCache rewires its
                        // listeners, merges the outgoing map into it, and makes it active.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.telvavia.aslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                // Cancellations for any other file name are ignored, because no load for it is
                // awaited.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.telvavia.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                // A missing file in merge mode is flagged, so mergeAndDeleteCache will not ask for
                // it again. No error is broadcast in that case.
                if(intent.getBooleanExtra("com.telvavia.aslam.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.telvavia.aslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                // Errors during merge-and-delete are not broadcast. Only an error for the awaited
                // load reports a failure.
                if(!intent.getBooleanExtra("com.telvavia.aslam.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Acts only on replies for the save named in savingFileName. All three outcomes clear that
     * guard, then start any queued load, so a queued load always waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telvavia.aslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped when the reply arrives. Any status change stamped earlier counts as
                    // saved, including changes made while the saver was running.
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.telvavia.aslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.telvavia.aslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telvavia.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Downloader replies are accepted when they are tagged with the current cache file, or when
     * the active map already holds the URI. Each reply updates the item status and broadcasts it.
     * Finished, cancelled and failed pending downloads lower foregroundCount and, at zero, save
     * the cache and leave the foreground.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME");
            // False when the reply has no cache file tag or names another file. Such replies are
            // still handled if the active map contains the URI.
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            if ("com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(isCurrentFile || cache.contains(from_uri)) {
                        final String to_path = intent.getStringExtra("com.telvavia.aslam.extra.TO_PATH");

                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);

                        // Records the URI as pending even if another instance started it, so the
                        // finishing branches treat it as pending and lower foregroundCount.
                        addPendingDownload(from_uri);
                        broadcastDownloading(from_uri, to_path);
                    }
                }
            }

            if ("com.telvavia.aslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if(isCurrentFile || cache.contains(from_uri)) {
                        final String to_path = intent.getStringExtra("com.telvavia.aslam.extra.TO_PATH");

                        // Downloaded items are pinned.
                        cache.setPinned(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.telvavia.aslam.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvavia.aslam.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored. The download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before the URI is removed below, because after the removal
                        // isPendingDownload would return false.
                        boolean isPending = isCurrentFile || isPendingDownload(from_uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);

                        // Example: two started downloads give a count of 2. The first DOWNLOADED
                        // leaves 1 and keeps the notification. The second reaches 0, saves if
                        // changed, and stopForeground(true) removes the notification.
                        if (isPending) {
                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file; let the updater record it there
                    if(!isCurrentFile) {
                        final String to_path = intent.getStringExtra("com.telvavia.aslam.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (from_uri != null && !from_uri.isEmpty()) {
                                if (to_path != null && !to_path.isEmpty()) {
                                    // All of the downloader's extras are copied, including
                                    // autoplay and its PendingIntent. Then the target cache file,
                                    // KEY and PATH are set, which are the names
                                    // AudioCacheUpdaterReceiver reads back.
                                    final Intent cacheUpdaterIntent = new Intent("com.telvavia.aslam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        cacheUpdaterIntent.putExtras(intent.getExtras());
                                    }
                                    cacheUpdaterIntent.putExtra("com.telvavia.aslam.extra.AUDIO_CACHE_FILENAME", filename);
                                    cacheUpdaterIntent.putExtra("com.telvavia.aslam.extra.KEY", from_uri);
                                    cacheUpdaterIntent.putExtra("com.telvavia.aslam.extra.PATH", to_path);

                                    // Started as a foreground service through ContextCompat, like
                                    // the saver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                                }
                            }
                        }
                    }
                }

            } else if ("com.telvavia.aslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if(isCurrentFile || cache.contains(from_uri)) {
                        // Both values default to 0 when the extra is missing. They are cast to int
                        // for the notification progress bar.
                        final long progress = intent.getLongExtra("com.telvavia.aslam.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.telvavia.aslam.extra.TOTAL_BYTES", 0);

                        final String path = intent.getStringExtra("com.telvavia.aslam.extra.TO_PATH");
                        final String displayName = getFileNameFromPath(path);

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reuses the foreground notification id, so the notification shown by
                        // startForeground is updated in place, showing only the file name.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.telvavia.aslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if(isCurrentFile || cache.contains(from_uri)) {
                        // Unlike DOWNLOADED, the count is lowered only inside this
                        // contains-or-current branch. The download is not handed to the updater.
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);

                        if (isCurrentFile || isPendingDownload(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.telvavia.aslam.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if(isCurrentFile || cache.contains(from_uri)) {
                        // A non-empty message is broadcast together with the URI. Otherwise
                        // broadcastError sends an error with an empty FILE extra.
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.telvavia.aslam.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.telvavia.aslam.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.telvavia.aslam.extra.FILE", from_uri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPendingDownload(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a transfer has started for a URI the active map
     * accepts.
     */
    private void broadcastDownloading(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvavia.aslam.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvavia.aslam.extra.FROM_URI", key);
        broadcast.putExtra("com.telvavia.aslam.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns "" when there is no cache.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. It mirrors
     * the DOWNLOADED bookkeeping (autoplay, pending removal, foreground count) without touching
     * the active map. Keys and paths come from KEY and PATH rather than FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.telvavia.aslam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {

                    final String to_path = intent.getStringExtra("com.telvavia.aslam.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.telvavia.aslam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvavia.aslam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Read before removal, as in FileDownloaderReceiver. Only a URI recorded as
                    // pending lowers foregroundCount.
                    boolean isPending = isPendingDownload(from_uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from_uri, to_path);

                    if (isPending) {
                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telvavia.aslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.KEY");

                if (from_uri != null && from_uri.length() > 0) {
                    // Cancelled and failed updates only release the pending entry and the
                    // foreground count. Neither sends a broadcast.
                    if (isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.telvavia.aslam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String from_uri = intent.getStringExtra("com.telvavia.aslam.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {

                    if (isPendingDownload(from_uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
