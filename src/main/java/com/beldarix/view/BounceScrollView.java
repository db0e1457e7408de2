/*
 * Gives a ScrollView an elastic overscroll. While a drag continues at the top or bottom scroll
 * edge, the first child is shifted by half the finger movement, and on release it animates back to
 * the bounds saved when the pull began. originalRect is empty when nothing is pulled and holds the
 * bounds to restore otherwise.
 */
package com.beldarix.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 实现ScrollView回弹效果
 */
public class BounceScrollView extends ScrollView {

    //包裹的第一个View的引用
    private View contentView;

    // Y坐标点
    private float lastY;

    // 临时Rect
    private Rect originalRect = new Rect();

    /**
     * False until the first move of a gesture, so that move's offset is ignored.
     */
    private boolean hasMoved = false;

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() > 0) {
            // Without a child, touches go straight to the ScrollView.
            contentView = getChildAt(0);
        }
    }

//    ----------------------------------------------处理回弹核心----------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }
        handleTouch(ev);
        //将TouchEvent传递给ScrollView
        return super.onTouchEvent(ev);
    }

    /**
     * 处理触摸
     */
    public void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                float nowY = ev.getY();
                // Positive when the finger moves up; lastY is only refreshed on moves, so on the
                // first move it still holds the previous gesture's position, hence the zero below.
                int offsetY = (int) (lastY - nowY);
                if (!hasMoved){
                    offsetY = 0;//解决初始触摸第一次位移过大的问题
                }
                lastY = nowY;

                /***
                 * 滑动策略
                 */
                if (isAtScrollEdge()) {
                    int left = contentView.getLeft();
                    // Half of each movement is applied: a finger moving down 20 px gives offsetY
                    // -20 and shifts the child down 10 px.
                    int top = contentView.getTop() - offsetY/2;//位移减半
                    int right = contentView.getRight();
                    int bottom = contentView.getBottom() - offsetY/2;//位移减半

                    // Saved once per pull, before the first shift, so these are the unmoved
                    // bounds.
                    if (originalRect.isEmpty()) {
                        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                    }
                    contentView.layout(left, top, right, bottom);
                }
                hasMoved = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulled()) {
                    resetPosition();
                }
                hasMoved = false;
                break;

            default:
                break;
        }
    }

    /**
     * 利用动画回弹到最初位置
     */
    public void resetPosition() {
        // Y values are offsets from the laid-out position, and the layout is reset to originalRect
        // right after, so the 250 ms slide is drawn relative to the restored bounds.
        TranslateAnimation anim = new TranslateAnimation(
                0, 0, contentView.getTop(), originalRect.top
        );
        anim.setDuration(250);//动画持续的时间
        contentView.startAnimation(anim);
        //再设置控件真实的位置
        contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
        //重置，清空临时对象
        originalRect.setEmpty();
    }

    /**
     * 是否需要开启动画
     */
    public boolean isPulled() {
        return !originalRect.isEmpty();
    }

    /**
     * 是否滑动到了顶部或底部
     */
    public boolean isAtScrollEdge() {
        // 子控件高度与ScrollView高度之差，即最大滚动距离
        int offset = contentView.getMeasuredHeight() - this.getHeight();
        // 当前滚动位置
        int scrollY = this.getScrollY();
        // Max scroll is child height minus view height: a 1500 px child in a 1000 px view is at an
        // edge at scroll 0 or 500; when the child is shorter, only 0 matches.
        if (scrollY >= 0 && (scrollY == 0 || scrollY == offset)) {
            return true;
        } else {
            return false;
        }
    }
}
