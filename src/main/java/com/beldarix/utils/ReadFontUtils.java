/*
 * Loads the reading typeface from the font file name saved in preferences. It falls back to
 * Typeface.DEFAULT when the name is "default.ttf", when the file is missing, or when loading
 * throws.
 */
package com.beldarix.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * 阅读界面字体处理工具类
 */
public class ReadFontUtils {
    private static ReadFontUtils instance = null;

    /**
     * Created on the first call and then reused for every later call.
     */
    public static ReadFontUtils getInstance() {
        if (instance == null) {
            instance = new ReadFontUtils();
        }
        return instance;
    }

    /**
     * 加载字体
     * @param context
     */
    public Typeface loadTypeface(Context context) {
        Typeface face = null;
        File fontdir = FileUtils.getFontRecordDir(context);
        String fontFileName = SharedPreferencesUtils.getCheckFontfileName(context);
        if ("default.ttf".equals(fontFileName)) {
            face = Typeface.DEFAULT;
        } else {
            // The saved name is resolved inside the font record directory, so it is expected to be
            // a bare file name rather than a path.
            File tempFile = new File(fontdir.getPath().toString(), fontFileName);
            if (!tempFile.exists()) {
                face = Typeface.DEFAULT;
            } else {
                try {
                    face = Typeface.createFromFile(tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    face = Typeface.DEFAULT;
                }
            }
        }
        return face;
    }
}
