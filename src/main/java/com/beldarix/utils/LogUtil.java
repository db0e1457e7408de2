/*
 * Wrappers around Android's Log that put a fixed marker in front of every tag. There are also
 * helpers that print a throwable's stack trace and append a line of text to a file in a fixed
 * external-storage directory.
 */
package com.beldarix.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 日志工具类
 */
public class LogUtil {
    /**
     * The logging methods below take their own TAG parameter, which hides this field, so they
     * never use it.
     */
    public static final String TAG = LogUtil.class.getSimpleName();

    /**
     * 调试日志
     *
     * @param message
     */
    public static void logDebug(String TAG, String message) {
        Log.d("======" + TAG, message);
    }

    /**
     * 信息日志
     *
     * @param message
     */
    public static void logInfo(String TAG, String message) {
        Log.i("======" + TAG, message);
    }

    /**
     * 错误日志
     *
     * @param message
     */
    public static void logError(String TAG, String message) {
        Log.e("======" + TAG, message);
    }

    /**
     * 错误异常
     *
     * @param ex
     */
    public static void logException(Throwable ex) {
        if (ex != null) {
            // Goes to standard error through printStackTrace, not through Log, so it carries no
            // tag. A null throwable is ignored.
            ex.printStackTrace();
        }
    }

    /**
     * 将文件的错误内容写入到文件中
     *
     * @param fileName 文件名
     * @param content  文件的内容
     */
    public static void writeLogToFile(String fileName, String content) {
        // Nothing is written, and the directory is not created, when Strings.isEmpty reports the
        // content as empty.
        if (Strings.isEmpty(content)) {
            return;
        }

        try {
            String sdpath = "/sdcard/booknoverls/";
            File file_path = new File(sdpath);
            if (!file_path.exists()) {
                file_path.mkdirs();
            }
            // Opens in append mode, so each call adds its content and a line break after what the
            // file already holds.
            FileWriter fileWriter = new FileWriter(sdpath + fileName, true);
            try {
                BufferedWriter writer = new BufferedWriter(fileWriter);
                writer.write(content);
                writer.newLine();
                writer.close();
            } finally {
                // Closing the BufferedWriter first flushes its buffer. This finally still closes
                // the underlying writer if writing throws.
                fileWriter.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

    }
}
