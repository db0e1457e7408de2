/*
 * Reading preferences kept in SharedPreferencesUtils under fixed keys. Each getter supplies its
 * own default when the key has never been written. Instances share no cached values, so a value
 * written through one instance is read back by any other. The constructor also sets the static
 * default text size.
 */
package com.beldarix.read;

import android.content.Context;

import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.XmUtils;

/**
 * 阅读设置
 */
public class ReadSettings {
    /** 默认字号(按屏幕缩放) */
    public static int defaultTextSize;
    private SharedPreferencesUtils preferences;

    public ReadSettings(Context context) {
        preferences = SharedPreferencesUtils.getInstance(context);
        // The static is overwritten on every construction. The textSize default therefore follows
        // the context of the most recently built instance.
        defaultTextSize = XmUtils.getScaledDimension(context);
    }

    public float getBrightness() {
        // EbookApplication.applyBrightness writes this value directly to the window's
        // screenBrightness.
        return preferences.getFloat("brightness", 0.5f);
    }

    public void setBrightness(float brightness) {
        preferences.putFloat("brightness", brightness);
    }

    public int getTextSize() {
        return preferences.getInt("textSize", defaultTextSize);
    }

    public void setTextSize(int size) {
        preferences.putInt("textSize", size);
    }

    /** 行间距(10~50) */
    public int getLineSpacing() {
        return preferences.getInt("lineSpacing", 20);
    }

    public void setLineSpacing(int spacing) {
        preferences.putInt("lineSpacing", spacing);
    }

    /** 段间距 */
    public int getParagraphSpacing() {
        // Read-only here; the default is 30.
        return preferences.getInt("paragraphSpacing", 30);
    }

    /** 白天主题序号(0~4) */
    public int getThemeIndex() {
        return preferences.getInt("themeIndex", 0);
    }

    public void setThemeIndex(int index) {
        preferences.putInt("themeIndex", index);
    }

    public boolean isNightMode() {
        return preferences.getBoolean("nightMode", false);
    }

    public void setNightMode(boolean nightMode) {
        preferences.putBoolean("nightMode", nightMode);
    }

    /** 夜间遮罩开关 */
    public boolean isNightModelOn() {
        // A key separate from nightMode. ReadBaseActivity.isNightMaskEnabled reads this one.
        return preferences.getBoolean("nightModelOn", false);
    }

    public void setNightModelOn(boolean on) {
        preferences.putBoolean("nightModelOn", on);
    }

    /** 自动翻页间隔(毫秒) */
    public int getAutoReadSpeed() {
        // The default of 10000 is ten seconds per page.
        return preferences.getInt("autoReadSpeed", 10000);
    }

    public void setAutoReadSpeed(int speed) {
        preferences.putInt("autoReadSpeed", speed);
    }
}
