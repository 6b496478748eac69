/*
 * Runs one save per Intent on the IntentService worker. It looks up the registered map, writes it
 * with writeCache, and broadcasts SAVED or ERROR with the request's extras; it is built as a
 * foreground service.
 */
package com.zendatia.berywambeatbox;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME into the app's private
 * file of that name.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String action = AudioCacheService.ACSBROADCAST_ACTION_ERROR;
        // With no map registered under the name, nothing is written and ERROR is sent.
        if (cache != null) {
            try {
                writeCache(filename, cache);
                action = AudioCacheService.ACSBROADCAST_ACTION_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        broadcast(action, intent);
    }
}
