/*
 * Answers connectivity questions from the active network reported by the system
 * ConnectivityManager. Every check goes through getNetworkInfo and treats a null result, meaning
 * no active network, as false.
 */
package com.jalnovia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * 是否是移动网络连接
     * @param context
     * @return
     */
    public static boolean isMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // Unlike the other checks this does not require isConnected, so a mobile network that is
        // still connecting also counts.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 是否是WIFI连接
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, which every caller above handles.
        return connectivityManager.getActiveNetworkInfo();
    }
}
