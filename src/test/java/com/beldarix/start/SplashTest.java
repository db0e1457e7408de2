/*
 * Tests the welcome screen's timing and input. It must be the launcher activity and show the
 * placeholder cover. Its 0 to 100 progress ring fills before it starts EBookActivity and finishes,
 * while a tap on the ring skips the wait. started takes the next started activity's class name, or
 * null when there is none.
 */
package com.beldarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.beldarix.AppTestBase;
import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.view.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动页: 从桌面图标启动, 进度圈约三秒走满后进入主界面, 点击进度圈立即进入, 返回键无效 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestBase {

    private static String started(WelcomeActivity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next one
        // or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void ringFillsOverThreeSecondsThenOpensMain() {
        assertEquals(WelcomeActivity.class.getName(),
                app().getPackageManager().getLaunchIntentForPackage("com.beldarix").getComponent().getClassName());
        long begin = System.currentTimeMillis();
        WelcomeActivity activity = launch();
        ImageView cover = (ImageView) activity.findViewById(R.id.cover_image);
        RoundProgressBar ring = (RoundProgressBar) activity.findViewById(R.id.pb_loading);
        assertEquals(R.drawable.splash_cover, shadowOf(cover.getDrawable()).getCreatedFromResId());
        assertEquals(100, ring.getMax());

        waitMillis(1500);
        // Halfway through, progress lies strictly between 20 and 90 and nothing has been started
        // yet.
        assertTrue(ring.getProgress() > 20 && ring.getProgress() < 90);
        assertNull(started(activity));

        // Peeking leaves the intent in place, so started() below can still read it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Measured from before launch, so at least 2800 ms must pass before the main screen is
        // started.
        assertTrue(System.currentTimeMillis() - begin >= 2800);
        assertEquals(100, ring.getProgress());
        assertEquals(EBookActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnRingOpensMainAtOnceAndBackIsIgnored() {
        WelcomeActivity activity = launch();
        // Back is consumed (onKeyDown returns true) and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.pb_loading).performClick();
        assertEquals(EBookActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }
}
