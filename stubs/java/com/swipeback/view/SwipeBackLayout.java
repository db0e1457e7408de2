// Stand-in for the SwipeBack library's layout: a drag from the left edge past a third of the width finishes the activity.
package com.swipeback.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    private final int edgeSize;
    private final int touchSlop;
    private boolean enabled = true;
    private boolean tracking, dragging;
    private float downX, downY;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
        if (!enable) {
            reset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) && dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (!tracking) {
            super.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /** Follows a touch that began at the left edge; returns whether this layout is tracking it. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                downX = ev.getX();
                downY = ev.getY();
                tracking = enabled && downX <= edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float dx = ev.getX() - downX;
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    setContentOffset(Math.max(0, dx));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = tracking;
                if (was && dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getX() - downX > getWidth() / 3f && getContext() instanceof Activity) {
                    tracking = false;
                    ((Activity) getContext()).finish();
                } else {
                    reset();
                }
                return was;
        }
        return tracking;
    }

    private void reset() {
        tracking = dragging = false;
        setContentOffset(0);
    }

    private void setContentOffset(float x) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            content.setTranslationX(x);
        }
    }
}
