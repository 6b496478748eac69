/*
 * Keeps a map of cached audio items for the selected cache file and drives four helper services
 * through intents: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read the map, and AudioCacheUpdater handles downloads that belong to another cache file.
 * Requests come in as start intents to onStartCommand or as direct calls on the public methods.
 * The results come back as local broadcasts to four receivers, which update the map and send this
 * service's own broadcasts. A download raises the activeDownloads counter and shows one shared
 * foreground notification. Each download that ends lowers the counter, and at zero the service
 * saves any unsaved changes and leaves the foreground. Maps are shared by filename through the
 * static serviceCaches registry, and onCreate must run first because it sets broadcastManager and
 * attaches statusListener.
 */
package com.zendatia.berywambeatbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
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

import com.zendatia.berywambeatbox.AudioCacheMap.DeleteCallback;
import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads media to a cache directory and allows viewing the status
 * of downloads using an AudioCacheMap
 */
public class AudioCacheService extends Service implements CacheEventListener {

    // broadcast actions from FileDownloader
    public static final String FDBROADCAST_ACTION_DOWNLOADED = "com.zendatia.berywambeatbox.FileDownloader.broadcast.DOWNLOADED";
    public static final String FDBROADCAST_ACTION_DOWNLOADING = "com.zendatia.berywambeatbox.FileDownloader.broadcast.DOWNLOADING";
    public static final String FDBROADCAST_ACTION_PROGRESS = "com.zendatia.berywambeatbox.FileDownloader.broadcast.PROGRESS";
    public static final String FDBROADCAST_ACTION_CANCELLED = "com.zendatia.berywambeatbox.FileDownloader.broadcast.CANCELLED";
    public static final String FDBROADCAST_ACTION_ERROR = "com.zendatia.berywambeatbox.FileDownloader.broadcast.ERROR";
    /**
     * The downloader's extra names for uri, path, error message and autoplay hold the same strings
     * as EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_ERROR_MESSAGE and the ACUBROADCAST autoplay extras,
     * so an intent written under one set of names can be read under the other; this matters when
     * FileDownloaderReceiver copies all downloader extras into the updater intent.
     */
    public static final String FDBROADCAST_EXTRA_FROM_URI = "com.zendatia.berywambeatbox.extra.FROM_URI";
    public static final String FDBROADCAST_EXTRA_TO_PATH = "com.zendatia.berywambeatbox.extra.TO_PATH";
    public static final String FDBROADCAST_EXTRA_OVERWRITE = "com.zendatia.berywambeatbox.extra.OVERWRITE";
    public static final String FDBROADCAST_EXTRA_PROGRESS_BYTES = "com.zendatia.berywambeatbox.extra.PROGRESS_BYTES";
    public static final String FDBROADCAST_EXTRA_TOTAL_BYTES = "com.zendatia.berywambeatbox.extra.TOTAL_BYTES";
    public static final String FDBROADCAST_EXTRA_ERROR_MESSAGE = "com.zendatia.berywambeatbox.extra.ERROR_MESSAGE";
    public static final String FDBROADCAST_EXTRA_AUTOPLAY = "com.zendatia.berywambeatbox.extra.AUTOPLAY";
    public static final String FDBROADCAST_EXTRA_AUTOPLAY_INTENT = "com.zendatia.berywambeatbox.extra.AUTOPLAY_INTENT";
    /**
     * Same string as ACUBROADCAST_EXTRA_CACHE_FILENAME, so the value that enqueueDownload stores
     * here from currentFileName survives the extras copy into the updater intent under either
     * name.
     */
    public static final String FDBROADCAST_EXTRA_CACHE_FILENAME = "com.zendatia.berywambeatbox.extra.AUDIO_CACHE_FILENAME";

