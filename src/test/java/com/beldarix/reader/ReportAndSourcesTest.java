/*
 * Tests reader menu actions that reach the server or other screens: the two error-report buttons,
 * the other-sources list screen, and the browser link shown for a chapter that has a source URL.
 * Reports are read back through server.errorReports() in the order they arrived.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.ReadActivity;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportAndSourcesTest extends ReaderTestBase {

    @Test
    public void reportsChapterErrorAndSlowUpdatesShowingServerMessage() {
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_more);
        click(reader, R.id.read_menu_updateslow_button);
        // The first report must be recorded and the success toast shown before the second button
        // is pressed, so each list index matches one button.
        waitUntil(() -> server.errorReports().size() == 1 && "提交成功，感谢您的报错".equals(lastToast()));
        click(reader, R.id.read_menu_updateerror_button);
        waitUntil(() -> server.errorReports().size() == 2);
        // The slow-update report has type "2" and the chapter-error report has type "1". The error
        // report also carries the open chapter as cid and the book as aid.
        Map<String, String> slow = server.errorReports().get(0), error = server.errorReports().get(1);
        assertEquals("2", slow.get("type"));
        assertEquals("1", error.get("type"));
        assertEquals("100101", error.get("cid"));
        assertEquals("1001", error.get("aid"));
    }

    @Test
    public void otherSourcesListAndSourceUrlButton() {
        ReadActivity reader = open(book(), null);
        click(reader, R.id.read_menu_other_source_list);
        Intent list = shadowOf(reader).getNextStartedActivity();
        assertEquals(OtherSourceActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1001", list.getStringExtra("bookid"));

        // The first chapter has no source, so the source button starts hidden.
        assertEquals(View.GONE, reader.findViewById(R.id.read_menu_other_source_btn).getVisibility());
        String url = "http://app1.novelsite.example/book/1001/100102.html";
        // Index 1 of the static catalogs list is chapter 100102. Its source is set before moving
        // there, so the button must appear for that chapter and open the URL in a view intent.
        ReadActivity.catalogs.get(1).setSource(url);
        click(reader, R.id.read_menu_next_chapter);
        waitForChapter(reader, "100102");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_menu_other_source_btn).getVisibility());
        click(reader, R.id.read_menu_other_source_btn);
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void otherSourcesShowNoneWhenTheNetworkFails() {
        // The server is stopped before the activity is built, so the source request fails and the
        // count text must read zero sources.
        server.stop();
        // 阅读菜单"其他来源"发出的 Intent
        Intent intent = new Intent(app(), OtherSourceActivity.class).putExtra("bookid", "1001");
        OtherSourceActivity list = Robolectric.buildActivity(OtherSourceActivity.class, intent).setup().get();
        TextView count = (TextView) list.findViewById(R.id.other_recommend_count_text);
        waitUntil(() -> "共有0个来源".equals(count.getText().toString()));
    }
}
