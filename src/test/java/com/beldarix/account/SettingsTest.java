/*
 * Tests for the settings screens and the screens they lead to. Each test prepares files or
 * preferences, starts a screen, clicks or sets views, and then checks saved preferences, the next
 * started activity, files on disk, and lists filled from BookServer. The font tests also check
 * that the screen releases its font files and broadcast receiver when it is done with them.
 */
package com.beldarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beldarix.R;
import com.beldarix.activity.AboutActivity;
import com.beldarix.activity.MianZeActivity;
import com.beldarix.activity.NightModeActivity;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.activity.UpdateApkActivity;
import com.beldarix.bean.SettingFont;
import com.beldarix.utils.ClearFileManager;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** 设置, 清除缓存, 夜间模式时段, 阅读字体, 其他来源, 更新页 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AccountTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls read successive
     * launches.
     */
    private static String opened(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** 本进程是否还开着这个目录里的文件 (Linux 的 /proc/self/fd) */
    private static boolean opensFileIn(File dir) {
        // Each entry in /proc/self/fd is a symbolic link to a file this process has open. The
        // method is true if any link points under dir.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dir.toPath());
                } catch (IOException e) {
                    return false; // 列出后已关闭
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void settingsShowsAndClearsTheCacheAndItsRowsOpenTheirScreens() throws Exception {
        // A 4096-byte chapter file makes the cache size something other than "0K".
        File chapter = new File(FileUtils.getCacheFolder(app()), "1001/100101.out");
        chapter.getParentFile().mkdirs();
        Files.write(chapter.toPath(), new byte[4096]);

        SettingActivity a = start(SettingActivity.class, new Intent());
        assertEquals("关闭", ((TextView) a.findViewById(R.id.setting_summary4)).getText().toString());
        click(a.findViewById(R.id.setting_rl1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The size is computed with the same method the dialog uses, so the dialog message must
        // contain it in parentheses.
        String size = ClearFileManager.getTotalCacheSize(a);
        assertNotEquals("0K", size);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(" + size + ")"));
        // The negative button starts clearing. Deletion finishes asynchronously, so the test waits
        // for the file to disappear.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !chapter.exists());
        assertEquals("清除缓存成功", lastToast());

        // Each row starts its own screen. opened consumes each launch, so every check sees only
        // the latest one.
        click(a.findViewById(R.id.setting_rl2));
        assertEquals(NightModeActivity.class.getName(), opened(a));
        click(a.findViewById(R.id.setting_rl3));
        assertEquals(AboutActivity.class.getName(), opened(a));
        click(a.findViewById(R.id.font_layout));
        assertEquals(SettingFontActivity.class.getName(), opened(a));
        click(a.findViewById(R.id.disclaimer_layout));
        assertEquals(MianZeActivity.class.getName(), opened(a));
    }

    @Test
    public void nightScheduleSavesTimesAndSwitchWhereTheReaderReadsThem() throws Exception {
        SharedPreferencesUtils.setLoginType(app(), "EBookUser");   // 登录时写入的值不应影响夜间模式的页签
        NightModeActivity a = start(NightModeActivity.class, new Intent());
        TimePicker from = (TimePicker) a.findViewById(R.id.night_start_time_picker);
        TimePicker to = (TimePicker) a.findViewById(R.id.night_end_time_picker);
        // On opening, only the start picker is visible, and the time block stays hidden until the
        // switch is turned on.
        assertEquals(View.VISIBLE, from.getVisibility());
        assertEquals(View.GONE, to.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.night_time_layout).getVisibility());

        click(a.findViewById(R.id.setting_switch));
        assertTrue(SharedPreferencesUtils.isSaveNight(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.night_time_layout).getVisibility());
        assertTrue(Double.valueOf(SharedPreferencesUtils.getFromOffset(a)) > Double.valueOf(SharedPreferencesUtils.getToOffset(a)));  // 默认 22:00-06:00
        // No save button is pressed, so the screen must store the time as the pickers change.
        from.setCurrentHour(21);
        from.setCurrentMinute(5);
        // This click brings up the end picker in place of the start picker.
        click(a.findViewById(R.id.night_night_mode));
        assertEquals(View.VISIBLE, to.getVisibility());
        to.setCurrentHour(7);
        to.setCurrentMinute(30);

        assertEquals("21:05", ((TextView) a.findViewById(R.id.night_start_time_text)).getText().toString());
        assertEquals("21:05", SharedPreferencesUtils.getFromTime(a));
        assertEquals("07:30", SharedPreferencesUtils.getToTime(a));
        // 阅读页按 "H.MM" 的数值比较时间
        assertEquals(21.05, Double.valueOf(SharedPreferencesUtils.getFromOffset(a)), 0);
        // 07:30 is stored as "7.30", which parses to 7.3; 21:05 becomes 21.05. Both are compared
        // exactly, with a delta of 0.
        assertEquals(7.30, Double.valueOf(SharedPreferencesUtils.getToOffset(a)), 0);
    }

    @Test
    public void fontsListDownloadChooseAndBackToDefault() throws Exception {
        // Starts with no downloaded fonts, so every server font shows as not yet downloaded.
        ClearFileManager.deleteFile(FileUtils.getFontRecordDir(app()));
        SettingFontActivity a = start(SettingFontActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.font_list);
        assertEquals(a.getString(R.string.font_settings_title), ((TextView) a.findViewById(R.id.title)).getText());
        // Three rows: the built-in default entry plus the two fonts from the server.
        waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        assertEquals(a.getString(R.string.font_default_name),
                ((TextView) list.getChildAt(0).findViewById(R.id.font_name)).getText());
        assertEquals("DejaVu Sans", ((TextView) list.getChildAt(1).findViewById(R.id.font_name)).getText());
        // Only the server's two fonts are saved, not the default entry.
        assertEquals(2, SharedPreferencesUtils.getDownloadFonts(a).size());   // 下次先显示保存的列表

        // Clicking download immediately shows the downloading text. The done text appears after
        // the file has arrived.
        list.getChildAt(1).findViewById(R.id.font_download_div).performClick();
        TextView info = (TextView) list.getChildAt(1).findViewById(R.id.font_download_info);
        assertEquals(a.getString(R.string.font_downloading), info.getText().toString());
        String done = a.getString(R.string.font_download_done);
        waitUntil(() -> done.equals(info.getText().toString()));
        File font = new File(FileUtils.getFontRecordDir(a), "DejaVuSans.ttf");
        // Equal lengths show that the whole font file was written.
        assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").length(), font.length());
        // Waits until this process holds no open file in the font folder.
        waitUntil(() -> !opensFileIn(FileUtils.getFontRecordDir(a))); // 下载完关闭字体文件

        // Choosing the downloaded row saves its file name, and the reader's typeface then differs
        // from the default.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("DejaVuSans.ttf", SharedPreferencesUtils.getCheckFontfileName(a));
        assertNotEquals(Typeface.DEFAULT, ReadFontUtils.getInstance().loadTypeface(a));

        // Row 0 saves "default.ttf", and loadTypeface goes back to Typeface.DEFAULT.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("default.ttf", SharedPreferencesUtils.getCheckFontfileName(a));
        assertEquals(Typeface.DEFAULT, ReadFontUtils.getInstance().loadTypeface(a));
        // Removes the downloaded font again.
        ClearFileManager.deleteFile(FileUtils.getFontRecordDir(app()));
    }

    @Test
    public void fontsScreenTakesAServerListOneLongerThanItsCacheAndLetsGoOfItsReceiver() throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection, so that registrations
        // can be counted before and after the screen's lifetime.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app()), "mReceivers");
        int before = receivers.size();
        ActivityController<SettingFontActivity> first = Robolectric.buildActivity(SettingFontActivity.class,
                new Intent().setClass(app(), SettingFontActivity.class)).setup();
        // Waits until the server's list of two fonts has been saved.
        waitUntil(() -> SharedPreferencesUtils.getDownloadFonts(app()).size() == 2);
        // Runs the lifecycle through destroy. The receiver count must return to its earlier value,
        // showing that the screen unregistered.
        first.pause().stop().destroy();
        assertEquals(before, receivers.size());   // 关闭的界面不再接收下载进度

        // 保存的列表比服务器少一个字体
        List<SettingFont> saved = SharedPreferencesUtils.getDownloadFonts(app());
        // Dropping one entry makes the saved list one shorter than the server's.
        saved.remove(1);
        SharedPreferencesUtils.saveDownloadFonts(app(), saved);
        SettingFontActivity a = start(SettingFontActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.font_list);
        // The screen still shows all three rows, and the saved list is back to two, so the longer
        // server list replaced the saved one.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(2, SharedPreferencesUtils.getDownloadFonts(a).size());
    }

    @Test
    public void otherSourcesAreListedFromTheServerAndARowClosesTheScreen() throws Exception {
        OtherSourceActivity a = start(OtherSourceActivity.class, new Intent().putExtra("bookid", "2002"));
        TextView count = (TextView) a.findViewById(R.id.other_recommend_count_text);
        ListView list = (ListView) a.findViewById(R.id.home_listView);
        waitUntil(() -> list.getChildCount() == 3);
        // The count text reflects the three sources the server returned for this book id.
        assertEquals("共有3个来源", count.getText().toString());
        assertEquals("星河文学", ((TextView) list.getChildAt(0).findViewById(R.id.source_name)).getText());
        // Picking a source closes the screen.
        list.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void updatePageShowsItsDownurl() {
        String url = "http://app1.novelsite.example/download.html";
        UpdateApkActivity a = start(UpdateApkActivity.class, new Intent().putExtra("downurl", url));
        // The LoadingWebView is the first child of the content view. The test reads the URL last
        // loaded into its inner WebView.
        LoadingWebView page = (LoadingWebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        assertFalse(a.isFinishing());
    }
}