    // broadcast actions from AudioCacheUpdater
    public static final String ACUBROADCAST_ACTION_SAVED = "com.zendatia.berywambeatbox.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACUBROADCAST_ACTION_CANCELLED = "com.zendatia.berywambeatbox.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACUBROADCAST_ACTION_ERROR = "com.zendatia.berywambeatbox.AudioCacheUpdater.broadcast.ERROR";
    public static final String ACUBROADCAST_EXTRA_CACHE_FILENAME = "com.zendatia.berywambeatbox.extra.AUDIO_CACHE_FILENAME";
    public static final String ACUBROADCAST_EXTRA_KEY = "com.zendatia.berywambeatbox.extra.KEY";
    public static final String ACUBROADCAST_EXTRA_PATH = "com.zendatia.berywambeatbox.extra.PATH";
    public static final String ACUBROADCAST_EXTRA_AUTOPLAY = "com.zendatia.berywambeatbox.extra.AUTOPLAY";
    public static final String ACUBROADCAST_EXTRA_AUTOPLAY_INTENT = "com.zendatia.berywambeatbox.extra.AUTOPLAY_INTENT";
    // action sent to AudioCacheUpdater
    private static final String ACU_ACTION_SET_DOWNLOADED = "com.zendatia.berywambeatbox.AudioCacheUpdater.action.SET_DOWNLOADED";

    // broadcast actions from AudioCacheSaver
    public static final String ACSBROADCAST_ACTION_SAVED = "com.zendatia.berywambeatbox.AudioCacheSaver.broadcast.SAVED";
    public static final String ACSBROADCAST_ACTION_CANCELLED = "com.zendatia.berywambeatbox.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACSBROADCAST_ACTION_ERROR = "com.zendatia.berywambeatbox.AudioCacheSaver.broadcast.ERROR";
    public static final String ACSBROADCAST_EXTRA_FILENAME = "com.zendatia.berywambeatbox.extra.FILENAME";

