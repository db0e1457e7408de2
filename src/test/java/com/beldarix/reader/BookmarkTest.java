/*
 * Adds and then removes a bookmark with the read menu's bookmark button on the second page of a
 * chapter. After each click it checks the preview strip, whether the bookmark is stored and the
 * button label.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.read.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest extends ReaderTestBase {

    @Test
    public void menuAddsBookmarkWithSlidingPreviewAndRemovesIt() {
        bigText();
        ReadActivity reader = open(book(), null);
        Document document = reader.getChapterReader();
        document.nextPage();
        // The expected preview is the chapter content from the second page's start offset to the
        // end, and the preview must match it exactly.
        String pageStart = document.getCurrentChapter().getChaptercontent().substring(document.getPageOffset());
        reader.readMenu.toggleMenu();
        assertEquals("添加书签", text(reader, R.id.read_menu_bookmark));

        click(reader, R.id.read_menu_bookmark);
        TextView preview = (TextView) reader.findViewById(R.id.read_menu_book_marker_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(pageStart, preview.getText().toString());
        // The final argument 1 is the page index reached by the single nextPage call above.
        assertTrue(reader.bookCatchManager.hasBookmark(reader.getBook(), document.getCurrentChapter(), 1));
        assertEquals("取消书签", text(reader, R.id.read_menu_bookmark));
        // Idles 1.6 seconds so that the preview's timed hide has run before it is checked as gone.
        idle(1600);
        assertEquals(View.GONE, preview.getVisibility());

        // A second click on the same button removes the bookmark and restores the add label.
        click(reader, R.id.read_menu_bookmark);
        assertFalse(reader.bookCatchManager.hasBookmark(reader.getBook(), document.getCurrentChapter(), 1));
        assertEquals("添加书签", text(reader, R.id.read_menu_bookmark));
    }
}
