/*
 * Covers two ways of opening a book. From the server, it checks the first chapter, page 0, the
 * header and footer text, the local chapter cache and the catalogue panel filling the window. From
 * a chapter already cached with a saved position, it checks that the cached copy is shown and that
 * the opened page contains that position.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.read.Document;
import com.beldarix.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenBookTest extends ReaderTestBase {

    @Test
    public void opensFirstChapterFromServerAsPagesWithHeaderAndFooter() {
        ReadActivity reader = open(book(), null);
        Document document = reader.getChapterReader();
        assertEquals("第一章 雨夜归人", document.getCurrentChapter().getChaptername());
        assertTrue(document.getCurrentChapter().getChaptercontent().startsWith("雨下了整整一夜"));
        assertEquals(0, document.getCurrentPage());
        drawWindow(reader);
        assertTrue(fillsWindow(reader, R.id.readArea));
        // Header 1 shows the chapter name after a tab, and header 2 shows the page as
        // current/total, counting from 1.
        assertEquals("\t第一章 雨夜归人", text(reader, R.id.reading_header1));
        assertEquals("1/" + pageOf(reader)[1], text(reader, R.id.reading_header2));
        // Footer 1 is only checked to look like a two-digit hh:mm clock.
        assertTrue(text(reader, R.id.reading_footer1).matches("\\d\\d:\\d\\d"));
        // 加载过的章节存进了本地缓存
        assertTrue(FileUtils.hasChapter(RuntimeEnvironment.getApplication(), "1001", "100101"));
        // 目录面板滑进窗口
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_catalog_button);
        // Redraws on each poll because the panel slides in over time.
        waitUntil(() -> {
            drawWindow(reader);
            return fillsWindow(reader, R.id.sliding_main_chapter);
        });
    }

    @Test
    public void opensSavedChapterAtSavedPositionFromLocalCache() {
        bigText();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("本地缓存的第").append(i).append("段，内容写在本机上。\n");
        }
        BookChapter cached = new BookChapter();
        cached.setChapterid("100102");
        cached.setChaptername("缓存的第二章");
        cached.setChaptercontent(text.toString());
        cached.setPreid("100101");
        cached.setNextid("100103");
        // The cached copy differs from the server's chapter in name and text, so the assertions
        // show which one was loaded.
        FileUtils.saveChapter(RuntimeEnvironment.getApplication(), "1001", "100102", cached);
        // saved is the character offset where paragraph 12 begins; with it as the book's position,
        // the reader opens past page 0.
        int saved = text.indexOf("第12段");
        BookDesc book = book();
        book.setPosition(saved);

        ReadActivity reader = open(book, chapter("100102"));
        Document document = reader.getChapterReader();
        assertEquals("缓存的第二章", document.getCurrentChapter().getChaptername());
        assertTrue(document.getCurrentPage() > 0);
        // 打开的那一页包含保存的位置
        int offset = document.getPageOffset();
        assertTrue(offset <= saved);
        document.nextPage();
        // The opened page starts at or before saved and the next page starts after it, so saved
        // falls on the opened page.
        assertTrue(document.getPageOffset() > saved);
    }
}