    // broadcast actions from AudioCacheLoader
    public static final String ACLBROADCAST_ACTION_LOADED = "com.zendatia.berywambeatbox.AudioCacheLoader.broadcast.LOADED";
    public static final String ACLBROADCAST_ACTION_FILE_NOT_FOUND = "com.zendatia.berywambeatbox.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACLBROADCAST_ACTION_CANCELLED = "com.zendatia.berywambeatbox.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACLBROADCAST_ACTION_ERROR = "com.zendatia.berywambeatbox.AudioCacheLoader.broadcast.ERROR";
    public static final String ACLBROADCAST_EXTRA_FILENAME = "com.zendatia.berywambeatbox.extra.FILENAME";
    /**
     * A resource id used as the notification id; every startForeground and notify call in this
     * service passes it, so the service shows a single download notification that later calls
     * update in place.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    // broadcast actions sent by this service
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.zendatia.berywambeatbox.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ACTION_SAVED = "com.zendatia.berywambeatbox.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_LOADED = "com.zendatia.berywambeatbox.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.zendatia.berywambeatbox.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.zendatia.berywambeatbox.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.zendatia.berywambeatbox.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.zendatia.berywambeatbox.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.zendatia.berywambeatbox.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_DELETED = "com.zendatia.berywambeatbox.AudioCache.broadcast.DELETED";
    /**
     * Holds the CacheStatus name() text, which a receiver can turn back into the enum with
     * CacheStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.zendatia.berywambeatbox.extra.STATUS"; // CacheStatus name
    public static final String EXTRA_FILE = "com.zendatia.berywambeatbox.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.zendatia.berywambeatbox.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.zendatia.berywambeatbox.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zendatia.berywambeatbox.extra.TO_PATH";
    /**
     * Read as a boolean by ACTION_SAVE_CACHE; when true, the save is skipped unless a status
     * change came after the last confirmed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zendatia.berywambeatbox.extra.ONLY_IF_CHANGED";
    // actions received by this service
    public static final String ACTION_START = "com.zendatia.berywambeatbox.AudioCache.action.START";
    /**
     * Shared by the channel created in onCreate and the notification builder, so both must keep
     * the same id.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Same string as ACSBROADCAST_EXTRA_FILENAME and ACLBROADCAST_EXTRA_FILENAME, so the filename
     * put into saver and loader intents and the one read back from their broadcasts use one key.
     */
    static final String EXTRA_FILENAME = "com.zendatia.berywambeatbox.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.zendatia.berywambeatbox.extra.MERGE_AND_DELETE";
    static final String EXTRA_OVERWRITE = "com.zendatia.berywambeatbox.extra.OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "com.zendatia.berywambeatbox.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.zendatia.berywambeatbox.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zendatia.berywambeatbox.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ACTION_SAVE_CACHE = "com.zendatia.berywambeatbox.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.zendatia.berywambeatbox.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.zendatia.berywambeatbox.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.zendatia.berywambeatbox.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.zendatia.berywambeatbox.AudioCache.action.DELETE";
    /**
     * Example: markNotFound for a file named a.cache writes the key notfound_a.cache.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Set in onCreate; every broadcast helper and statusListener send through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is selected; an empty string means none. Save and load
     * requests without a filename fall back to it, saveIfChanged writes to it, enqueueDownload
     * tags downloads with it, and FileDownloaderReceiver compares event filenames against it.
     */
    String currentFileName = "";
    /**
     * Declared above cache because field initializers run in text order; if it were placed below,
     * the map built in the next field would receive a null callback. A failed delete becomes an
     * error broadcast that carries the key and a message with the path.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction with the default size. onCreate rebuilds it only when it is null or
     * AudioCacheMap.EMPTY, and selectFile or a merge-and-delete load may swap in a map registered
     * in serviceCaches.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Attached to each map this service selects. Each call stamps lastChangeTime, which
     * isChangedSinceSave compares with lastSaveTime. It then broadcasts STATUS_CHANGE with the key
     * and status name and passes the change on to listener when one is set.
     */
    private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Milliseconds of the last reported status change or load; it stays zero until the first one,
     * so a new service with no changes has nothing to save.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Number of download requests holding the foreground notification. Only
     * startForegroundNotification raises it; endDownload and the receivers lower it, clamping it
     * at zero so extra end events cannot push it negative.
     */
    private int activeDownloads;
    private CacheEventListener.StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty. startSave refuses a second save of the same file
     * until AudioCacheSaverReceiver sees a saved, cancelled or error broadcast for it and clears
     * the field.
     */
    private String savingFileName;
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in progress, or empty; it guards startLoad the way savingFileName
     * guards startSave and is cleared by AudioCacheLoaderReceiver.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A load to start once the running save ends. AudioCacheSaverReceiver starts it on any save
     * outcome, and startLoad clears it when it starts that same file directly.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Uri keys of downloads this service started or saw begin. The set is null whenever empty:
     * each removal sets it back to null when the last key goes, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * One builder serves every download notification. setContentText and setProgress change it in
     * place, so a progress bar set by one event stays until a later call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Records that a cache file is gone as a true boolean under NOTFOUND_PREFIX plus the filename,
     * in the private AudioCacheService preferences. A null or empty name writes nothing, and apply
     * saves to disk in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean(NOTFOUND_PREFIX + filename, true);
        edit.apply();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions ignore the builder's
        // channel id. The channel has low importance, is hidden on the lock screen, and has no
        // badge, lights or vibration, so frequent progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a usable map here; this replaces only a map that
        // is null or AudioCacheMap.EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }
        // The listener is attached here, not at construction, because it broadcasts through
        // broadcastManager, which is set only a few lines above.
        this.cache.statusListener = this.statusListener;

