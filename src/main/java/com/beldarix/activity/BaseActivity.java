/*
 * Common base for the app's activities. Each instance registers itself with BookActivityManager on
 * creation and unregisters when it finishes or when an uncaught exception reaches it. It also
 * tracks whether it is in the foreground and creates its own BookCatchManager. Subclasses supply
 * initContent and initViews, and the back key and exitWithTransition both play the same exit
 * animation.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.beldarix.R;
import com.beldarix.application.BookActivityManager;
import com.beldarix.read.BookCatchManager;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.UIHelper;

public abstract class BaseActivity extends Activity implements Thread.UncaughtExceptionHandler {
    /**
     * Set to this in onCreate so anonymous listeners in subclasses can reach the activity without
     * a qualified this.
     */
    protected BaseActivity activity;
    public Dialog loadingDialog;
    public BookCatchManager bookCatchManager;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;
    protected boolean enabled = false;

    protected abstract void initContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BookActivityManager.getInstance().addActivity(this);
        UIHelper.requestNoTitle(this);
        activity = this;
        bookCatchManager = new BookCatchManager(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void finish() {
        super.finish();
        System.gc();
        BookActivityManager.getInstance().removeActivity(this);
    }

    public void exitWithTransition() {
        finish();
        // The transition override follows finish so that it applies to this exit.
        activity.overridePendingTransition(R.anim.alpha_out, R.anim.translate_leave_right);
    }

    public void showToast(final String text) {
        UIHelper.showToastThrottled(this, text);
    }

    protected abstract void initViews();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        activity.overridePendingTransition(R.anim.alpha_out, R.anim.translate_leave_right);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        BookActivityManager.getInstance().removeActivity(this);
        String content = ex.toString();
        // Only the exception's toString, not its stack trace, is written to error.txt.
        LogUtil.writeLogToFile("error.txt", content);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void dismissLoading() {
        UIHelper.dismissDialog(loadingDialog);
    }


}
