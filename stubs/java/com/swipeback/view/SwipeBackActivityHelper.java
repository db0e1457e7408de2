// Stand-in for the SwipeBack library's activity helper: wraps the activity's decor content in a SwipeBackLayout.
package com.swipeback.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SwipeBackActivityHelper {

    private final Activity activity;
    private SwipeBackLayout layout;

    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onActivityCreate() {
        layout = new SwipeBackLayout(activity);
    }

    /** Moves the decor view's content into the SwipeBackLayout and puts that in its place. */
    public void onPostCreate() {
        if (layout == null) {
            onActivityCreate();
        }
        if (layout.getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content != null) {
            decor.removeView(content);
            layout.addView(content);
        }
        decor.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View findViewById(int id) {
        return layout != null ? layout.findViewById(id) : null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return layout;
    }
}
