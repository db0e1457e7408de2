/*
 * Keeps one process-wide stack of open activities, which are added and removed by callers, so
 * killApp can finish each of them and then end the process. The single instance is created lazily
 * on first use.
 */
package com.beldarix.application;

import android.app.Activity;
import android.content.Intent;

import com.beldarix.R;

import java.util.Stack;

/**
 * 管理打开的界面
 */
public class BookActivityManager {
    private static BookActivityManager instance;
    private Stack<Activity> activities = new Stack<Activity>();

    public static BookActivityManager getInstance() {
        if (instance == null) {
            instance = new BookActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 打开界面并带切换动画 */
    public void startActivityWithTransition(Activity from, Intent intent) {
        from.startActivity(intent);
        // The transition is applied right after startActivity so that it belongs to this launch.
        from.overridePendingTransition(R.anim.activity_open_anim, R.anim.activity_close_anim);
    }

    /** 关闭所有界面并退出 */
    public void killApp(Activity activity) {
        while (!activities.isEmpty()) {
            activities.pop().finish();
        }
        // The given activity is finished even if it was never added to the stack.
        activity.finish();
        // Ends the process once every activity has been finished.
        System.exit(0);
    }
}
