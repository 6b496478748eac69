/*
 * Gives the cache services their shared file and broadcast code. A subclass's onHandleIntent runs
 * on IntentService's worker thread. It reads a map with readCache or writes one with writeCache,
 * then reports the result with broadcast, which sends the request's own extras back under a result
 * action. onCreate must run before broadcast, since it sets broadcastManager. Subclasses built as
 * foreground services also post their notification there.
 */
package com.zendatia.berywambeatbox;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base of the services that keep AudioCacheService's maps in the app's private files. The file
 * form of a map is written and read only here: a JSON array of its items, least recently used
 * first.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Set in onCreate and null before it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Whether the service is started with startForegroundService.
     */
    private final boolean foreground;

    /**
     * foreground must be true exactly when callers start this service with startForegroundService,
     * since onCreate decides from it alone whether to call startForeground.
     */
    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must call startForeground.
        if (this.foreground) {
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    final AudioCacheMap readCache(String filename) throws IOException, JSONException {
        // The buffer is sized from the file's length, so readFully fills it in one call; readFully
        // throws EOFException if the stream ends before the buffer is full.
        byte[] data = new byte[(int) getFileStreamPath(filename).length()];
        DataInputStream in = new DataInputStream(openFileInput(filename));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray items = new JSONArray(new String(data, StandardCharsets.UTF_8));
        // Items are replayed in file order, least recently used first, so the map's access order
        // comes out as it was saved. When the file holds more items than defaultCacheSize, the
        // earliest are evicted as later ones arrive and their files are deleted, with no callback
        // since none is set.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.getJSONObject(i);
            String key = item.getString("key");
            cache.setName(key, item.getString("name"));
            cache.setKept(key, item.getBoolean("kept"));
            // status must be one of the CacheStatus names, else valueOf throws
            // IllegalArgumentException, which this method does not catch.
            cache.setProgress(key, item.getInt("progress"), CacheStatus.valueOf(item.getString("status")));
        }
        return cache;
    }

    final void writeCache(String filename, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // Holds the map's own lock, the one its synchronized methods take, so no item changes or
        // enters while the array is built. Iterating an access-ordered map does not reorder it.
        // The file is written after the lock is released.
        synchronized (cache) {
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("name", item.name)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("kept", item.kept));
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    final void broadcast(String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since an Intent matches a filter only
        // when the filter holds all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so callers get back the file name and any flags they
        // sent.
        intent.putExtras(extras);
        this.broadcastManager.sendBroadcast(intent);
    }
}
