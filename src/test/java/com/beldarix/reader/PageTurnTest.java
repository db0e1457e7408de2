/*
 * Checks each way of turning pages: taps on the right edge, left edge and centre, horizontal
 * swipes and volume keys. It also covers running off either end of a chapter into its neighbour,
 * or past the first and last chapters, and the menu buttons for next, previous and reload chapter.
 * Touch events go straight to the activity's onTouchEvent, each followed by a short idle.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.read.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTurnTest extends ReaderTestBase {

    static void touch(ReadActivity reader, int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        reader.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(10);
    }

    static void tap(ReadActivity reader, float x, float y) {
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A swipe is a down, two moves and an up, with y drifting 2 px per step. Moving left, as from
     * 250 to 150, turns forward; moving right turns back.
     */
    static void swipe(ReadActivity reader, float fromX, float toX) {
        touch(reader, MotionEvent.ACTION_DOWN, fromX, 200);
        touch(reader, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 202);
        touch(reader, MotionEvent.ACTION_MOVE, toX, 204);
        touch(reader, MotionEvent.ACTION_UP, toX, 204);
    }

    @Test
    public void tapZonesTurnPagesAndCentreOpensMenu() {
        bigText();
        ReadActivity reader = open(book(), null);
        drawWindow(reader);
        int width = reader.getResources().getDisplayMetrics().widthPixels;
        int height = reader.getResources().getDisplayMetrics().heightPixels;
        // A tap 10 px from the right edge at mid height turns forward, one 10 px from the left
        // turns back, and the centre toggles the menu.
        tap(reader, width - 10, height / 2);
        assertEquals(1, reader.getChapterReader().getCurrentPage());
        assertEquals("2/" + pageOf(reader)[1], text(reader, R.id.reading_header2));
        tap(reader, 10, height / 2);
        assertEquals(0, reader.getChapterReader().getCurrentPage());
        tap(reader, width / 2, height / 2);
        assertTrue(reader.readMenu.isMenuShowing());
        tap(reader, width / 2, height / 2);
        assertTrue(!reader.readMenu.isMenuShowing());
    }

    @Test
    public void swipeAndVolumeKeysTurnPages() {
        bigText();
        ReadActivity reader = open(book(), null);
        drawWindow(reader);
        swipe(reader, 250, 150);
        assertEquals(1, reader.getChapterReader().getCurrentPage());
        assertTrue(!reader.getReadView().isDragging());

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // A volume-down pair moves forward one page. The up event of volume up alone then moves
        // back one page.
        assertEquals(2, reader.getChapterReader().getCurrentPage());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, reader.getChapterReader().getCurrentPage());
    }

    @Test
    public void crossingChapterEndsOpensNeighbourChapters() {
        bigText();
        ReadActivity reader = open(book(), null);
        Document document = reader.getChapterReader();
        // Turns forward until nextPage returns false on the last page, after which the reader
        // loads the next chapter.
        while (document.nextPage()) {
        }
        waitForChapter(reader, "100102");
        assertEquals(0, document.getCurrentPage());
        // 两章都已缓存: 滑过章节边界和点一下一样, 落在上一章的最后一页 / 下一章的第一页
        drawWindow(reader);
        // Swiping right from the first page of 100102 lands on the last page of 100101, where
        // current equals total.
        swipe(reader, 50, 150);
        assertEquals("100101", document.getCurrentChapter().getChapterid());
        assertEquals(pageOf(reader)[1], pageOf(reader)[0]);
        swipe(reader, 250, 150);
        assertEquals("100102", document.getCurrentChapter().getChapterid());
        assertEquals(0, document.getCurrentPage());
        // 第一章之前没有章节
        while (document.prevPage()) {
        }
        // Turning back before the first chapter keeps 100101 and shows the first-chapter toast.
        waitUntil(() -> "已经是第一章了".equals(lastToast()));
        assertEquals("100101", document.getCurrentChapter().getChapterid());
    }

    @Test
    public void menuButtonsTurnAndReloadChapters() {
        ReadActivity reader = open(book(), null);
        click(reader, R.id.read_menu_next_chapter);
        waitForChapter(reader, "100102");
        click(reader, R.id.read_menu_next_chapter);
        waitForChapter(reader, "100103");
        click(reader, R.id.read_menu_next_chapter);
        // After 100103, the last of three chapters, another next click stays put and shows the
        // last-chapter toast.
        waitUntil(() -> "已经是最后一章了".equals(lastToast()));
        click(reader, R.id.read_menu_pre_chapter);
        waitForChapter(reader, "100102");

        // 重新加载：丢掉缓存里的旧内容，从服务器取回本章
        reader.getChapterReader().getCurrentChapter().setChaptercontent("旧内容");
        click(reader, R.id.read_menu_reload_chapter);
        // The content was overwritten in memory, so the new text shows that reload replaced it
        // with the server chapter's opening.
        waitUntil(() -> reader.getChapterReader().getCurrentChapter().getChaptercontent().startsWith("外婆的书铺"));
    }
}
