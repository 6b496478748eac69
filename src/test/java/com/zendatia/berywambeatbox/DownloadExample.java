/*
 * Runs the download path once, using a JDK HttpServer on a free local port that returns the same
 * body for every path. A local-broadcast receiver prints each broadcast, and the test itself
 * starts the FileDownloader intent the service queued. The loop then idles the main looper, where
 * local broadcasts are delivered, until a DOWNLOADED or ERROR broadcast records a path. It gives
 * up after 1000 rounds of 10 ms, about ten seconds. Nothing is asserted; the printed lines are the
 * result.
 */
package com.zendatia.berywambeatbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The README's example: AudioCacheService downloads a file that this example serves on 127.0.0.1,
 * in Robolectric, the app's host here. It does Android's part and no more: it starts the
 * FileDownloader that the service asks for, and runs the main looper that delivers the broadcasts,
 * which it prints. Run it with: mvn -B -q test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    /**
     * The receiver sets this on the main looper and the polling loop reads it; it stays null until
     * the download ends either way.
     */
    private String landedAt;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, read back for the URI; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "a few bytes of audio".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client sees the whole size up front.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_ERROR}) {
            filter.addAction(action);
        }
        // A filter's categories only widen what it accepts, so this also lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // Prints the action's last segment, so an action ending in ".DOWNLOADED" prints as
                // DOWNLOADED, then the status or else the target path.
                System.out.println(intent.getAction().replaceAll(".*\\.", "") + " "
                        + (status != null ? status : intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                if (AudioCacheService.BROADCAST_ACTION_DOWNLOADED.equals(intent.getAction())
                        || AudioCacheService.BROADCAST_ACTION_ERROR.equals(intent.getAction())) {
                    // String.valueOf turns a missing path into "null", so an error without a path
                    // still ends the loop.
                    landedAt = String.valueOf(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
                }
            }
        }, filter);

        Intent download = new Intent("com.zendatia.berywambeatbox.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        System.out.println("download " + uri);
        Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        // Starting the service only queues the FileDownloader intent; it is fetched here and
        // started by hand.
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, downloaderIntent).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && landedAt == null; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);
        System.out.println("the file landed at " + landedAt + " (" + new File(landedAt).length() + " bytes)");
    }
}
