/*
 * Checks that the page layout follows the settings. The line spacing buttons change the stored
 * spacing and lay the chapter out again while keeping the reading position. A font downloaded and
 * selected in the font screen becomes the one each line is measured with. The second test writes
 * its own Latin-text chapter into the cache and empties the font directory before and after.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.widget.ListView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookChapter;
import com.beldarix.read.Document;
import com.beldarix.utils.ClearFileManager;
import com.beldarix.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineSpacingTest extends ReaderTestBase {

    @Test
    public void lineSpacingButtonsLayOutThePageAgain() {
        bigText();
        ReadActivity reader = open(book(), null);
        Document document = reader.getChapterReader();
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_othersetting_button);
        // Six compress clicks are expected to end at 10, and the 21 expand clicks below at 50.
        for (int i = 0; i < 6; i++) {
            click(reader, R.id.read_menu_font_compress);
        }
        assertEquals(10, EbookApplication.Settings.getReadSettings().getLineSpacing());
        // Page count at the tightest spacing; pageOf index 1 is the total that the header also
        // shows.
        int narrowPages = pageOf(reader)[1];
        document.nextPage();
        int offset = document.getPageOffset();
        for (int i = 0; i < 21; i++) {
            click(reader, R.id.read_menu_font_expend);
        }
        assertEquals(50, EbookApplication.Settings.getReadSettings().getLineSpacing());
        // Wider spacing fits fewer lines per page, so the same chapter needs more pages.
        assertTrue(pageOf(reader)[1] > narrowPages);
        // 仍停在包含原来页首字的那一页
        assertTrue(document.getPageOffset() <= offset);
        document.nextPage();
        // With the check above, the current page starts at or before offset and the next page
        // starts after it, so offset lies on the current page.
        assertTrue(document.getPageOffset() > offset);
    }

    @Test
    public void pageIsLaidOutWithTheChosenFont() {
        ClearFileManager.deleteFile(FileUtils.getFontRecordDir(app()));
        // 西文字母在两种字体里宽度不同 (汉字相同)
        BookChapter chapter = new BookChapter();
        chapter.setChapterid("100101");
        chapter.setChaptername("Chapter One");
        // Four copies of one Latin sentence, each ending in a newline.
        chapter.setChaptercontent("Rain fell all night on the stone lane, and the old bookshop kept its lamp burning.\n".repeat(4));
        chapter.setNextid("100102");
        FileUtils.saveChapter(app(), "1001", "100101", chapter);
        ReadActivity reader = open(book(), null);
        drawWindow(reader);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_toolbar_font_button);
        SettingFontActivity fonts = Robolectric.buildActivity(SettingFontActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ListView list = (ListView) fonts.findViewById(R.id.font_list);
        // Waits until the font list shows three rows; row 2 is downloaded and then chosen.
        waitUntil(() -> list.getChildCount() == 3);
        list.getChildAt(2).findViewById(R.id.font_download_div).performClick();
        File serif = new File(FileUtils.getFontRecordDir(fonts), "DejaVuSerif.ttf");
        // The download counts as complete when the saved file is as long as the system copy of the
        // same font.
        waitUntil(() -> serif.length() == new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").length());
        list.performItemClick(list.getChildAt(2), 2, 2);
        fonts.finish();
        // The reader is paused and resumed after the font screen closes, and the chapter is
        // awaited again before measuring.
        controller.pause().resume();
        waitForChapter(reader, "100101");
        drawWindow(reader);

        // 每行都按画它的字体量过, 不比文字区宽
        Paint paint = ReflectionHelpers.getField(reader.getReadView(), "paint");
        int textWidth = ReflectionHelpers.getField(reader.getReadView(), "textWidth");
        Document document = reader.getChapterReader();
        document.beginPage();
        StringBuilder line = new StringBuilder();
        // Walks the lines of the page from beginPage until nextLine returns 0.
        while (document.nextLine(line) != 0) {
            assertTrue(line.toString(), paint.measureText(line.toString()) <= textWidth);
        }
        // Empties the font directory again so that later tests start without the downloaded font.
        ClearFileManager.deleteFile(FileUtils.getFontRecordDir(app()));
    }
}
