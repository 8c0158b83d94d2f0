/*
 * Looks up the ConnectivityManager on every call instead of caching it, and returns its active
 * NetworkInfo, or null when the service or an active network is missing.
 */
package polaris.downloader.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The engine's view of the device's connectivity.
 */
public class NetworkMonitor {

    private final Context context;

    public NetworkMonitor(Context context) {
        // Prefers the application context, so a long-lived monitor does not hold on to an
        // Activity; falls back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
