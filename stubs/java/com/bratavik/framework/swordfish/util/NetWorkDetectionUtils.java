/* Stand-in for the maker's swordfish framework: network availability check. */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkDetectionUtils {
    private NetWorkDetectionUtils() {
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean checkNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
