// Stand-in for the support library's SwipeRefreshLayout (not in support-v4 r7): pull down at the top of the child to refresh.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final int threshold;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean tracking, dragging;
    private float downX, downY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Empty in this stub; the support library sets the colours of the refresh spinner.
     */
    public void setColorSchemeResources(int... colorResIds) {
    }

    /**
     * Ignores its arguments in this stub; the support library moves and can scale the spinner.
     */
    public void setProgressViewOffset(boolean scale, int start, int end) {
    }

    /** Shows or clears the refreshing state; like the real one, it does not call onRefresh(). */
    public void setRefreshing(boolean refreshing) {
        // Only stores the flag in this stub, which draws no spinner; the support library shows or
        // hides its progress spinner.
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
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

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || (child.getScrollY() == 0 && !child.canScrollVertically(-1));
    }

    /** Follows a touch that began with the child at its top; returns whether this layout is tracking it. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                tracking = isEnabled() && !refreshing && childAtTop();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (tracking && !dragging && dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = tracking;
                boolean refresh = was && dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && isEnabled() && ev.getY() - downY > threshold;
                tracking = dragging = false;
                if (refresh) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return was;
        }
        return tracking;
    }
}
