/*
 * Sorts the active connection into one of six constants: none, Wi-Fi, or a mobile generation taken
 * from the telephony subtype.
 */
package com.beldarix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public class IntenetUtil {
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_2G = 2;
    public static final int NETWORN_3G = 3;
    public static final int NETWORN_4G = 4;
    public static final int NETWORN_MOBILE = 5;

    /** 0 无网络, 1 WIFI, 2 2G, 3 3G, 4 4G, 5 其他移动网络 */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not connected all give
        // 0.
        if (info == null || !info.isConnected()) {
            return NETWORN_NONE;
        }
        // Every other connection type, not only mobile, goes through the subtype switch below.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORN_WIFI;
        }
        // The subtype decides the generation; for example HSPA gives 3G and EDGE gives 2G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORN_2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORN_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                // LTE is the only subtype mapped to 4G.
                return NETWORN_4G;
            // Any subtype not listed, including an unknown one (0), gives 5.
            default:
                return NETWORN_MOBILE;
        }
    }
}
