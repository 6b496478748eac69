/*
 * Tests FileDownloader on its own, with the extra keys it reads written out here. Each test starts
 * the downloader with a source URI and a target path. runToEnd then drives the host until a
 * DOWNLOADED or ERROR broadcast arrives and returns the error message. The tests cover the
 * broadcast order and byte counts of a good download, a folder as the target, HTTP and MIME-type
 * failures, missing parameters, refusal to overwrite, and cancellation. Targets go in a JUnit
 * TemporaryFolder that is removed after each test.
 */
package com.zendatia.berywambeatbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * These strings must match the keys FileDownloader reads, or the downloader sees no source or
     * target.
     */
    private static final String EXTRA_FROM_URI = "com.zendatia.berywambeatbox.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.zendatia.berywambeatbox.extra.TO_PATH";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent download(String fromUri, String toPath) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath);
    }

    /**
     * Returns null after a successful download, and otherwise the ERROR_MESSAGE extra of the last
     * error broadcast.
     */
    private String runToEnd(Intent intent) throws InterruptedException {
        host.start(intent);
        host.runUntil(() -> host.last(FileDownloader.BROADCAST_DOWNLOADED) != null
                || host.last(FileDownloader.BROADCAST_ERROR) != null);
        Intent error = host.last(FileDownloader.BROADCAST_ERROR);
        return error != null ? error.getStringExtra("com.zendatia.berywambeatbox.extra.ERROR_MESSAGE") : null;
    }

    @Test
    public void downloadsToAPathAndIntoAFolder() throws Exception {
        File toFile = new File(folder.getRoot(), "a.mp3");
        runToEnd(download(host.url + "song.mp3", toFile.getPath()));
        // The small song arrives with a single PROGRESS broadcast, whose progress and total both
        // equal SONG.length.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), host.actions());
        Intent progress = host.last(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(AndroidHost.SONG.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AndroidHost.SONG.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(AndroidHost.SONG, Files.readAllBytes(toFile.toPath()));

        host.broadcasts.clear();
        // When the target is a directory, the file takes the URI's last path segment. Here
        // music/tune.mp3 lands at the folder's tune.mp3, and the DOWNLOADED broadcast gives its
        // absolute path.
        runToEnd(download(host.url + "music/tune.mp3", folder.getRoot().getPath()));
        File inFolder = new File(folder.getRoot(), "tune.mp3");
        assertEquals(inFolder.getAbsolutePath(), host.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(AndroidHost.SONG, Files.readAllBytes(inFolder.toPath()));
    }

    @Test
    public void reportsErrors() throws Exception {
        File toFile = new File(folder.getRoot(), "a.mp3");
        // A 404 shows in the message, and no partial file is left behind.
        assertTrue(runToEnd(download(host.url + "missing.mp3", toFile.getPath())).contains("404"));
        assertFalse(toFile.exists());

        host.broadcasts.clear();
        // The server serves page.html as text/html. Listing that type as unacceptable makes the
        // download fail with a message naming it, and no file is written.
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        String message = runToEnd(download(host.url + "page.html", toFile.getPath())
                .putStringArrayListExtra("com.zendatia.berywambeatbox.extra.UNACCEPTABLE_MIME_TYPES", refused));
        assertTrue(message, message.contains("text/html"));
        assertFalse(toFile.exists());

        host.broadcasts.clear();
        // A null source URI fails with the invalid-parameters message.
        assertEquals(host.app.getString(R.string.error_invalid_parameters), runToEnd(download(null, toFile.getPath())));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File toFile = folder.newFile("old.mp3");
        // With OVERWRITE false and the target already there, only DOWNLOADED is broadcast and the
        // existing empty file keeps length 0.
        runToEnd(download(host.url + "song.mp3", toFile.getPath()).putExtra("com.zendatia.berywambeatbox.extra.OVERWRITE", false));
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), host.actions());
        assertEquals(0, toFile.length());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // a cancel for another download leaves this one be, and is no request of its own
        FileDownloader other = host.start(download(host.url + "song.mp3", new File(folder.getRoot(), "song.mp3").getPath()));
        host.start(new Intent("com.zendatia.berywambeatbox.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, host.url + "slow.mp3"));
        // The cancel is the second start command, so a stopSelf id of 2 means the service has
        // finished with both commands.
        host.runUntil(() -> shadowOf(other).getStopSelfId() == 2);
        host.runUntil(() -> true);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), host.actions());

        host.broadcasts.clear();
        File toFile = new File(folder.getRoot(), "slow.mp3");
        FileDownloader downloader = host.start(download(host.url + "slow.mp3", toFile.getPath()));
        // The latch opens once the server has the slow.mp3 request, so the cancel reaches a
        // download under way.
        assertTrue(host.slowRequested.await(5, TimeUnit.SECONDS));
        host.start(new Intent("com.zendatia.berywambeatbox.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, host.url + "slow.mp3"));
        // The cancel makes the service stop itself at once.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        host.destroy(FileDownloader.class);
        // After the cancel and the destroy, three broadcasts are expected: DOWNLOADING, then
        // CANCELLED twice. The partial target is gone.
        host.runUntil(() -> host.broadcasts.size() == 3);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_CANCELLED,
                FileDownloader.BROADCAST_CANCELLED), host.actions());
        assertFalse(toFile.exists());
    }
}
