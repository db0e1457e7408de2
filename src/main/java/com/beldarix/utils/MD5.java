/*
 * Hashes the string's UTF-8 bytes with commons-codec and returns the 32-character lowercase hex
 * digest; a null argument throws.
 */
package com.beldarix.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 加密
 */
public class MD5 {
    /** 32位小写的 MD5 */
    public static String getMD5(String s) {
        return DigestUtils.md5Hex(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
