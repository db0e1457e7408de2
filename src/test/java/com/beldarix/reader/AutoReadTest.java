/*
 * Drives auto-read from start to stop. It steps through the five speed buttons in the read menu
 * and checks the stored interval in milliseconds and the speed label. It then starts auto-read and
 * waits for a page turn, pauses and resumes by toggling the menu, and finally stops it. allowToast
 * is called before each action whose new toast must be read.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoReadTest extends ReaderTestBase {

    @Test
    public void autoReadTurnsPagesPausesWithMenuAndStops() {
        bigText();
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        // speeds and seconds are parallel arrays, so index i pairs a button with its interval; for
        // example, the 15s button must store 15000.
        int[] speeds = {R.id.read_menu_speed_10s, R.id.read_menu_speed_15s, R.id.read_menu_speed_20s, R.id.read_menu_speed_30s, R.id.read_menu_speed_05s};
        int[] seconds = {10, 15, 20, 30, 5};
        for (int i = 0; i < speeds.length; i++) {
            click(reader, speeds[i]);
            assertEquals(seconds[i] * 1000, EbookApplication.Settings.getReadSettings().getAutoReadSpeed());
            assertEquals("当前翻页速度  " + seconds[i] + "秒", text(reader, R.id.read_menu_speed_title_textView));
        }

        click(reader, R.id.read_menu_start_button);
        assertEquals("自动阅读开启", lastToast());
        // Starting auto-read hides the menu, so the page is not covered while it turns.
        assertEquals(View.GONE, reader.findViewById(R.id.read_menu_ly).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.read_menu_start_text).getVisibility()); // 按钮上的字随按钮隐藏
        // The book opens on page 0, so reaching page 1 shows that the timer turned a page without
        // any touch.
        waitUntil(() -> reader.getChapterReader().getCurrentPage() == 1);

        allowToast();
        reader.readMenu.toggleMenu();
        assertEquals("自动阅读暂停", lastToast());
        allowToast();
        reader.readMenu.toggleMenu();
        assertEquals("自动阅读开启", lastToast());

        allowToast();
        // This toggle brings the menu back so that the stop button can be clicked; its pause toast
        // is not checked.
        reader.readMenu.toggleMenu();
        allowToast();
        click(reader, R.id.read_menu_stop_button);
        assertEquals("自动阅读关闭", lastToast());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_menu_start_button).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_menu_start_text).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.read_menu_stop_button).getVisibility());
    }
}
