/*
 * Runs one load per Intent on the IntentService worker. It reads the named file with readCache,
 * registers the map with AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras.
 */
package com.zendatia.berywambeatbox;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new map and registers it with
 * AudioCacheService. EXTRA_MERGE_AND_DELETE goes back in the broadcast.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR unless a branch below replaces it, so any other IOException or an unparsable
        // file reports ERROR.
        String action = AudioCacheService.ACLBROADCAST_ACTION_ERROR;
        try {
            AudioCacheService.registerCache(filename, readCache(filename));
            action = AudioCacheService.ACLBROADCAST_ACTION_LOADED;
        } catch (FileNotFoundException e) {
            action = AudioCacheService.ACLBROADCAST_ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        broadcast(action, intent);
    }
}
