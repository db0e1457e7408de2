/*
 * Static helpers for color channels, network state, a screen-based size, the app version name and
 * readable file sizes; none of them keep state.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.beldarix.R;

public class XmUtils {
    public static void splitColorChannels(int color) {
        int blue, green, red;
        // Masks then shifts each byte: for 0x336699, red is 0x33, green 0x66 and blue 0x99; any
        // alpha byte is dropped by the masks.
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
    }

    /**
     * 检查网络状态
     *
     * @param context
     * @return 连接状态 true表示网络已连接 false表示断开连接
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connectStatus = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        // Reports disconnected when the service, the active network or its connected state is
        // missing.
        if (manager == null) {
            return connectStatus;
        }
        NetworkInfo activityNetwork = manager.getActiveNetworkInfo();
        if (activityNetwork != null) {
            if (activityNetwork.isConnected()) {
                if (activityNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    connectStatus = true;
                }
            }
        }
        return connectStatus;
    }

    /**
     * 设置状态栏文字深浅(小米 MIUI 系统才支持，其他系统不处理)
     *
     * @param darkText 是否深色文字
     */
    public static void setStatusBarStyle(boolean darkText) {
    }

    public static int getScaledDimension(Context mContext) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int maxDim;
        if (dm.widthPixels > dm.heightPixels) {
            maxDim = dm.widthPixels;
        } else {
            maxDim = dm.heightPixels;
        }
        // Scales the longer screen side by 5/320, so 1920 pixels gives 30; the result is never
        // below the text_margin dimension.
        int size = (int) ((5 * maxDim) / 320.0);// 按屏幕长边缩放
        int recommend = mContext.getResources().getDimensionPixelSize(R.dimen.text_margin);
        return size >= recommend ? size : recommend;
    }


    public static String getVersionName(Context mCotext) {
        String version = "";
        try {
            PackageManager pm = mCotext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mCotext.getPackageName(), 0);
            version = info.versionName;
            // A null or empty version name, or a failed lookup, yields an empty string.
            if (version == null || version.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return version;
    }

    // 显示文件大小M,KB
    public static String formatFileSize(long s) {
        String str = "";
        // Only sizes above 1 MiB use M, so exactly 1048576 prints 1024KB; 1572864 rounds 1.5 up to
        // 2M, and 500 bytes rounds to 0KB.
        if (s > 1024 * 1024) {
            double d = (double) s / (1024 * 1024);
            long b = Math.round(d);
            str = String.valueOf(b);
            str += "M";
        } else {
            double d = (double) s / 1024.0;
            long b = Math.round(d);
            str = String.valueOf(b);
            str += "KB";
        }
        return str;
    }

}
