/*
 * Tests the sliding catalogue panel. The chapter tab is opened from the read menu, and the test
 * checks the highlighted current chapter, the order toggle and jumping by a row click. The
 * bookmark tab is used to list a stored bookmark, jump to it and delete it. Rows are built
 * straight from the list's adapter, so checks do not depend on which rows the ListView has laid
 * out.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.read.Document;
import com.beldarix.read.ReadSlidingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterPanelTest extends ReaderTestBase {

    /**
     * Asks the adapter for a new row at position, with no recycled view, so the row reflects the
     * adapter's state at call time.
     */
    static View row(ReadActivity reader, int position) {
        ListView list = (ListView) reader.findViewById(R.id.panel_chapter_listview);
        return list.getAdapter().getView(position, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.chapter_item_title)).getText().toString();
    }

    @Test
    public void chapterListMarksCurrentChapterSortsAndJumps() {
        ReadActivity reader = open(book(), chapter("100102"));
        ReadSlidingView sliding = (ReadSlidingView) reader.findViewById(R.id.sliding_layout);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_catalog_button);
        // An xFinal of 0 means the panel is slid open; after a row click further down it must be
        // nonzero again.
        assertEquals(0, sliding.getXFinal());
        waitUntil(() -> ReadActivity.catalogs.size() == 3 && "共3章".equals(text(reader, R.id.panel_chapter_count)));
        // The book is opened at 100102, the second of three chapters, so row 1 carries the
        // current-chapter colour and row 0 does not.
        assertEquals(Color.parseColor("#E53D17"), ((TextView) row(reader, 1).findViewById(R.id.chapter_item_title)).getCurrentTextColor());
        assertTrue(Color.parseColor("#E53D17") != ((TextView) row(reader, 0).findViewById(R.id.chapter_item_title)).getCurrentTextColor());

        click(reader, R.id.panel_chapter_order);
        View first = row(reader, 0);
        // After the order is reversed, row 0 shows the third chapter, numbered 3., which is
        // catalogs index 2.
        assertEquals("3.", ((TextView) first.findViewById(R.id.chapter_item_idnex)).getText().toString());
        assertEquals(ReadActivity.catalogs.get(2).getTitle(), title(first));

        first.performClick();
        assertTrue(sliding.getXFinal() != 0);
        waitForChapter(reader, "100103");
    }

    @Test
    public void bookmarksTabJumpsAndDeletes() {
        bigText();
        ReadActivity reader = open(book(), null);
        Document document = reader.getChapterReader();
        document.nextPage();
        int offset = document.getPageOffset();
        reader.bookCatchManager.addBookmark(reader.getBook(), document.getCurrentChapter(), "书签预览", 1, offset);
        // Leaving 100101 first means the bookmark click must load that chapter again, so the jump
        // is visible.
        click(reader, R.id.read_menu_next_chapter);
        waitForChapter(reader, "100102");

        reader.toggleSlidingView();
        click(reader, R.id.panel_chapter_tab_bookmark_text);
        assertEquals(View.GONE, reader.findViewById(R.id.panel_chapter_order_text).getVisibility()); // 书签页没有排序
        ListAdapter adapter = ((ListView) reader.findViewById(R.id.panel_chapter_listview)).getAdapter();
        assertEquals(1, adapter.getCount());
        View mark = row(reader, 0);
        assertEquals("书签预览", ((TextView) mark.findViewById(R.id.chapter_intro)).getText().toString());
        mark.performClick();
        waitForChapter(reader, "100101");
        // The jump restores the exact offset that was saved, the start of the page after nextPage.
        assertEquals(offset, document.getPageOffset());

        // Deleting uses the row built before the jump; the adapter count and the stored list must
        // both drop to zero.
        mark.findViewById(R.id.mark_delete).performClick();
        assertEquals(0, adapter.getCount());
        assertTrue(reader.bookCatchManager.getBookMarks(reader.getBook()).isEmpty());
    }
}
