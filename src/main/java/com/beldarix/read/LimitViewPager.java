/*
 * ViewPager subclass that adds only the constructor used for layout inflation and behaves like a
 * plain ViewPager.
 */
package com.beldarix.read;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 翻页容器(PageIndicator 用它的 OnPageChangeListener)
 */
public class LimitViewPager extends ViewPager {

    public LimitViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
