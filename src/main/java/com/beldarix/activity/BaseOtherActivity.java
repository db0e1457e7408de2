/*
 * Base for activities that close with a swipe gesture: onCreate builds the swipe-back helper,
 * applies the app brightness, sets the subclass layout from getLayoutId, then runs the initViews
 * and initData hooks in that order, while onPostCreate completes the helper setup.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.beldarix.application.EbookApplication;
import com.swipeback.view.SwipeBackActivityHelper;
import com.swipeback.view.SwipeBackLayout;

public abstract class BaseOtherActivity extends Activity {

    private SwipeBackActivityHelper swipeBackHelper;
    protected Activity activity;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        swipeBackHelper = new SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        // The layout is set before the hooks so that initViews can find its views.
        setContentView(getLayoutId());
        initViews();
        initData();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    public View findViewById(int pId) {
        View v = super.findViewById(pId);
        // Falls back to the helper's lookup only when the normal search finds nothing; the null
        // check covers calls made before onCreate builds the helper.
        return v == null && this.swipeBackHelper != null ? this.swipeBackHelper.findViewById(pId) : v;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return this.swipeBackHelper.getSwipeBackLayout();
    }

    public void setGestureEnabled(boolean pEnable) {
        this.getSwipeBackLayout().setEnableGesture(pEnable);
    }

    /**
     * activity内部控件初始化
     */
    public void initViews() {

    }

    /**
     * activity数据初始化
     */
    public void initData() {

    }
}
