/*
 * Recycles a bitmap, skipping null and already recycled ones, so repeated calls do no harm.
 */
package com.beldarix.utils;

import android.graphics.Bitmap;

/**
 * 图片工具
 */
public class BitmapUtil {
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
