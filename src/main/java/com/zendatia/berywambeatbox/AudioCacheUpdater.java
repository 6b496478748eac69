/*
 * Handles one Intent. It takes the cache map under the given file name: the one AudioCacheService
 * has registered, else one read from the file, else a new empty one. It marks the key as
 * downloaded and kept under the path's file name, writes the map back, and broadcasts SAVED or
 * ERROR with the request's extras.
 */
package com.zendatia.berywambeatbox;

import android.content.Intent;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records in a cache file other than the current one that a key was downloaded and is kept at a
 * path, then saves that file.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.ACUBROADCAST_EXTRA_PATH);
        String action = AudioCacheService.ACUBROADCAST_ACTION_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // A registered map is changed in place, so its statusListener hears the DOWNLOADED
                // change; a map that is read or new has no listener.
                cache = getFileStreamPath(filename).exists() ? readCache(filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the path's last segment is kept, since the map resolves names against its own
            // directory; a path ending in /audio_cache/1a2b.mp3 gives the name 1a2b.mp3.
            cache.setName(key, new File(path).getName());
            cache.setKept(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            writeCache(filename, cache);
            action = AudioCacheService.ACUBROADCAST_ACTION_SAVED;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        broadcast(action, intent);
    }
}
