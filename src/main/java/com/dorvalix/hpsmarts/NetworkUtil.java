/*
 * Reduces the device's active network to one of three codes, which Config.canDownloadData uses to
 * decide whether the app may go online.
 */
package com.dorvalix.hpsmarts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as not
        // connected.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is present but not connected also gives TYPE_NOT_CONNECTED.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
            // wifi, ethernet and the like
            return TYPE_WIFI;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * A readable message for the same three states.
     */
    public static String getConnectivityStatusString(Context context) {
        int status = getConnectivityStatus(context);
        if (status == TYPE_WIFI)
            return "Wifi enabled";
        else if (status == TYPE_MOBILE)
            return "Mobile data enabled";
        return "Not connected to Internet";
    }
}
