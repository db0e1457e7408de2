/*
 * Measures and deletes the app's cache storage: the internal cache dir, the folder returned by
 * FileUtils.getCacheFolder, and the external cache dir. getTotalCacheSize sums these recursively
 * through calcFileSize and turns the byte count into a label with formatSize. clearAllCache
 * removes the same places on a background thread.
 */
package com.beldarix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class ClearFileManager {

    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = calcFileSize(context.getCacheDir());
        cacheSize += calcFileSize(FileUtils.getCacheFolder(context));
        // The external cache is only counted while external storage is mounted.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheSize += calcFileSize(context.getExternalCacheDir());
        }
        return formatSize(cacheSize);
    }

    /**
     * 删除 内存中的缓存以及 sd卡中的缓存
     */
    public static void clearAllCache(final Context context) {
        // Deletion runs on a new thread and this method returns at once, so a size read straight
        // after may still count files not yet removed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFile(context.getCacheDir());
                FileUtils.deleteAllFiles(context);
                deleteFile(context.getExternalCacheDir());
            }
        }).start();
    }

    /**
     * 递归方式删除文件
     */
    public static void deleteFile(File file) {
        // A null argument is ignored.
        if (file == null) {
            return;
        }
        if (file.isFile() && file.exists()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                // Children go first because a directory can only be deleted once it is empty.
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
                // When listFiles returns null, the directory is removed directly without walking
                // it.
                file.delete();
            }
        }
    }

    /**
     * 递归方式计算文件大小
     */
    public static long calcFileSize(File file) throws Exception {
        // Regular files add their length and subdirectories recurse. If listFiles returns null,
        // the exception is caught and printed, and the bytes counted so far are returned.
        long size = 0;
        try {

            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + calcFileSize(fileList[i]);

                } else {
                    size = size + fileList[i].length();

                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化缓存文件大小
     */
    public static String formatSize(double size) {
        String unit;
        String value;
        // Each step divides by 1024. Below 1024 bytes the result is "0K". For example, 1536 bytes
        // gives 1.5 KB, which prints as "1.50KB".
        double KB = size / 1024;
        if (KB < 1) {
            value = "0K";
            return value;
        }
        double MB = KB / 1024;
        if (MB < 1) {
            // Double.toString is passed to BigDecimal so that two-place HALF_UP rounding acts on
            // the printed decimal form of the value.
            BigDecimal bg = new BigDecimal(Double.toString(KB));
            String dou = bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            unit = "KB";
            value = dou + unit;
            return value;
        }
        double GB = MB / 1024;
        if (GB < 1) {
            BigDecimal bg = new BigDecimal(Double.toString(MB));
            String dou = bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            unit = "MB";
            value = dou + unit;
            return value;
        }
        double TB = GB / 1024;
        if (TB < 1) {
            BigDecimal bg = new BigDecimal(Double.toString(GB));
            String dou = bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            unit = "GB";
            value = dou + unit;

            return value;
        } else {
            // Sizes of 1024 GB and more are shown in TB.
            BigDecimal bg = new BigDecimal(TB);
            String dou = bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            unit = "TB";
            value = dou + unit;
            return value;

        }

    }

}
