/*
 * Asks the ConnectivityManager, through the application context, for the active network and
 * reports whether it is connected.
 */
package com.velraren.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkCheck {

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no default network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
