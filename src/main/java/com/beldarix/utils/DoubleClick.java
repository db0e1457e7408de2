package com.beldarix.utils;

/**
 * Filters repeated taps using one timestamp shared by every caller in the process.
 */
public class DoubleClick {

    private static long lastClickTime;

    public static boolean isDoubleClick() {
        boolean isDoubleClick = false;
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A tap within 500 ms returns true and leaves the timestamp unchanged. The window is
        // therefore measured from the last accepted tap.
        if (0 < timeD && timeD < 500)
            isDoubleClick = true;
        else
            lastClickTime = time;
        return isDoubleClick;
    }
}
