package com.beldarix.read;

/**
 * 翻页指示器接口
 */
public interface PageIndicator extends LimitViewPager.OnPageChangeListener {

}
