/*
 * Tests how AudioCacheService keeps its cache in named JSON files in the app's private storage. It
 * covers saving, reloading in a fresh host, recording a download that finishes after the current
 * file has changed, and merging one file into another. Each test builds its service through
 * serviceWith, which selects a file and marks keys as downloaded. It then drives the service with
 * intents whose broadcasts the host records. Caches stay registered by file name across tests, so
 * tearDown unregisters both names and deletes both files, or one test's cache would carry into the
 * next.
 */
package com.zendatia.berywambeatbox;

import static com.zendatia.berywambeatbox.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // The host records only the broadcast actions listed here, so a wait on any other action
        // would never see it.
        host = new AndroidHost(BROADCAST_ACTION_SAVED, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_ERROR,
                BROADCAST_ACTION_DOWNLOADED);
    }

    @After
    public void tearDown() {
        host.close();
        for (String name : new String[] {"one.json", "two.json"}) {
            // Registering null drops the cache held for this name, so a later test reads the file
            // rather than a cache left in memory.
            AudioCacheService.registerCache(name, null);
            host.app.deleteFile(name);
        }
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    /** A service whose current file is filename, holding the downloaded keys. */
    private AudioCacheService serviceWith(String filename, String... keys) throws Exception {
        AudioCacheService service = host.start(intent(ACTION_START));
        service.selectFile(filename, false);
        // The condition holds at once; this gives the work queued by selectFile its turn before
        // keys go into that file's cache.
        host.runUntil(() -> true);
        for (String key : keys) {
            // Each key gets a generated file name and is marked kept and DOWNLOADED, which is what
            // a save writes out. For example, serviceWith("one.json", "a.mp3") leaves a.mp3 stored
            // in one.json's cache.
            service.cache.setName(key, service.cache.generateName(key));
            service.setKept(key, true);
            service.setStatus(key, CacheStatus.DOWNLOADED);
        }
        return service;
    }

    private void save(String filename) throws Exception {
        host.start(intent("com.zendatia.berywambeatbox.AudioCache.action.SAVE_CACHE").putExtra(EXTRA_FILENAME, filename));
        // Waiting for SAVED makes sure the file is on disk before a test reads it. Clearing
        // afterwards keeps a later wait from matching this save's broadcast.
        host.runUntilReceived(BROADCAST_ACTION_SAVED);
        host.broadcasts.clear();
    }

    @Test
    public void savesTheCache() throws Exception {
        serviceWith("one.json", "a.mp3", "b.mp3");
        save("one.json");
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("one.json").toPath()));
        assertTrue(saved, saved.contains("a.mp3") && saved.contains("b.mp3"));
    }

    @Test
    public void loadsASavedFile() throws Exception {
        serviceWith("one.json", "a.mp3", "b.mp3");
        save("one.json");
        // After close and unregistering, the next load has only one.json on disk to go by; the new
        // host listens for LOADED and ERROR only.
        host.close();
        // as in a new process
        AudioCacheService.registerCache("one.json", null);
        host = new AndroidHost(BROADCAST_ACTION_LOADED, BROADCAST_ACTION_ERROR);

        AudioCacheService service = host.start(intent(ACTION_START));
        service.selectFile("one.json", false);
        host.runUntilReceived(BROADCAST_ACTION_LOADED);
        assertTrue(service.isStored("a.mp3") && service.isStored("b.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem("b.mp3").status);

        // two.json was never saved, so this load fails with an error broadcast and one.json stays
        // the current file.
        host.start(intent("com.zendatia.berywambeatbox.AudioCache.action.LOAD_CACHE").putExtra(EXTRA_FILENAME, "two.json"));
        host.runUntilReceived(BROADCAST_ACTION_ERROR);
        assertEquals("one.json", service.currentFileName);
    }

    @Test
    public void recordsADownloadForAnotherFile() throws Exception {
        AudioCacheService service = serviceWith("one.json");
        String uri = host.url + "song.mp3";
        assertTrue(service.download(uri));
        // The FileDownloader intent the service queued is held back, so the switch to two.json
        // happens while the download is still pending.
        Intent download = org.robolectric.Shadows.shadowOf(host.app).getNextStartedService();
        service.selectFile("two.json", false);
        host.runUntil(() -> true);
        // Once the download completes, it is recorded in one.json's cache and written to one.json
        // on disk, not added to the now current two.json.
        host.start(download);
        host.runUntilReceived(BROADCAST_ACTION_DOWNLOADED);

        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheService.findCache("one.json").isStored(uri));
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("one.json").toPath()));
        assertTrue(saved, saved.contains("song.mp3"));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws Exception {
        serviceWith("two.json", "b.mp3");
        save("two.json");
        // Unregistering two.json means the merge must read it from disk.
        AudioCacheService.registerCache("two.json", null);
        AudioCacheService service = serviceWith("one.json", "a.mp3");

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "two.json")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));
        // Both conditions are needed: the merged data is loaded and the merged file has been
        // deleted.
        host.runUntil(() -> host.last(BROADCAST_ACTION_LOADED) != null && !host.app.getFileStreamPath("two.json").exists());
        assertTrue(service.isStored("a.mp3") && service.isStored("b.mp3"));
        // The merge adds into the cache already registered for one.json instead of replacing it.
        assertEquals(service.cache, AudioCacheService.findCache("one.json"));
    }
}
