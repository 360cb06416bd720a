/*
 * Answers whether the device has a connected network, based on the connectivity service's active
 * network. Both methods are static and need only a Context.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's active network
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * @return the active network, or null when there is none
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that case is treated as having no network.
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    /**
     * @return <code>true</code> when the active network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
