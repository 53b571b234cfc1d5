/*
 * Static checks used before the audio cache or a download is used. Storage state comes from
 * Environment and needs no context, while network state goes through the application context saved
 * by init, so init must run before isDownloadAllowed.
 */
package com.solretia.son;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Tells whether the audio cache can be used (its storage is mounted) and whether downloads can
 * start (a network is connected).
 */
final class ConnectivityUtils {
    /** The application context, set by every screen's onCreate before the screen asks. */
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the screen itself avoids holding a screen
        // after it is destroyed.
        appContext = context.getApplicationContext();
    }

    /** True when the external storage that holds the cached files is mounted. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a network is connected, so queued downloads can start. */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
