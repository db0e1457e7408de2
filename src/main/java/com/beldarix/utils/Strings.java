/*
 * String helpers: an empty check, a digits-only check and URL decoding with a fallback, plus a
 * shared footer time format and placeholder text.
 */
package com.beldarix.utils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;

/**
 * 字符串工具
 */
public class Strings {
    /** 阅读页脚的时间格式 */
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /** 标题或时间为空时的占位文字 */
    public static String DEFAULT_TEXT = "";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** 是否全是数字 */
    public static boolean isNumber(String s) {
        // Only the ASCII digits 0 to 9 match, so "-1", "1.5" and "" all give false.
        return !isEmpty(s) && s.matches("[0-9]+");
    }

    /** UTF-8 解码网页传来的文字，失败时原样返回 */
    public static String decode(String s) {
        try {
            // '+' becomes a space; a malformed % sequence throws, and the input is then returned
            // unchanged.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
