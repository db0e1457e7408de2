/*
 * Returns the system ANDROID_ID. When that is null, it falls back to an id generated once and kept
 * in the default shared preferences under "deviceId", so later calls return the same value.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.beldarix.application.EbookApplication;

/**
 * 设备唯一标识(游客账号的依据，每次启动都相同)
 */
public class DeviceId {
    public static String getDeviceId() {
        Context context = EbookApplication.getInstance();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            id = pref.getString("deviceId", null);
            if (id == null) {
                id = IDUtils.generateId();
                // commit writes synchronously, so the id is saved before it is returned.
                pref.edit().putString("deviceId", id).commit();
            }
        }
        return id;
    }
}
