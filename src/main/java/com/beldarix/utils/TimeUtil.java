/*
 * Turns a millisecond timestamp into a Chinese relative-time label, using the gap to the current
 * time in whole seconds.
 */
package com.beldarix.utils;

import java.util.Date;

/**
 * 时间转换
 */
public class TimeUtil {

    /**
     * 相对时间转换
     *
     * @param times 毫秒时间戳
     *
     * @return
     */
    public static String formatRelativeTime(long times) {

        String result = null;
        // A zero or negative timestamp gives the just-now label. So does any gap under 60 seconds,
        // including timestamps in the future.
        if (times <= 0) {
            result="刚刚";
        } else {
            long now = new Date().getTime();
            long l = (now - times) / 1000;// 秒
            if (l < 60) {
                result="刚刚";
            } else if (l >= 60 && l < 3600) {
                result = String.valueOf((int) l / 60) + "分钟前";
            } else if (l >= 3600 && l < 3600 * 24) {
                result = String.valueOf((int) l / 3600) + "小时前";
            } else if (l >= 3600 * 24 && l < 3600 * 24 * 30) {
                result = String.valueOf((int) l / 3600 / 24) + "天前";
            } else if (l >= 3600 * 24 * 30 && l < 3600 * 24 * 30 * 12) {
                // A month counts as 30 days and a year as 12 such months (360 days), using integer
                // division. For example, a 400-day gap gives 1 year.
                result = String.valueOf((int) l / 3600 / 30 / 24) + "个月前";
            } else if (l >= 3600 * 24 * 30 * 12) {
                result = String.valueOf((int) l / 3600 / 12 / 30 / 24) + "年前";
            }
        }
        return result;
    }
}
