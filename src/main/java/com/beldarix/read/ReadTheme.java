/*
 * Describes reading colours: a background, which is a drawable resource or a colour depending on
 * backgroundType, a text colour, a divider drawable and a status bar flag. The factories build
 * five day themes and one night theme, all with colour backgrounds (type 1). Some getters return
 * the same resource for every theme.
 */
package com.beldarix.read;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.beldarix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读主题：背景、文字颜色和面板用到的图片
 */
public class ReadTheme {
    /**
     * The same int is a resource id or an ARGB colour, depending on backgroundType.
     */
    private int background;
    /** 0: 背景是图片资源, 其他: 背景是颜色值 */
    private int backgroundType;
    private int textColor;
    private int dividerLineRes;
    private boolean statusBarStyle;

    public ReadTheme(int background, int backgroundType, int textColor, int dividerLineRes, boolean statusBarStyle) {
        this.background = background;
        this.backgroundType = backgroundType;
        this.textColor = textColor;
        this.dividerLineRes = dividerLineRes;
        this.statusBarStyle = statusBarStyle;
    }

    /** 五个白天主题：羊皮纸、灰、绿、蓝、粉 */
    public static List<ReadTheme> createDayThemes() {
        List<ReadTheme> themes = new ArrayList<ReadTheme>();
        // "#RRGGBB" parses to an opaque colour; type 1 makes getBackground wrap it in a
        // ColorDrawable.
        themes.add(new ReadTheme(Color.parseColor("#F3E9C6"), 1, Color.parseColor("#3E2F1C"), R.drawable.read_divider_day, true));
        themes.add(new ReadTheme(Color.parseColor("#E3E3E3"), 1, Color.parseColor("#333333"), R.drawable.read_divider_day, true));
        themes.add(new ReadTheme(Color.parseColor("#CCE8CF"), 1, Color.parseColor("#263826"), R.drawable.read_divider_day, true));
        themes.add(new ReadTheme(Color.parseColor("#D4E5F2"), 1, Color.parseColor("#1F2F3D"), R.drawable.read_divider_day, true));
        themes.add(new ReadTheme(Color.parseColor("#F7DCE0"), 1, Color.parseColor("#4A2A30"), R.drawable.read_divider_day, true));
        return themes;
    }

    /** 夜间主题 */
    public static ReadTheme createNightTheme() {
        // Uses the night divider and false for the status bar flag, unlike every day theme.
        return new ReadTheme(Color.parseColor("#1A1A1A"), 1, Color.parseColor("#5E5E5E"), R.drawable.read_divider_night, false);
    }

    public Drawable getBackground(Context context) {
        // With type 0, background must be a valid drawable resource id or the lookup fails; any
        // other type is treated as a colour.
        return backgroundType == 0 ? context.getResources().getDrawable(background) : new ColorDrawable(background);
    }

    public int getBackground() {
        return background;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getDividerLineRes() {
        return dividerLineRes;
    }

    public int getListDividerRes() {
        // Returns the same resource as getDividerLineRes.
        return dividerLineRes;
    }

    public int getPageNumberBackgroundRes() {
        // The same drawable for day and night themes.
        return R.drawable.read_page_number_bg;
    }

    public int getChapterItemBackground() {
        return R.drawable.read_chapter_item_bg;
    }

    /** 状态栏是否用深色字 */
    public boolean getStatusBarStyle() {
        return statusBarStyle;
    }
}
