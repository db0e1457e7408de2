/*
 * UI helpers for dp-to-pixel conversion with a cached density, screen and status-bar measurements,
 * and throttled toasts posted to the UI thread. They also create and dismiss loading dialogs and
 * check the system auto-brightness setting. The density and the last toast time are static fields,
 * so every caller in the process shares them. The dialog helpers hold no dialog themselves:
 * callers keep the returned Dialog and pass it back to replace or dismiss it.
 */
package com.beldarix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.beldarix.application.EbookApplication;
import com.beldarix.read.ProgressDialog;

/**
 * 界面相关的工具类——窗口、提示、对话框
 */
public class UIHelper {
    /**
     * Stays zero until dp2px first runs, then holds the application's display density for the rest
     * of the process.
     */
    private static float density;
    private static long lastToastTime = 0;

    /**
     * 像素和密度无关像素的转换方法
     *
     * @param dp
     * @return
     */
    public static int dp2px(int dp) {
        if (density <= 0) {
            density = EbookApplication.getInstance().getResources().getDisplayMetrics()
                    .density;
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, density 2.75
        // and 10 dp give 27.5 + 0.5 = 28.
        return (int) (density * dp + 0.5f);
    }

    /**
     * 获取屏幕高度
     *
     * @param context
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        // A non-Activity context has no window manager to use, so the resources' display metrics
        // are returned. An Activity reads the default display's metrics instead, or falls back to
        // the resources when its window manager is null.
        if (!(context instanceof Activity)) {
            return context.getResources().getDisplayMetrics().heightPixels;
        } else {
            WindowManager wm = ((Activity) context).getWindowManager();
            if (wm == null) {
                return context.getResources().getDisplayMetrics().heightPixels;
            }
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }

    }

    /**
     * 获取屏幕宽度
     *
     * @param context
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        // Same branching as getScreenHeight, but returns widths.
        if (!(context instanceof Activity)) {
            return context.getResources().getDisplayMetrics().widthPixels;
        } else {
            WindowManager wm = ((Activity) context).getWindowManager();
            if (wm == null) {
                return context.getResources().getDisplayMetrics().widthPixels;
            }
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }

    }

    /**
     * 无标题
     *
     * @param activity
     */
    public static void requestNoTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 显示Toast提示信息，两秒内只显示一次
     *
     * @param activity 目标Activity
     * @param message  提示信息
     */
    public static void showToastThrottled(Activity activity, String message) {
        // lastToastTime is static and updated only when a toast is actually shown. Calls within
        // 2000 ms of the last shown toast are therefore dropped across all activities, not per
        // activity.
        if (System.currentTimeMillis() - lastToastTime > 2000) {
            showToast(activity, message, Toast.LENGTH_SHORT);
            lastToastTime = System.currentTimeMillis();
        }
    }

    /**
     * 显示Toast提示信息
     *
     * @param activity 目标Activity
     * @param message  提示信息
     * @param duration Toast显示时长
     */
    public static void showToast(final Activity activity, final String message,
                                 final int duration) {

        // Posting through runOnUiThread lets callers use this from background threads; on the UI
        // thread it runs immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    /**
     * 显示加载提示框
     *
     * @param mDialog 需要先关闭的旧提示框
     * @param context 上下文环境
     */
    public static Dialog showProgressDialog(Dialog mDialog, Context context) {
        // Any old dialog is dismissed and a new one is always created. The caller must store the
        // returned dialog, because reassigning this parameter does not change the caller's
        // variable.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = ProgressDialog.createLoadingDialog(context);
        // This loading dialog closes on a touch outside it, unlike the message variant below.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        return mDialog;
    }

    /**
     * 显示加载提示框
     *
     * @param mDialog 需要先关闭的旧提示框
     * @param context 上下文环境
     * @param message 提示信息
     */
    public static Dialog showProgressDialogWithMessage(Dialog mDialog,
                                                       Context context, String message) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = ProgressDialog.createMessageDialog(context, message);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        return mDialog;
    }

    /**
     * 隐藏加载提示框
     *
     * @param mDialog
     */
    public static void dismissDialog(Dialog mDialog) {
        // 隐藏加载提示框
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.cancel();
        }
    }

    /**
     * 获取系统状态栏高度
     *
     * @param activity
     *
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try {
            // Uses reflection to read the resource id from the status_bar_height field of
            // Android's internal dimen class, then converts that resource to pixels.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");

            Object dimenInstance = dimenClass.newInstance();

            int resourceId =
                    Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance)
                            .toString());

            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the reflection or the resource lookup falls back to 25 dp, converted
            // through dp2px.
            statusBarHeight = UIHelper.dp2px(25);
        }
        return statusBarHeight;

    }

    /**
     * 判断屏幕是否是自动亮度调节
     *
     * @param context
     *
     * @return
     */
    public static boolean isAutoBrightness(Context context) {
        boolean automicBrightness = false;

        try {
            // True only when the brightness mode equals the automatic constant. If the setting is
            // missing, the exception is printed and false is returned.
            automicBrightness =
                    Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /**
     * 创建 ColorDrawable
     *
     * @param color
     *
     * @return
     */
    public static Drawable createColorDrawable(int color) {
        return new ColorDrawable(color);
    }

}
