package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.read.Document;

import org.junit.Test;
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
        for (int i = 0; i < 6; i++) {
            click(reader, R.id.read_menu_font_compress);
        }
        assertEquals(10, EbookApplication.Cookies.getReadSettings().getLineSpacing());
        int narrowPages = pageOf(reader)[1];
        document.nextPage();
        int offset = document.getPageOffset();
        for (int i = 0; i < 21; i++) {
            click(reader, R.id.read_menu_font_expend);
        }
        assertEquals(50, EbookApplication.Cookies.getReadSettings().getLineSpacing());
        assertTrue(pageOf(reader)[1] > narrowPages);
        // 仍停在包含原来页首字的那一页
        assertTrue(document.getPageOffset() <= offset);
        document.nextPage();
        assertTrue(document.getPageOffset() > offset);
    }
}
