/*
 * Main screen with a three-tab bottom menu: tapping a tab recolors the menu, swaps the shown
 * fragment and logs a statistic event. Fragments are created lazily and added to one container,
 * then only hidden or shown, so each keeps its state across switches. At start the screen prepares
 * a local share icon, and it offers a ShareSDK share dialog that other pages call. A second back
 * press within two seconds exits the whole process, and public static flags are shared with other
 * classes such as BookDetailsActivity.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.fragment.EBookCase;
import com.beldarix.fragment.EBookCity;
import com.beldarix.fragment.EBookUser;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.MenuBottomView;
import com.beldarix.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;

public class EBookActivity extends FragmentActivity {
    private EBookCase caseFragment;
    private EBookCity cityFragment;
    private EBookUser userFragment;
    /**
     * The fragment showTab last selected; it stays unchanged when showTab gets an index other than
     * 1 to 3.
     */
    private Fragment currentFragment;
    /**
     * Set by BookDetailsActivity: false after its back action, true after its home action.
     */
    public static boolean returnedHome;
    public static boolean loggedIn;
    /**
     * While true, onKeyDown consumes every key; showTab resets it to false.
     */
    public static boolean switching;
    /**
     * Must be true for a back press to count toward exiting; set in initDefaultTab.
     */
    public boolean readyToExit;
    /**
     * Starts at 0, so the first back press, measured on the epoch clock, falls outside the 2000 ms
     * window and shows the hint.
     */
    private long lastBackPressTime = 0;

    private static String logTag = "EBookActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticUtil.setSendLogStrategy(this);
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        setContentView(R.layout.ebook_activity);
        // Must come first because initDefaultTab and bindTabListeners both use menuBottom.
        initMenuBottom();
        initDefaultTab();
        bindTabListeners();
    }

    private void initMenuBottom() {
        menuBottom = (MenuBottomView) findViewById(R.id.menu_bottom);
    }

    private void initDefaultTab() {
        readyToExit = true;
        // Opens on tab 1, the bookcase fragment.
        showTab(1);
        updateTabColors(1);
        createShareIcon();
    }

    private void bindTabListeners() {
        menuBottom.tabOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabColors(1);
                showTab(1);
                StatisticUtil.onEvent(EBookActivity.this, StatisticUtil.tabClick, "书架");
            }
        });
        menuBottom.tabTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabColors(2);
                showTab(2);
                StatisticUtil.onEvent(EBookActivity.this, StatisticUtil.tabClick, "书城");
            }
        });
        menuBottom.tabThreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabColors(3);
                showTab(3);
                StatisticUtil.onEvent(EBookActivity.this, StatisticUtil.tabClick, "我的");
            }
        });
    }

    /**
     * The selected tab gets its pressed icon and the highlight label color, and the other two get
     * normal icons and the gray color; values other than 1 to 3 change nothing.
     */
    public void updateTabColors(int tab) {
        if (tab == 1) {
            menuBottom.tabOneIcon.setBackgroundResource(R.drawable.bo_bookcase_press);
            menuBottom.tabTwoIcon.setBackgroundResource(R.drawable.bo_bookcity_normal);
            menuBottom.tabThreeIcon.setBackgroundResource(R.drawable.bo_mine_normal);
            menuBottom.tabOneLabel.setTextColor(Color
                    .parseColor("#EF5951"));
            menuBottom.tabTwoLabel.setTextColor(Color
                    .parseColor("#87888F"));
            menuBottom.tabThreeLabel.setTextColor(Color
                    .parseColor("#87888F"));
        } else if (tab == 2) {
            menuBottom.tabOneIcon.setBackgroundResource(R.drawable.bo_bookcase_normal);
            menuBottom.tabTwoIcon.setBackgroundResource(R.drawable.bo_bookcity_press);
            menuBottom.tabThreeIcon.setBackgroundResource(R.drawable.bo_mine_normal);
            menuBottom.tabOneLabel.setTextColor(Color
                    .parseColor("#87888F"));
            menuBottom.tabTwoLabel.setTextColor(Color
                    .parseColor("#EF5951"));
            menuBottom.tabThreeLabel.setTextColor(Color
                    .parseColor("#87888F"));
        } else if (tab == 3) {
            menuBottom.tabOneIcon.setBackgroundResource(R.drawable.bo_bookcase_normal);
            menuBottom.tabTwoIcon.setBackgroundResource(R.drawable.bo_bookcity_normal);
            menuBottom.tabThreeIcon.setBackgroundResource(R.drawable.bo_mine_press);
            menuBottom.tabOneLabel.setTextColor(Color
                    .parseColor("#87888F"));
            menuBottom.tabTwoLabel.setTextColor(Color
                    .parseColor("#87888F"));
            menuBottom.tabThreeLabel.setTextColor(Color
                    .parseColor("#EF5951"));
        }
    }

    public void showTab(int idx) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Every existing fragment is hidden first, so after the commit only the chosen one is
        // visible.
        hideFragments(transaction);
        switch (idx) {
            case 1:
                if (caseFragment != null) {
                    transaction.show(caseFragment);
                } else {
                    caseFragment = new EBookCase();
                    // The first visit adds the fragment and later visits only show it, so it is
                    // not recreated.
                    transaction.add(R.id.bookcase_content, caseFragment);
                }
                currentFragment = caseFragment;
                break;
            case 2:
                if (cityFragment != null) {
                    transaction.show(cityFragment);
                } else {
                    cityFragment = new EBookCity();
                    transaction.add(R.id.bookcase_content, cityFragment);
                }
                currentFragment = cityFragment;
                break;
            case 3:
                if (userFragment != null) {
                    transaction.show(userFragment);
                } else {
                    userFragment = new EBookUser();
                    transaction.add(R.id.bookcase_content, userFragment);
                }
                currentFragment = userFragment;
                break;
            default:
                break;
        }
        switching = false;
        transaction.commit();
    }

    public void hideFragments(FragmentTransaction transaction) {
        if (caseFragment != null) {
            transaction.hide(caseFragment);
        }
        if (cityFragment != null) {
            transaction.hide(cityFragment);
        }
        if (userFragment != null) {
            transaction.hide(userFragment);
        }
    }

    // 不保存状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the initSDK call made in showShareMenu.
        ShareSDK.stopSDK(this);
    }

    /*****************************************************************************************************
     **************************************** 分 享 **************************************
     *****************************************************************************************************/
    private static String iconPath;// 本地图片路径

    /* *
     *   * 分享
     * title 标题
     * imageUrl 网络图片
     * text 分享文本
     * url 网址
     * activity 启动分享的页面
     */
    public void showShareMenu(String title, String imageUrl, String text,
                              String url, Activity activity) {
        // Any failure, including a null text or imageUrl, is printed and swallowed, and no dialog
        // appears.
        try {
            ShareSDK.initSDK(activity);
            OnekeyShare oks = new OnekeyShare();
            // Text over 140 characters is cut to its first 140, so 200 characters become 140; the
            // cut text is also used as the comment.
            if (text.length() > 140) {
                text = text.substring(0, 140);
            }
            // 关闭sso授权
            oks.disableSSOWhenAuthorize();
            // 标题
            oks.setTitle(title);
            // 标题链接
            oks.setTitleUrl(url);
            // 分享文本
            oks.setText(text);
            // 有网络图片时使用网络图片，否则使用本地图片
            if (imageUrl.length() > 0) {
                // A non-empty network URL wins; otherwise the local icon path is used, which is
                // null when createShareIcon failed.
                oks.setImageUrl(imageUrl);
            } else {
                oks.setImagePath(iconPath);
            }
            // 网址
            oks.setUrl(url);
            // 评论
            oks.setComment(text);
            // 网站名称
            oks.setSite(activity.getResources().getString(R.string.app_name));
            // 网站地址
            oks.setSiteUrl(url);
            // 启动分享GUI
            oks.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createShareIcon() {
        try {
            // Uses the external storage root when it is mounted and present, otherwise the app's
            // internal files directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
                iconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/icon.png";
            } else {
                iconPath = getApplication().getFilesDir().getAbsolutePath() + "/icon.png";
            }
            File file = new File(iconPath);
            // An existing file is kept, so the PNG is written only when the file is missing.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            LogUtil.logError(logTag, "创建本地图片：" + e.getMessage());
            StatisticUtil.onEvent(this, StatisticUtil.catchCrash, "创建本地图片：" + e.getMessage());
            // Clearing the path on failure means showShareMenu then passes a null local image
            // whenever no network image is given.
            iconPath = null;
        }
    }

    /**
     * Bound in initMenuBottom.
     */
    private MenuBottomView menuBottom;


    //两次按返回键退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a tab switch is in progress, every key is consumed.
        if (!switching) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                long now = System.currentTimeMillis();
                if (!readyToExit)
                    return true;
                // Two presses within 2000 ms exit. Presses at 10000 and 11500 ms are 1500 apart
                // and exit, while presses at 10000 and 12500 are 2500 apart, so the second only
                // shows the hint again and restarts the window.
                if ((now - lastBackPressTime) > 2000) {
                    MyToast.showToast(this, "再按一次退出程序");
                    lastBackPressTime = now;
                    return true;
                } else {
                    // The login flag is cleared in preferences before the process is killed.
                    SharedPreferencesUtils.setLogin(EBookActivity.this, false);
                    System.gc();
                    System.exit(0);
                }
            }
            // Keys other than back get the default handling.
            return super.onKeyDown(keyCode, event);
        } else
            return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EbookApplication.getInstance();
        // Brightness is applied again on every resume, not only at creation.
        EbookApplication.applyBrightness(this);
    }
}
