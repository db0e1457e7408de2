/*
 * Tests the "mine" tab for a guest and for a signed-in account: the displayed name, which rows are
 * visible, the extras passed to the login screen, and the feedback, settings and share rows.
 * openMine launches the main screen and selects the third bottom tab. clickAndNext clicks a row
 * and returns the intent that the click started, so each row's destination can be checked in one
 * line.
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.FeedBackActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.MenuBottomView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** "我的"页: 用户名, 登录/切换帐号/立即登录进入登录页, 意见反馈, 设置, 分享 */
@RunWith(RobolectricTestRunner.class)
public class MinePageTest extends StoreTestBase {

    private static EBookActivity openMine() {
        EBookActivity main = launchMain();
        ((MenuBottomView) main.findViewById(R.id.menu_bottom)).tabThreeLayout.performClick();
        idle(100);
        return main;
    }

    private static Intent clickAndNext(EBookActivity main, int id) {
        main.findViewById(id).performClick();
        return nextStarted(main);
    }

    @Test
    public void guestSeesNameAndLoginRows() {
        EBookActivity main = openMine();
        String name = SharedPreferencesUtils.getName(main);
        // A guest's stored name starts with "游客" and is shown unchanged in the user name view.
        assertTrue(name.startsWith("游客"));
        assertEquals(name, ((TextView) main.findViewById(R.id.userName)).getText().toString());
        // Guests do not see the switch-account row.
        assertEquals(View.GONE, main.findViewById(R.id.switch_account_layout).getVisibility());

        Intent login = clickAndNext(main, R.id.logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // For a guest, the login screen is titled "立即登录" and flagged with isYouke true.
        assertEquals("立即登录", login.getStringExtra("atyTitle"));
        assertTrue(login.getBooleanExtra("isYouke", false));

        assertEquals(FeedBackActivity.class.getName(), clickAndNext(main, R.id.feedback_layout).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), clickAndNext(main, R.id.settings_layout).getComponent().getClassName());

        main.findViewById(R.id.share_layout).performClick();
        // Sharing uses the share title stored in preferences.
        assertEquals(SharedPreferencesUtils.getShare(main).getTitle(), OnekeyShare.last.title);

        SharedPreferencesUtils.setYouke(main, false); // 既没登录也不是游客
        SharedPreferencesUtils.setLogin(main, false);
        // Once the user is neither logged in nor a guest, feedback is refused with a toast instead
        // of opening a screen.
        main.findViewById(R.id.feedback_layout).performClick();
        assertEquals("请登录", lastToast());
        idle(1000); // 提示按要求的时长显示, 不在0.6秒时收起
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void accountUserSwitchesAccount() {
        saveAccount("reader01", "read123");
        EBookActivity main = openMine();
        assertEquals("reader01", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch_account_layout).getVisibility());
        // For an account user this is reversed: switch-account is visible and the login row is
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());

        Intent login = clickAndNext(main, R.id.switch_account_layout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Switching accounts opens the login screen titled "切换账号".
        assertEquals("切换账号", login.getStringExtra("atyTitle"));
        // The click also records the switch in preferences.
        assertTrue(SharedPreferencesUtils.isNorSwitchUser(main));
    }
}
