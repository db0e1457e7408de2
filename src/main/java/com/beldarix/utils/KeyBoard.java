/*
 * Hides the soft keyboard that belongs to whichever view currently has focus in the given
 * activity.
 */
package com.beldarix.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘常用操作工具类
 */
public class KeyBoard {

    /**
     * 隐藏软键盘
     */

    public static void hideSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The context must be an Activity because it is cast here; with no focused view there is
        // no window token to pass, so nothing is hidden.
        if (imm != null && ((Activity) context).getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
