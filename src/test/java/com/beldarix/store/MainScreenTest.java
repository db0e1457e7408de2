/*
 * Checks the main activity's bottom tab bar and the back-key exit prompt. Each page is recognised
 * by a view only it has: the grid for the shelf, the pager for the store, and the user name for
 * the mine page. shown treats a missing view as hidden, so a page that has not been built yet
 * counts as not shown. Icons are compared by the drawable resource each background was created
 * from, and labels by text color: red #EF5951 when selected, grey #87888F otherwise.
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.view.MenuBottomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 主界面: 启动页交给书架, 底部三个标签切换页面、图标和颜色, 两秒内按两次返回退出 (先提示) */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StoreTestBase {

    /** 哪个标签页显示着: 看各页独有的视图 */
    private static boolean shown(EBookActivity main, int viewId) {
        android.view.View v = main.findViewById(viewId);
        return v != null && v.isShown();
    }

    @Test
    public void splashOpensBookshelfAndTabsSwitch() {
        EBookActivity main = launchMain();
        MenuBottomView menu = (MenuBottomView) main.findViewById(R.id.menu_bottom);
        assertTrue(shown(main, R.id.my_gridview));
        // On launch the shelf tab is selected, with the red label and the pressed icon.
        assertEquals(Color.parseColor("#EF5951"), menu.tabOneLabel.getCurrentTextColor());
        assertEquals(R.drawable.bo_bookcase_press, shadowOf(menu.tabOneIcon.getBackground()).getCreatedFromResId());
        assertNull(ShadowDialog.getLatestDialog()); // 服务器版本不比应用新: 不提示更新

        menu.tabTwoLayout.performClick();
        idle(100);
        assertTrue(shown(main, R.id.vp_pages));
        assertFalse(shown(main, R.id.my_gridview));
        // Switching tabs swaps the icons both ways: the new tab gets its pressed icon and the old
        // one goes back to normal.
        assertEquals(R.drawable.bo_bookcity_press, shadowOf(menu.tabTwoIcon.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bo_bookcase_normal, shadowOf(menu.tabOneIcon.getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#EF5951"), menu.tabTwoLabel.getCurrentTextColor());
        assertEquals(Color.parseColor("#87888F"), menu.tabOneLabel.getCurrentTextColor());

        menu.tabThreeLayout.performClick();
        idle(100);
        // The third tab shows the mine page, which is found by its user name view.
        assertTrue(shown(main, R.id.userName));
        assertFalse(shown(main, R.id.vp_pages));
        assertEquals(R.drawable.bo_mine_press, shadowOf(menu.tabThreeIcon.getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#EF5951"), menu.tabThreeLabel.getCurrentTextColor());

        menu.tabOneLayout.performClick();
        idle(100);
        // Going back to the first tab shows the grid again and hides the mine page.
        assertTrue(shown(main, R.id.my_gridview));
        assertFalse(shown(main, R.id.userName));
    }

    @Test
    public void firstBackShowsExitToast() {
        EBookActivity main = launchMain();
        // 第二次 (两秒内) 会 System.exit(0), 测试里只能验证第一次
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(main.isFinishing());
    }
}
