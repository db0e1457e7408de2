/*
 * Helpers for the account-area tests. start takes the screen class and an intent, and runs the
 * full setup lifecycle. click waits out the double-click window before clicking, then runs pending
 * main-thread tasks.
 */
package com.beldarix.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.beldarix.AppTestBase;

import org.robolectric.Robolectric;

/** 账号区测试的公共部分: 按应用的方式启动界面, 点击 */
abstract class AccountTestBase extends AppTestBase {

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass replaces any component already set on the passed intent.
        return Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup().get();
    }

    /** DoubleClick 把 500ms 内的第二次点击当作双击忽略 */
    static void click(View v) throws InterruptedException {
        // 550 ms leaves a 50 ms margin over the double-click window.
        Thread.sleep(550);
        v.performClick();
        // Runs tasks already due on the main looper; delayed ones still need waitUntil or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