        // Each receiver is registered with the local broadcast manager only while its field is
        // null, so it is registered once; onDestroy unregisters it and nulls the field.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(FDBROADCAST_ACTION_DOWNLOADED);
            intentFilter.addAction(FDBROADCAST_ACTION_DOWNLOADING);
            intentFilter.addAction(FDBROADCAST_ACTION_PROGRESS);
            intentFilter.addAction(FDBROADCAST_ACTION_CANCELLED);
            intentFilter.addAction(FDBROADCAST_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACSBROADCAST_ACTION_SAVED);
            intentFilter.addAction(ACSBROADCAST_ACTION_CANCELLED);
            intentFilter.addAction(ACSBROADCAST_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Registering the saver receiver also resets savingFileName, so no save counts as
            // running when the receiver starts listening.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACLBROADCAST_ACTION_LOADED);
            intentFilter.addAction(ACLBROADCAST_ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(ACLBROADCAST_ACTION_CANCELLED);
            intentFilter.addAction(ACLBROADCAST_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACUBROADCAST_ACTION_SAVED);
            intentFilter.addAction(ACUBROADCAST_ACTION_CANCELLED);
            intentFilter.addAction(ACUBROADCAST_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the start intent's action. Every branch returns START_NOT_STICKY, so Android
     * does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // noop
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to currentFileName. If that is empty too,
            // filename stays null or empty and startSave returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with lastChangeTime 5000 and lastSaveTime 6000, the last change is already
            // saved, so a request with EXTRA_ONLY_IF_CHANGED set returns here and no saver starts.
            if (onlyIfChanged && !isChangedSinceSave()) { // skip save if cache not changed
                return START_NOT_STICKY;
            }
            saveFile(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saves; startLoad ignores a name that is still null or empty.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            // The autoplay values are read under the downloader's extra names, the same names that
            // enqueueDownload forwards them under.
            boolean autoplay = intent.getBooleanExtra(FDBROADCAST_EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(FDBROADCAST_EXTRA_AUTOPLAY_INTENT);
            this.enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here; clients learn the outcome only through the
            // DELETED or ERROR broadcasts.
            this.deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call raises activeDownloads by one. The receivers lower it once for each finished,
     * cancelled or failed pending download, and endDownload for a request that starts none; both
     * leave the foreground state when it reaches zero.
     * All calls use DOWNLOAD_NOTIFICATION_ID, so a second download replaces the notification
     * instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Writes the current map to currentFileName when a status change or load came after the last
     * confirmed save; with no file selected, startSave returns at once. Called when the last
     * download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(this.currentFileName, this.cache);
        }
    }

    /**
     * Saves the current map even when nothing changed, which is what ACTION_SAVE_CACHE does
     * without EXTRA_ONLY_IF_CHANGED.
     */
    final void saveFile(String filename) {
        startSave(filename, this.cache);
    }

    /**
     * The saver's intent carries only the filename, so the map is first registered in
     * serviceCaches under that name, where findCache can return it. While savingFileName equals
     * the name, repeated calls return early. A save of a different file still starts and takes
     * over savingFileName, so receipts for the earlier save no longer match.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.savingFileName = filename;
        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after; on older versions ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The loader starts as a plain service with only the filename. Its result arrives at
     * AudioCacheLoaderReceiver, which clears loadingFileName when the outcome matches. A second
     * request for the file being loaded is dropped.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.loadingFileName = filename;
        this.startService(intent);
        if (filename.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    /**
     * Process-wide registry of maps keyed by cache filename, shared by every instance of this
     * service through static state. registerCache creates it lazily, so it is null until the first
     * registration and readers check for null.
     */
    private static Map<String, AudioCacheMap> serviceCaches;

    /**
     * ConcurrentHashMap rejects null keys and values. For that reason an empty name is ignored and
     * a null map removes the entry instead of storing it; registerCache("a", null), for example,
     * drops any map under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (serviceCaches == null) {
            serviceCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (serviceCaches == null) {
            return;
        }
        if (cache != null) {
            serviceCaches.put(filename, cache);
        } else {
            serviceCaches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; callers treat null as no map yet.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (serviceCaches != null) {
                cache = serviceCaches.get(filename);
            }
        }
        return cache;
    }

    /**
     * With no registered map, a new empty map is registered under the filename and a load is
     * started. The result returns through AudioCacheLoaderReceiver, which calls this method again
     * with true. With a registered map, this service's callbacks are attached to it; when the flag
     * is true and the map differs from the current one, the current map is passed to its mergeFrom
     * before it becomes current. currentFileName changes in both cases.
     */
    final void selectFile(String filename, boolean loadIfAbsent) {
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            // The new map gets statusListener here; its delete callback is already this service's
            // from the constructor.
            this.cache.statusListener = this.statusListener;
            registerCache(filename, this.cache);
            startLoad(filename);
        } else {
            cache.deleteCallback = this.deleteCallback;
            cache.statusListener = this.statusListener;
            if (loadIfAbsent && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        this.currentFileName = filename;
    }

    /**
     * The comparison is strictly greater, so a change in the same millisecond as a save
     * confirmation counts as saved. Example: a change at 1000 and a save at 1500 give false; a
     * change at 1600 then gives true.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * ArraySet keeps one entry per key. Adding a key again, as the DOWNLOADING event does for a
     * key enqueueDownload already added, leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when nothing is pending, without creating the set.
     */
    final boolean isPendingDownload(String key) {
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }

    /**
     * A plain download with no overwrite and no autoplay, under the same return rules as
     * enqueueDownload.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once on first use with the application context and the channel from onCreate. It is
     * ongoing, so the user cannot swipe it away, and it alerts only once, so progress updates make
     * no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already queued, already on disk, or a download was started.
     * Returns false when there is no cache, the uri is null or empty, or no connection is
     * available. The foreground notification is shown before those checks, and a request that
     * starts no download ends it again through endDownload.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns before the counter is raised, so a repeated
        // request adds no foreground count of its own.
        if (isPendingDownload(fromUri)) {
            // download already queued
            return true;
        }

        // show the download notification and run in the foreground
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // From here on the counter has been raised, so every path below must either call
        // endDownload or leave the key pending for a receiver to end; otherwise the notification
        // would stay.
        startForegroundNotification(notification);

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // A stored item whose file is gone from disk does not count as cached and falls
            // through to a fresh download; with overwrite set, the check is skipped entirely.
            if (!overwrite && this.cache.isStored(fromUri)) {
                // already in cache
                String path = this.cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Marked READY and announced as already cached, then ended at once because no
                    // download started.
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    endDownload(fromUri);
                    return true;
                }
            }
            // QUEUED is set only after the connection check, so a request refused for lack of a
            // connection leaves the item's status as it was and ends below with false.
            if (ConnectionChecker.isAvailable()) {
                this.cache.setStatus(fromUri, CacheStatus.QUEUED);

                // make sure the directory exists
                new File(this.cache.getDirectory()).mkdirs();

                // assign a file name for the item
                final String name = this.cache.generateName(fromUri);
                // The name is stored before getPath is read for the target path below.
                this.cache.setName(fromUri, name);

                // do the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, this.cache.getPath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(FDBROADCAST_EXTRA_AUTOPLAY, autoplay);
                // The current filename travels with the download and comes back in its broadcasts,
                // where FileDownloaderReceiver uses it to tell this map's downloads from those of
                // other cache files.
                intent.putExtra(FDBROADCAST_EXTRA_CACHE_FILENAME, this.currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(FDBROADCAST_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(FDBROADCAST_EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Marking the key pending lets the receivers recognise the download as started
                // here and end it, and makes a repeat request for the same uri return early at the
                // top.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached with no map, an empty uri or no connection; endDownload balances the increment
        // above and leaves the foreground when nothing else is running.
        endDownload(fromUri);
        return false;
    }

    /**
     * Ends a download, or a request that started none: the key is no longer pending, and the
     * foreground state is left once no download is active.
     */
    private void endDownload(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
        // Example: two running downloads give 2. When the first ends the count is 1 and the
        // notification stays; when the second ends it is 0, any changes are saved, and
        // stopForeground(true) also removes the notification.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, no connection is available or the key
     * is not stored. Otherwise it returns true before any file is deleted, and the DELETED or
     * ERROR broadcasts report the outcome later. A stored key with an empty path returns true and
     * changes nothing.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cache == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        if (!ConnectionChecker.isAvailable()) {
            return false;
        }

        if (!this.cache.isStored(key)) {
            return false;
        }

        final String path = this.cache.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file goes to FileDeleteTask. On success its callback clears the kept
            // flag, sets READY and broadcasts DELETED; on failure it broadcasts an error naming
            // the path.
            if (file.exists()) {
                // delete the file in a task
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setKept(key, false);
                            cache.setStatus(key, CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // A file that is already missing needs no deletion; the item is reset the same
                // way, but no DELETED broadcast is sent.
                this.cache.setKept(key, false);
                this.cache.setStatus(key, CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * These accessors pass through to the current map. After onDestroy has cleared it, they return
     * empty strings, false or CacheItem.empty(), or do nothing.
     */
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cache != null && this.cache.hasItem(key);
    }

    public final boolean isStored(String key) {
        return this.cache != null && this.cache.isStored(key);
    }

    public final void setKept(String key, boolean kept) {
        if (this.cache != null) {
            this.cache.setKept(key, kept);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress, status);
        }
    }

    public final String getPath(String key) {
        return this.cache != null ? this.cache.getPath(key) : "";
    }

    public final String getName(String key) {
        return this.cache != null ? this.cache.getName(key) : "";
    }


    /**
     * Receivers are removed first, so later broadcasts no longer reach this service. The save runs
     * while cache still points at the map, because startSave returns early once it is null. The
     * listeners are detached because the map can stay in serviceCaches after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Sent for finished downloads that this service records in its map, and again from
     * AudioCacheUpdaterReceiver when the updater reports its result.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell from it which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the item key or cache filename under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same size is passed to every AudioCacheMap this service builds.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. A saved result first sends the autoplay intent if one was
     * asked for, then announces the download. Keys still pending here also end the download, using
     * the same steps as endDownload. Cancelled and error results only end pending keys and send no
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ACUBROADCAST_ACTION_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.ACUBROADCAST_EXTRA_AUTOPLAY, false);
                    // Sending a PendingIntent that its creator has cancelled throws
                    // CanceledException; the exception is caught so the download is still recorded
                    // and announced.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.ACUBROADCAST_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending is only announced. One example is a key
                        // that FileDownloaderReceiver already ended because the current map also
                        // held it.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if (AudioCacheService.ACUBROADCAST_ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (AudioCacheService.ACUBROADCAST_ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Follows FileDownloader broadcasts. An event belongs to this service when its cache filename
     * equals currentFileName or the current map already holds the key. Other events are left
     * alone, except that a finished download is passed on to AudioCacheUpdater, and a cancelled
     * or failed one that this service started is ended.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filename that enqueueDownload stored from currentFileName when it started the
            // download; null when the broadcast carries none.
            String filename = intent.getStringExtra(FDBROADCAST_EXTRA_CACHE_FILENAME);
            // Example: a download started while "a" was selected reports "a". If "b" is selected
            // now, the flag is false, and only a key held by the current map keeps the event here.
            boolean forCurrentFilename = filename != null && filename.equals(currentFileName);

            if (FDBROADCAST_ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(FDBROADCAST_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for other cache files with no entry in this map are ignored while
                    // they run.
                    if (!forCurrentFilename && !cache.hasItem(fromUri)) {
                        // item belongs to another cache
                        return;
                    }
                    String toPath = intent.getStringExtra(FDBROADCAST_EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Marks the key pending, so the end events below treat it as this service's
                    // download.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if (FDBROADCAST_ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(FDBROADCAST_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(FDBROADCAST_EXTRA_TO_PATH);
                        // A finished download in this map is marked kept; deleteCachedFile clears
                        // that flag again after a successful delete.
                        cache.setKept(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(FDBROADCAST_EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(FDBROADCAST_EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // handle is computed before the key is removed from the set below. If it
                        // were computed afterwards, downloads started here for other files would
                        // no longer count, and the foreground state would not end.
                        boolean handle = forCurrentFilename || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a download for the current file, or one started here, lowers the
                        // counter.
                        if (handle) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also held the key, so such a download is
                    // both recorded here and handed on.
                    if (!forCurrentFilename) {
                        // let the updater record the download in the other cache file
                        String toPath = intent.getStringExtra(FDBROADCAST_EXTRA_TO_PATH);
                        // A download with no cache filename, uri or target path is not handed on.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(ACU_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(AudioCacheService.ACUBROADCAST_EXTRA_CACHE_FILENAME, filename);
                            updateIntent.putExtra(AudioCacheService.ACUBROADCAST_EXTRA_KEY, fromUri);
                            updateIntent.putExtra(AudioCacheService.ACUBROADCAST_EXTRA_PATH, toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if (FDBROADCAST_ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(FDBROADCAST_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrentFilename && !cache.hasItem(fromUri)) {
                        // item belongs to another cache
                        return;
                    }
                    // Missing sizes default to 0. The long byte counts are cast to int for the
                    // progress bar, so counts above 2147483647 lose their high bits.
                    long progress = intent.getLongExtra(FDBROADCAST_EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(FDBROADCAST_EXTRA_TOTAL_BYTES, 0);
                    String status = "";
                    String toPath = intent.getStringExtra(FDBROADCAST_EXTRA_TO_PATH);
                    if (toPath != null) {
                        // show only the file name of the target path
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) {
                            sep = toPath.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            sep++;
                            status = toPath.substring(sep);
                        } else {
                            status = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(status)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying under the foreground id replaces the shown notification in place;
                    // progress appears even for events whose key is not pending.
                    notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                }
                return;
            }

            if (FDBROADCAST_ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(FDBROADCAST_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrentFilename && !cache.hasItem(fromUri)) {
                        // item belongs to another cache, but a download started here ends here
                        if (isPendingDownload(fromUri)) {
                            endDownload(fromUri);
                        }
                        return;
                    }
                    // CANCELLED is set for any event that passed the check above, but the counter
                    // drops only for the current file or a key started here.
                    cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    boolean handle = forCurrentFilename || isPendingDownload(fromUri);
                    if (handle) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if (FDBROADCAST_ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FDBROADCAST_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrentFilename && !cache.hasItem(fromUri)) {
                        // item belongs to another cache, but a download started here ends here
                        if (isPendingDownload(fromUri)) {
                            endDownload(fromUri);
                        }
                        return;
                    }
                    // ERROR is set and the error broadcast is sent before the download is ended,
                    // and it is ended only for the current file or a key started here.
                    cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(FDBROADCAST_EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean handle = forCurrentFilename || isPendingDownload(fromUri);
                    if (handle) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With EXTRA_MERGE_AND_DELETE set, a loaded file other
     * than the current one is merged into the current selection and then removed. Otherwise only
     * results for currentFileName or loadingFileName are acted on: the loaded map is selected, or
     * a cancel or error is reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ACLBROADCAST_ACTION_LOADED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACLBROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFileName)) {
                            // When nothing is registered under the loaded name, the result is
                            // dropped and no broadcast is sent.
                            AudioCacheMap cache = AudioCacheService.findCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;
                                // The current map is passed to the loaded map's mergeFrom. The
                                // loaded map then becomes current and is registered under
                                // currentFileName, so later saves of the current file write it.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(currentFileName, AudioCacheService.this.cache);

                                // the loaded file has been merged, so delete it
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The loaded name is recorded as not found and dropped from
                                // serviceCaches, so findCache no longer returns the merged map
                                // under that name.
                                markNotFound(AudioCacheService.this, filename);

                                if (serviceCaches != null) {
                                    serviceCaches.remove(filename);
                                }

                                // Stamping the change time makes isChangedSinceSave true, so the
                                // next saveIfChanged writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load counts only for the current file; a result for a file that
                        // is no longer selected is ignored here.
                        if (filename.equals(currentFileName)) {
                            // Passing true picks up the map now registered for the file and merges
                            // the previously current map into it; the new stamp then marks the
                            // result as unsaved.
                            selectFile(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                                AudioCacheService.this.pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if (AudioCacheService.ACLBROADCAST_ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACLBROADCAST_EXTRA_FILENAME);
                if (filename != null) {
                    // Cancels and errors count only for the file being loaded, and each one clears
                    // loadingFileName so that file can be loaded again.
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if (AudioCacheService.ACLBROADCAST_ACTION_FILE_NOT_FOUND.equals(action)) {
                String cacheFilename = intent.getStringExtra(AudioCacheService.ACLBROADCAST_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // In merge mode, a missing file is only recorded in the preferences, and no
                // broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFilename);
                } else if (cacheFilename != null) {
                    if (cacheFilename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (AudioCacheService.ACLBROADCAST_ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACLBROADCAST_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                } else if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only outcomes for savingFileName count. Only a successful save stamps lastSaveTime, so after
     * a cancel or error isChangedSinceSave stays true and the next saveIfChanged tries again.
     * Every counted outcome clears savingFileName and starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ACSBROADCAST_ACTION_SAVED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACSBROADCAST_EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // The save time is taken when the receipt arrives, not when the save
                        // started.
                        lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(BROADCAST_ACTION_SAVED);
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(savedIntent);
                        savingFileName = "";
                        // startLoad clears pendingLoadFileName itself when it starts that file, so
                        // the reset after it matters only when startLoad returned early.
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoad(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if (AudioCacheService.ACSBROADCAST_ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACSBROADCAST_EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";

                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoad(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if (AudioCacheService.ACSBROADCAST_ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.ACSBROADCAST_EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";

                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoad(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }
}
