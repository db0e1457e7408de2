/*
 * Exercises the book-city tab of the main screen and the search screen. Checks that there is one
 * pager page per top menu, with a matching tab row and indicator, that refresh reloads the current
 * page, that the error page retries the menu load, and that bridge messages from a page open the
 * details screen or switch tabs. openStore clicks the second bottom tab and waits for the pager to
 * get its adapter. page fetches a page's WebView. sendFromPage, which BookDetailsTest also uses,
 * plays the page script's side of the bridge and returns the reply script. Page URLs are checked
 * against the stored token, so each test reads it after launching.
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;
import com.beldarix.R;
import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.MenuBottomView;
import com.beldarix.view.WVJBWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bookserver.BookServer;

/** 书城: 每个顶部菜单一页, 指示条, 刷新, 出错页重试, 桥的 info 和 redirectMenu; 搜索页 */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest extends StoreTestBase {

    private static ViewPager openStore(EBookActivity main) {
        ((MenuBottomView) main.findViewById(R.id.menu_bottom)).tabTwoLayout.performClick();
        // Both the pager and its adapter are waited for, because the pager view can exist before
        // the menus have loaded and an adapter has been set.
        waitUntil(() -> main.findViewById(R.id.vp_pages) != null
                && ((ViewPager) main.findViewById(R.id.vp_pages)).getAdapter() != null);
        return (ViewPager) main.findViewById(R.id.vp_pages);
    }

    static WebView page(ViewPager pager, int i) {
        // Pages are indexed by child position, so this assumes the children are in page order and
        // that page i has already been created.
        return ((LoadingWebView) pager.getChildAt(i)).getWebView();
    }

    /** 像页面脚本那样通过桥发消息, 返回页面收到的回复脚本 */
    static String sendFromPage(WebView webView, String json) {
        // The bridge is the object registered under BRIDGE_NAME on the WebView's shadow; send
        // stands in for the page script, with "onReply" as the callback name.
        WVJBWebViewClient bridge = (WVJBWebViewClient) shadowOf(webView).getJavascriptInterface(WVJBWebViewClient.BRIDGE_NAME);
        bridge.send(json, "onReply");
        // Idling lets posted main-thread work run, so the reply has been evaluated before it is
        // read.
        idle(50);
        // Only the last evaluated script is returned, so any evaluation after the reply would hide
        // it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void onePagePerMenuWithIndicatorAndRefresh() {
        EBookActivity main = launchMain();
        ViewPager pager = openStore(main);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        // The test server's three menus give three pages and three tab labels, and "推荐" is the
        // first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs.getChildCount());
        assertEquals("推荐", ((TextView) tabs.getChildAt(0)).getText().toString());
        String token = SharedPreferencesUtils.getToken(main);
        // Only page 0's URL is checked at launch; page 1's is checked after it is selected.
        assertEquals("http://app1.bookcity.example/index.php?token=" + token, shadowOf(page(pager, 0)).getLastLoadedUrl());

        pager.setCurrentItem(1);
        idle(300);
        assertEquals("http://app1.bookcity.example/rank.php?token=" + token, shadowOf(page(pager, 1)).getLastLoadedUrl());
        // The selected tab's text takes the color R.color.tv, and the previously selected tab must
        // no longer have it.
        int red = main.getResources().getColor(R.color.tv);
        assertEquals(red, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
        assertTrue(((TextView) tabs.getChildAt(0)).getCurrentTextColor() != red);
        View indicator = main.findViewById(R.id.user_tab_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The indicator width is the screen width divided by the menu count, using integer
        // division: a 480 px wide screen with 3 menus gives 160 px.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 3, indicator.getWidth());

        assertEquals(View.VISIBLE, main.findViewById(R.id.book_refresh_text).getVisibility());
        main.findViewById(R.id.book_refresh_btn).performClick(); // 刷新当前页
        // Refresh keeps the current item at 1 and reloads that page's WebView exactly once.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, shadowOf(page(pager, 1)).getReloadInvocations());
    }

    @Test
    public void errorPageRetryLoadsMenus() throws Exception {
        // The server is stopped before the activity is built, so the first menu request fails and
        // no menus are saved.
        server.stop(); // 没有保存的菜单, 服务器不通: 出错页
        EBookActivity main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        ((MenuBottomView) main.findViewById(R.id.menu_bottom)).tabTwoLayout.performClick();
        idle(2000);
        // 等失败的请求交回主线程: 它的 cancelRequest 会取消同一标签下重试的请求
        Field field = EbookApplication.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(EbookApplication.getInstance());
        boolean[] pending = new boolean[1];
        // cancelAll with a filter that always returns false cancels nothing, but it visits each
        // queued request, so pending ends up true if any request is still queued.
        BooleanSupplier noneLeft = () -> {
            pending[0] = false;
            queue.cancelAll(request -> {
                pending[0] = true;
                return false;
            });
            return !pending[0];
        };
        waitUntil(noneLeft);
        View error = main.findViewById(R.id.error_page);
        assertTrue(error.isShown());
        // While the error page is showing, the tab row stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());

        // A fresh server is started and stored back in the shared server field before the retry.
        server = BookServer.start(1).useAsProxy();
        int[] requests = new int[1];
        // The listener is added only now, so the counter includes only requests made by the retry.
        queue.addRequestFinishedListener(request -> requests[0]++);
        long now = SystemClock.uptimeMillis();
        // The retry is triggered by a DOWN then UP touch at (10, 10) on the error page itself.
        error.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        error.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_pages);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.tab_layout)).getChildCount());
        // The test waits for the queue to empty before counting, so any duplicate menu request
        // would already have finished and been counted.
        waitUntil(noneLeft);
        assertEquals(1, requests[0]); // 点一下只请求一次菜单
    }

    @Test
    public void bridgeInfoOpensDetailsAndRedirectMenuMovesTab() {
        EBookActivity main = launchMain();
        ViewPager pager = openStore(main);
        // aname is sent percent-encoded and is expected back decoded as "青石巷", so the info handler
        // decodes it before putting it on the intent.
        String reply = sendFromPage(page(pager, 0), "{\"act\":\"info\",\"aname\":\"%E9%9D%92%E7%9F%B3%E5%B7%B7\","
                + "\"url\":\"http://app1.bookcity.example/book.php?aid=1001\",\"self\":\"0\"}");
        // The reply is a fixed string wrapped in a call to the callback name passed to send.
        assertEquals("onReply(\"Response for message from ObjC!\")", reply);
        Intent details = nextStarted(main);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("青石巷", details.getStringExtra("aname"));
        assertEquals("http://app1.bookcity.example/book.php?aid=1001", details.getStringExtra("url"));

        // index arrives as the string "2", counted from 0, so it selects the third tab.
        sendFromPage(page(pager, 0), "{\"act\":\"redirectMenu\",\"index\":\"2\"}");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        assertEquals(main.getResources().getColor(R.color.tv), ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
        assertEquals(2, pager.getCurrentItem()); // 页面也切到第三页并载入
        String token = SharedPreferencesUtils.getToken(main);
        // Redirecting loads that page's own URL with the token, here full.php.
        assertEquals("http://app1.bookcity.example/full.php?token=" + token, shadowOf(page(pager, 2)).getLastLoadedUrl());
    }

    @Test
    public void searchRefusesEmptyKeywordAndLoadsSearchPage() {
        EBookActivity main = launchMain();
        openStore(main);
        main.findViewById(R.id.book_search).performClick();
        Intent intent = nextStarted(main);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        WebView web = ((LoadingWebView) search.findViewById(R.id.webView)).getWebView();
        String token = SharedPreferencesUtils.getToken(search);
        assertEquals("http://app1.bookcity.example/search_index.php?token=" + token, shadowOf(web).getLastLoadedUrl());

        search.findViewById(R.id.serch_iv).performClick();
        // Clicking search with an empty keyword shows this toast.
        assertEquals("请输入搜索的内容", lastToast());

        ((EditText) search.findViewById(R.id.et_search)).setText("青石");
        search.findViewById(R.id.serch_iv).performClick();
        // The search URL carries the keyword in its own query and, unlike the other page URLs, has
        // no token parameter.
        assertEquals("http://app1.bookcity.example/search.php?s=%E9%9D%92%E7%9F%B3", shadowOf(web).getLastLoadedUrl());   // 青石, URL 编码

        // The search page's bridge handles login the same way the store pages do.
        sendFromPage(web, "{\"act\":\"login\"}");
        assertEquals("com.beldarix.activity.LoginActivity", nextStarted(search).getComponent().getClassName());
    }
}
