package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {


    /**
     * Check for Internet connectivity.
     *
     * @param context the context
     * @return true, if is online
     */
    public static boolean isOnline(Context context) {
        // No active network counts as offline. Otherwise the result is that network's connected
        // state.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

}
