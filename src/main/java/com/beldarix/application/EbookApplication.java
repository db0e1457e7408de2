/*
 * Process-wide application object. onCreate stores the instance in a static field that the static
 * helpers and the Settings holder read. It also owns a Volley RequestQueue, created on the first
 * request, that requests join under a tag so they can be cancelled together. It records the last
 * brightness written to a window. Settings builds ReadSettings and UserSettings lazily from that
 * instance, so they are usable only after onCreate.
 */
package com.beldarix.application;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.beldarix.read.ReadSettings;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.UserSettings;

/**
 * 应用程序: 网络请求队列、全局亮度和设置
 */
public class EbookApplication extends Application {
    private static EbookApplication instance;
    private RequestQueue requestQueue;
    /** 当前应用的亮度 */
    public float brightness;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Static fields outlive an Application object while the class stays loaded. Clearing them
        // makes the getters rebuild the settings on the new instance instead of returning objects
        // made with an earlier context.
        Settings.readSettings = null;
        Settings.userSettings = null;
    }

    public static EbookApplication getInstance() {
        return instance;
    }

    /** 把阅读设置里的亮度应用到界面(系统自动亮度时不设置) */
    public static void applyBrightness(Activity activity) {
        // Under system auto-brightness, neither the window nor the stored brightness field is
        // touched.
        if (UIHelper.isAutoBrightness(activity)) {
            return;
        }
        // Defaults to 0.5 when nothing has been saved; screenBrightness takes values from 0 to 1.
        float value = Settings.getReadSettings().getBrightness();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = value;
        activity.getWindow().setAttributes(params);
        instance.brightness = value;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The queue is created on the first request, so cancelRequests before any add finds no
        // queue and does nothing.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The tag is what cancelRequests later matches in cancelAll.
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /** 阅读、用户和应用的设置 */
    public static class Settings {
        private static ReadSettings readSettings;
        private static UserSettings userSettings;

        public static ReadSettings getReadSettings() {
            // Built on first use and reused until the next Application.onCreate clears it.
            if (readSettings == null) {
                readSettings = new ReadSettings(instance);
            }
            return readSettings;
        }

        public static UserSettings getUserSettings() {
            if (userSettings == null) {
                userSettings = new UserSettings(instance);
            }
            return userSettings;
        }

        /**
         * Returns the same UserSettings object as getUserSettings.
         */
        public static UserSettings getAppSettings() {
            return getUserSettings();
        }
    }
}
