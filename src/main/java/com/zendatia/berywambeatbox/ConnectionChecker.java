/*
 * Answers whether an active network is connected. It reaches the system's ConnectivityManager
 * through the process's current Application rather than a passed Context.
 */
package com.zendatia.berywambeatbox;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now.
 */
final class ConnectionChecker {

    private ConnectionChecker() {
    }

    static boolean isAvailable() {
        Application application = ActivityThread.currentApplication();
        // No current Application counts as no connection.
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which also yields false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
