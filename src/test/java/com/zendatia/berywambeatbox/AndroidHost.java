/*
 * Stands in for the Android system during Robolectric tests of the cache and download services.
 * The constructor registers a recorder for the given broadcast actions and starts a local HTTP
 * server. runUntil then repeatedly idles the main looper, starts the services queued through
 * startService, and destroys each service whose last stopSelf matches its latest start id, until a
 * condition holds or ten seconds pass. close must end each test: it destroys services, drops
 * unstarted ones, unregisters the recorder and stops the server.
 */
package com.zendatia.berywambeatbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for a run: starts each service that the code starts from its recorded
 * Intent, destroys it once it stops itself, delivers the local broadcasts, and serves files on
 * 127.0.0.1.
 */
class AndroidHost {
    /**
     * The body that each ordinary path serves and that /slow sends 20 times.
     */
    static final byte[] SONG = "ID3 not really a song, but bytes all the same".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; filled on the main looper, so it grows during
     * runUntil passes.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /** Counted down when the slow file is asked for. */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    final String url;
    private final HttpServer server;
    /**
     * One controller per service class, matching Android's single instance of a running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each class; it is not reset when a service is destroyed.
     */
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AndroidHost(String... actions) throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The services add CATEGORY_DEFAULT to their broadcasts, and an Intent matches only a
        // filter that holds all its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, so a download can be refused by
            // content type; everything else is audio/mpeg.
            String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
            exchange.getResponseHeaders().add("Content-Type", type);
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Counted down before any byte goes out, so a test can wait until the slow
                // download has begun.
                slowRequested.countDown();
                // A length of 0 means a chunked body of unknown length, so the client sees no
                // Content-Length; the 20 writes, 50 ms apart, take about a second.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 20; ++i) {
                        out.write(SONG);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            } else {
                // A fixed length, so the client gets a Content-Length equal to SONG's size.
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the Intent's service as Android does, creating it when it isn't running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // The service class comes from the Intent's component, which must be set.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(type);
            // A running service is reused and gets only a new onStartCommand, as Android does.
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            // Start ids count 1, 2, 3 per class, so a stopSelf id can be matched against the
            // latest one.
            int startId = startIds.merge(type, 1, Integer::sum);
            controller.get().onStartCommand(intent, 0, startId);
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys the running service of that type, as Android does once it called stopSelf(). */
    void destroy(Class<?> type) {
        running.remove(type).destroy();
    }

    /** Runs the main looper, and the services started meanwhile, until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // Ten seconds in all, after which the test fails, listing the broadcasts so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what is posted to the main thread, such as local broadcasts and AsyncTask
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Starts every service requested since the last pass, including ones started by a
            // service just handled.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            running.entrySet().removeIf(entry -> {
                // A service is destroyed only when its last stopSelf id equals its latest start
                // id, as Android stops a service only on stopSelf of the newest start; a service
                // with starts still queued stays.
                boolean stopped = shadowOf(entry.getValue().get()).isStoppedBySelf()
                        && shadowOf(entry.getValue().get()).getStopSelfId() == startIds.get(entry.getKey());
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            // Gives the services' worker threads and the HTTP server time to progress between
            // passes.
            Thread.sleep(10);
        }
    }

    void runUntilReceived(String action) throws InterruptedException {
        runUntil(() -> last(action) != null);
    }

    Intent last(String action) {
        // Searches newest first, so the latest broadcast of that action wins; gives null when none
        // has come.
        for (int i = broadcasts.size() - 1; i >= 0; --i) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Ends the run as the process would end: what is still to start never starts. */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Drains the queue without starting anything.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Stops at once, without waiting for exchanges in progress such as a slow download.
        server.stop(0);
    }
}
