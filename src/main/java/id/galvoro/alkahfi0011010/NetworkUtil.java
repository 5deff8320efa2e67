/*
 * Answers whether a connected network is active, through a static application context set once at
 * startup.
 */
package id.galvoro.alkahfi0011010;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager of the application context it is handed once.
 */
public class NetworkUtil {
    private static Context context;

    /**
     * This must be called before isNetworkAvailable, which uses the context without a null check.
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as unavailable.
        return network != null && network.isConnected();
    }
}
