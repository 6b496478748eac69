/*
 * Exercises AudioCacheService's download flow against the host's local HTTP server. It covers
 * queuing a download, status broadcasts, storing the file, saving the cache, autoplay, the
 * foreground notification, failures, cancellation, deletion and eviction of the least recently
 * used item. setUp starts the service and selects downloads.json. Since that file doesn't exist
 * yet, its load broadcasts an error, which is awaited and cleared so each test starts with no
 * recorded broadcasts. Tests read results from the recorded broadcasts and from the service's own
 * methods.
 */
package com.zendatia.berywambeatbox;

import static com.zendatia.berywambeatbox.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // "autoplay" is recorded alongside the service actions because download() hands the
        // service a pending intent with that action.
        host = new AndroidHost(BROADCAST_ACTION_STATUS_CHANGE, BROADCAST_ACTION_SAVED, BROADCAST_ACTION_ERROR,
                BROADCAST_ACTION_DOWNLOADING, BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_ALREADY_IN_CACHE,
                BROADCAST_ACTION_DELETED, "autoplay");
        service = host.start(new Intent(ACTION_START, null, host.app, AudioCacheService.class));
        // the file that the service saves to; it doesn't exist yet, so its load fails
        service.selectFile("downloads.json", false);
        host.runUntilReceived(BROADCAST_ACTION_ERROR);
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        host.close();
        AudioCacheService.registerCache("downloads.json", null);
        AudioCacheService.registerCache("other.json", null);
        host.app.deleteFile("downloads.json");
        host.app.deleteFile("other.json");
    }

    /**
     * Keeps the EXTRA_STATUS of each status-change broadcast in order. For example, a completed
     * download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (BROADCAST_ACTION_STATUS_CHANGE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private String download(String name) throws InterruptedException {
        String uri = host.url + name;
        // The pending intent is immutable and limited to this app's package; downloadsIntoTheCache
        // checks that a broadcast with its action was sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay").setPackage(host.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        // The returned full URI is the key the service files the item under.
        host.start(new Intent("com.zendatia.berywambeatbox.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(FDBROADCAST_EXTRA_AUTOPLAY, true)
                .putExtra(FDBROADCAST_EXTRA_AUTOPLAY_INTENT, autoplay));
        return uri;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String uri = download("song.mp3");
        // Waiting for SAVED rather than DOWNLOADED also proves the cache was written out after the
        // download.
        host.runUntilReceived(BROADCAST_ACTION_SAVED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        String path = host.last(BROADCAST_ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(service.getPath(uri), path);
        assertArrayEquals(AndroidHost.SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(uri));
        assertTrue(host.actions().contains(BROADCAST_ACTION_DOWNLOADING));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        assertTrue(host.app.getFileStreamPath("downloads.json").exists());
        // The service ran in the foreground under DOWNLOAD_NOTIFICATION_ID while downloading.
        assertEquals(DOWNLOAD_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

        // An empty URI is refused outright.
        assertFalse(service.download(""));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next download is refused and the service has left the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(host.url + "other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void findsAStoredItem() throws Exception {
        String uri = download("song.mp3");
        host.runUntilReceived(BROADCAST_ACTION_SAVED);
        host.broadcasts.clear();

        // A second request for a stored URI starts no FileDownloader. It gives one status change
        // back to READY and an ALREADY_IN_CACHE broadcast.
        assertTrue(service.download(uri));
        host.runUntil(() -> true);
        assertEquals(Arrays.asList(BROADCAST_ACTION_STATUS_CHANGE, BROADCAST_ACTION_ALREADY_IN_CACHE), host.actions());
        assertEquals(CacheStatus.READY, service.getItem(uri).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reportsFailedAndCancelledDownloads() throws Exception {
        String missing = download("missing.mp3");
        host.runUntilReceived(BROADCAST_ACTION_ERROR);
        assertEquals(CacheStatus.ERROR, service.getItem(missing).status);
        // The server answers missing.mp3 with a 404, which shows up in the error broadcast's
        // EXTRA_FILE.
        assertTrue(host.last(BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_FILE).contains("404"));

        String slow = download("slow.mp3");
        // The wait on the host's slowRequested latch makes the cancel below reach a download
        // already in progress.
        host.runUntil(() -> host.slowRequested.getCount() == 0);
        // The cancel goes straight to FileDownloader, keyed by the URI. The service then records
        // CANCELLED and does not store the item.
        host.start(new Intent("com.zendatia.berywambeatbox.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, slow));
        host.runUntil(() -> service.getItem(slow).status == CacheStatus.CANCELLED);
        assertFalse(service.isStored(slow));
    }

    @Test
    public void endsTheDownloadsOfAFileSwitchedFrom() throws Exception {
        String missing = download("missing.mp3");
        String slow = download("slow.mp3");
        // The file is switched while both downloads are still pending.
        service.selectFile("other.json", false);
        host.runUntil(() -> host.slowRequested.getCount() == 0);
        host.start(new Intent("com.zendatia.berywambeatbox.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, slow));
        // Leaving the foreground shows both downloads of the file switched from have ended: one by
        // 404, one by cancel.
        host.runUntil(() -> shadowOf(service).isForegroundStopped());
        for (String uri : Arrays.asList(missing, slow)) {
            // Under other.json, each URI starts a new FileDownloader run rather than being
            // reported as already cached.
            assertTrue(service.download(uri));
            assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = download("song.mp3");
        host.runUntilReceived(BROADCAST_ACTION_SAVED);
        String path = service.getPath(uri);

        // Deleting removes the file and the stored flag but keeps the item, back at READY. An
        // unknown URI returns false.
        assertTrue(service.deleteCachedFile(uri));
        host.runUntilReceived(BROADCAST_ACTION_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.isStored(uri));
        assertEquals(CacheStatus.READY, service.getItem(uri).status);
        assertFalse(service.deleteCachedFile(host.url + "unknown.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsAndSetsItemsWhenBound() throws Exception {
        // The binder's getService gives this same service; the cast is unchecked because
        // ServiceBinder is generic.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        bound.setStatus("key", CacheStatus.QUEUED);
        // Passing a status broadcasts a status change; the plain setProgress only updates
        // progress. That is why two statuses are expected and progress reads 50.
        bound.setProgress("key", 40, CacheStatus.DOWNLOADING);
        bound.setProgress("key", 50);
        host.runUntil(() -> true);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statuses());
        assertTrue(bound.hasItem("key"));
        assertFalse(bound.hasItem("other"));
        assertEquals(50, bound.getItem("key").progress);
        // An item with no file name yet has an empty path.
        assertEquals("", bound.getPath("key"));

        // An item counts as stored only once it has both a name and the kept flag.
        service.cache.setName("key", "key.mp3");
        assertFalse(bound.isStored("key"));
        bound.setKept("key", true);
        assertTrue(bound.isStored("key"));
        assertEquals("key.mp3", bound.getName("key"));
        assertEquals(new File(bound.getDirectory(), "key.mp3").getPath(), bound.getPath("key"));
    }

    @Test
    public void dropsTheLeastRecentlyUsedItem() throws Exception {
        File dir = new File(service.getDirectory());
        dir.mkdirs();
        // The oldest item has a real file on disk and is kept.
        File oldest = new File(dir, service.cache.generateName("oldest.mp3"));
        Files.write(oldest.toPath(), AndroidHost.SONG);
        service.cache.setName("oldest.mp3", oldest.getName());
        service.setKept("oldest.mp3", true);
        // a folder that holds a file can't be deleted
        File folder = new File(dir, service.cache.generateName("folder"));
        new File(folder, "inside").mkdirs();
        service.cache.setName("folder", folder.getName());

        // The two items above plus key2 up to key(size - 1) fill the cache exactly. With a size of
        // 10, that is key2..key9, eight more, ten in all.
        for (int i = 2; i < defaultCacheSize(); ++i) {
            service.setKept("key" + i, false);
        }
        assertTrue(service.hasItem("oldest.mp3"));
        // One item past the size evicts the least recently used, oldest.mp3, whose file is deleted
        // with a DELETED broadcast.
        service.setKept("one more", false);
        host.runUntilReceived(BROADCAST_ACTION_DELETED);
        assertFalse(oldest.exists());
        assertFalse(service.hasItem("oldest.mp3"));
        assertTrue(service.hasItem("folder"));

        // The next item over evicts "folder". Deleting the non-empty directory fails, and the
        // error message names its absolute path.
        service.setKept("and another", false);
        host.runUntilReceived(BROADCAST_ACTION_ERROR);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                host.last(BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        // The folder is removed by hand since the service couldn't delete it.
        new File(folder, "inside").delete();
        folder.delete();
    }
}
