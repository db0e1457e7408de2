/*
 * Small helpers: a reusable per-thread StringBuilder and a switch between fullscreen and normal
 * window modes for an activity.
 */
package com.beldarix.utils;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.beldarix.activity.BaseActivity;

/**
 * 各种小工具类
 */
public class MiscUtils {

    /**
     * Each thread gets its own builder, created on its first request, so builders are never shared
     * across threads.
     */
    private static final ThreadLocal<StringBuilder> threadLocalBuilder = new ThreadLocal<StringBuilder>();


    /**
     * 获取本线程的StringBuilder
     */
    public static StringBuilder getThreadBuilder() {
        StringBuilder stringBuilder = threadLocalBuilder.get();
        if (null == stringBuilder) {
            stringBuilder = new StringBuilder();
            threadLocalBuilder.set(stringBuilder);
        }
        // Resetting the length reuses the buffer, so a caller must finish with the returned
        // builder before calling again on the same thread, because the next call empties it.
        stringBuilder.setLength(0);
        return stringBuilder;
    }

    /***
     * 切换全屏模式
     *
     * @param fullScreen 是否全屏
     * @param act
     */
    public static void setFullScreen(boolean fullScreen, BaseActivity act) {

        Window window = act.getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Both branches edit the flags of the window's current attributes and write them back with
        // setAttributes so they take effect; on API 14 and above the system bars are also dimmed
        // or restored.
        if (fullScreen) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            window.setAttributes(lp);
        } else {
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            }
            window.setAttributes(lp);
        }

    }
}
