/*
 * Drives the book details screen under Robolectric by posting JSON messages through the page's
 * JavaScript bridge and checking the results: which activity it starts, which broadcasts it sends,
 * what the test server's shelf holds, and what share data it records. openDetails builds the
 * screen with the same extras the store page's info action puts on its intent, after making sure a
 * token is stored. web pulls the page's WebView out of the content view so that
 * BookStoreTest.sendFromPage can target it. Expected URLs and shelf lookups are keyed by the
 * stored token, so tests read it back through token().
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.beldarix.R;
import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.BookCityView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 书籍详情页: 桥的 read, addBookcase, download, login, shareMenu; 标题栏的返回和首页 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest extends StoreTestBase {

    private static final String URL = "http://app1.bookcity.example/book.php?aid=1001";

    /** 像书城页的 info 动作那样打开详情页 */
    private BookDetailsActivity openDetails() {
        // The main screen is launched only when no token is stored yet, so a second call in the
        // same test reuses the existing login instead of repeating it.
        if (SharedPreferencesUtils.getToken(app()).isEmpty()) {
            launchMain(); // 游客登录, 保存 token 和 session
        }
        // The extras "aname" and "url" match the ones BookStoreTest expects on the intent from the
        // info action.
        Intent intent = new Intent(app(), BookDetailsActivity.class).putExtra("aname", "青石巷").putExtra("url", URL);
        return Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
    }

    private static WebView web(BookDetailsActivity details) {
        // The view is found by its tag "bookCityView", not by id, so the cast fails if that tag
        // ends up on a view of another type.
        return ((BookCityView) details.findViewById(R.id.ec_content_web).findViewWithTag("bookCityView")).getWebView();
    }

    private String token() {
        return SharedPreferencesUtils.getToken(app());
    }

    @Test
    public void readAddsToShelfAndOpensReader() {
        BookDetailsActivity details = openDetails();
        // The stored token is appended as an extra query parameter, e.g.
        // book.php?aid=1001&token=<token>; it uses "&" because URL already has a query.
        assertEquals(URL + "&token=" + token(), shadowOf(web(details)).getLastLoadedUrl());
        BookStoreTest.sendFromPage(web(details),
                "{\"act\":\"read\",\"aid\":\"1001\",\"cid\":\"100101\",\"cname\":\"第一章 雨夜归人\",\"checkcase\":\"0\"}");
        // nextStarted is read straight after the send, so the reader must be started
        // synchronously; the shelf update may arrive later, which is why it is awaited.
        Intent read = nextStarted(details);
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The shelf is read from the test server by token, so this confirms the server-side add
        // finished, not just local state.
        waitUntil(() -> server.shelf(token()).contains("1001"));
    }

    @Test
    public void addBookcaseTellsTheShelfAndDownloadQueuesWholeBook() {
        BookDetailsActivity details = openDetails();
        BookStoreTest.sendFromPage(web(details), "{\"act\":\"addBookcase\"}");
        // addBookcase is checked only through its broadcast: action "com.ebookcase.action" with
        // isUpdateBookcase true, the same broadcast the bookshelf tests send to force a reload.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ebookcase.action".equals(i.getAction()) && i.getBooleanExtra("isUpdateBookcase", false)));

        BookStoreTest.sendFromPage(web(details), "{\"act\":\"download\",\"aid\":\"2002\"}");
        // The download action must first put the book on the server shelf before the whole-book
        // download is checked.
        waitUntil(() -> server.shelf(token()).contains("2002"));
        // 整本下载: 队列里的任务下完全部章节 (下完即出队, 所以看它结束时的广播)
        waitUntil(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("downloadNorWait", false)
                && "2002".equals(i.getStringExtra("bookId")) && "100.0".equals(i.getStringExtra("percent"))));
    }

    @Test
    public void loginShareBackAndHome() {
        BookDetailsActivity details = openDetails();
        BookStoreTest.sendFromPage(web(details), "{\"act\":\"login\"}");
        Intent login = nextStarted(details);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told it was opened from the store through the "type" extra
        // "EBookCity".
        assertEquals("EBookCity", login.getStringExtra("type"));

        BookStoreTest.sendFromPage(web(details), "{\"act\":\"shareMenu\",\"title\":\"青石巷\",\"imgurl\":\"\","
                + "\"intro\":\"江南小镇\",\"url\":\"" + URL + "\"}");
        // OnekeyShare.last holds the most recent share setup, so the title and url sent in
        // shareMenu are read back from it.
        assertEquals("青石巷", OnekeyShare.last.title);
        assertEquals(URL, OnekeyShare.last.url);

        // The home button finishes the screen and sets the static EBookActivity.returnedHome flag.
        details.findViewById(R.id.home).performClick();
        assertTrue(details.isFinishing());
        assertTrue(EBookActivity.returnedHome);

        // A fresh details screen is opened; returnedHome is still true from the home click, so the
        // next assertion shows that back leaves it false.
        BookDetailsActivity other = openDetails();
        other.findViewById(R.id.back).performClick();
        assertTrue(other.isFinishing());
        assertFalse(EBookActivity.returnedHome);
    }
}
