/*
 * Horizontal LinearLayout that scrolls its own content to show either the catalog panel or the
 * reading area. jumpTo moves at once, slideTo animates through a Scroller that computeScroll
 * advances on each redraw, and slideBy follows a drag. xFinal records the target, so callers know
 * which panel will show before an animation ends.
 */
package com.beldarix.read;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 阅读页的左右滑动容器：左边是目录面板，右边是阅读区域
 */
public class ReadSlidingView extends LinearLayout {
    private Scroller scroller;
    private int xFinal;

    public ReadSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        scroller = new Scroller(context);
    }

    /** RelativeLayout 会把宽度限制在自己以内, 这里按 ReadActivity 设的宽度(两屏)量 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a positive width replaces the spec; MATCH_PARENT and WRAP_CONTENT are negative and
        // keep the parent's spec.
        if (getLayoutParams().width > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** 直接滚到(x, y) */
    public void jumpTo(int x, int y) {
        // Stops any running animation, which would otherwise pull the view back on the next
        // computeScroll.
        scroller.forceFinished(true);
        xFinal = x;
        scrollTo(x, y);
    }

    /** 动画滑到(x, y) */
    public void slideTo(int x, int y) {
        scroller.forceFinished(true);
        xFinal = x;
        // startScroll takes deltas; going from scrollX 1080 to 0 gives dx -1080.
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        invalidate();
    }

    public void slideBy(int dx, int dy) {
        scroller.forceFinished(true);
        scrollBy(dx, dy);
        // After a drag, the target is wherever the content stopped.
        xFinal = getScrollX();
    }

    @Override
    public void computeScroll() {
        // Returns true while the animation runs; invalidate keeps redraws, and so this loop, going
        // until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /** 滑动的目标位置，0 表示显示目录 */
    public int getXFinal() {
        return xFinal;
    }

    public int getXposition() {
        return getScrollX();
    }
}
