/*
 * Two helpers: decodeContent turns HTML line breaks and non-breaking space entities into plain
 * text, and downloadText fetches a url and decodes the body as GBK.
 */
package com.beldarix.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 章节文本的下载与解码
 */
public class DownLoadFile {
    /** 把网页格式的章节内容转成分段的文本 */
    public static String decodeContent(String content) {
        // Case-insensitive, with an optional space and slash, so "a<BR />b&nbsp;c\r\n" becomes
        // "a\nb c\n".
        return content.replaceAll("(?i)<br\\s*/?>", "\n").replace("&nbsp;", " ").replace("\r\n", "\n");
    }

    /** 下载章节的 txt 文件(GBK 编码)，失败时返回 null */
    public static String downloadText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Five seconds each for connecting and for reading.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("GBK");
        } catch (Exception e) {
            LogUtil.logError("DownLoadFile", "下载章节失败：" + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including early returns.
                conn.disconnect();
            }
        }
    }
}
