/*
 * Launches the welcome activity against the server and checks what its network tasks store in
 * SharedPreferencesUtils and the EBookHelper database. That covers guest and account login with
 * token and session cookie, book-city menus and related URLs, recommended books and the splash
 * image. Each test seeds preferences or server replies before launch() and then reads back the
 * stored values. Tests that launch twice check what a second start does with the values the first
 * one left.
 */
package com.beldarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.beldarix.AppTestBase;
import com.beldarix.R;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动页的网络任务: 游客登录、帐号登录、书城栏目、推荐书、启动图, 都对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class SplashNetworkTest extends AppTestBase {
    @Test
    public void firstStartLogsInAsGuest() {
        launch();
        waitUntil(() -> SharedPreferencesUtils.isYouke(app()));
        // The guest name is "游客" plus the first 20 hex characters of the device id's MD5, then cut
        // to 6 characters. That leaves the two-character prefix and the first four hash
        // characters.
        String udid = MD5.getMD5(DeviceId.getDeviceId()).substring(0, 20);
        assertEquals(("游客" + udid).substring(0, 6), SharedPreferencesUtils.getName(app()));
        // A guest login stores a 32-character token and a session starting with "PHPSESSID=", but
        // does not mark the account as logged in.
        assertEquals(32, SharedPreferencesUtils.getToken(app()).length());
        assertTrue(SharedPreferencesUtils.getSession(app()).startsWith("PHPSESSID="));
        assertFalse(SharedPreferencesUtils.isLogin(app()));
    }

    @Test
    public void savedAccountLogsInAgainAndARefusalKeepsWhatIsStored() {
        SharedPreferencesUtils.setLogin(app(), true);
        SharedPreferencesUtils.setName(app(), "reader01");
        // A saved account with a wrong password is refused. After 1500 ms the stored token and
        // password must be unchanged.
        SharedPreferencesUtils.setPass(app(), "wrong");
        SharedPreferencesUtils.setToken(app(), "old");
        launch();
        waitMillis(1500);
        assertEquals("old", SharedPreferencesUtils.getToken(app()));
        assertEquals("wrong", SharedPreferencesUtils.getPass(app()));

        SharedPreferencesUtils.setPass(app(), "read123");
        // The guest flag is set first, so the test can show that a successful account login clears
        // it.
        SharedPreferencesUtils.setYouke(app(), true);
        launch();
        waitUntil(() -> !"old".equals(SharedPreferencesUtils.getToken(app())));
        // The server's shelf for the newly issued token starts with book 1001.
        assertEquals(server.shelf(SharedPreferencesUtils.getToken(app())).get(0), "1001");
        assertTrue(SharedPreferencesUtils.isLogin(app()));
        assertFalse(SharedPreferencesUtils.isYouke(app()));
        assertEquals("reader01", SharedPreferencesUtils.getName(app()));
    }

    @Test
    public void guestAndAccountLoginKeepACookieWithoutAttributes() throws Exception {
        // Every reply carries a bare cookie with no attributes, and the stored session must equal
        // the header value exactly.
        replyWith(200, "{\"err\":\"0\",\"errmsg\":\"\",\"token\":\"t1\"}", "Set-Cookie", "PHPSESSID=s1");
        launch();
        waitUntil(() -> SharedPreferencesUtils.isYouke(app()));
        assertEquals("PHPSESSID=s1", SharedPreferencesUtils.getSession(app()));

        // The session is cleared so that the second check can only pass if the account login
        // stored the cookie again.
        SharedPreferencesUtils.setSession(app(), "");
        SharedPreferencesUtils.setLogin(app(), true);
        SharedPreferencesUtils.setName(app(), "reader01");
        SharedPreferencesUtils.setPass(app(), "read123");
        launch();
        waitUntil(() -> !SharedPreferencesUtils.isYouke(app()));
        assertEquals("PHPSESSID=s1", SharedPreferencesUtils.getSession(app()));
    }

    @Test
    public void topMenuIsFetchedOnlyWhenNoneIsSaved() {
        launch();
        waitUntil(() -> SharedPreferencesUtils.getTopMenus(app()).size() > 0);
        ArrayList<TopMenu> menus = SharedPreferencesUtils.getTopMenus(app());
        // The server sends three menus. The share, startup-image, search, index, about and
        // disclaimer URLs are stored alongside them.
        assertEquals(3, menus.size());
        assertEquals("http://app1.bookcity.example/index.php", menus.get(0).getUrl());
        waitUntil(() -> SharedPreferencesUtils.getShare(app()) != null);
        assertEquals("http://app1.bookcity.example/index.php", SharedPreferencesUtils.getShare(app()).getUrl());
        assertEquals("http://app1.novelsite.example/images/startup.png", SharedPreferencesUtils.getAdvertisement(app()));
        assertEquals("http://app1.bookcity.example/search.php", SharedPreferencesUtils.getSearchUrl(app()));
        assertEquals("http://app1.bookcity.example/search_index.php", SharedPreferencesUtils.getIndex(app()));
        assertEquals("http://app1.novelsite.example/about.php", SharedPreferencesUtils.getAboutPageUrl(app()));
        assertEquals("http://app1.novelsite.example/mianze.html", SharedPreferencesUtils.getMianzeUrl(app()));

        // With one menu already saved, the second start must not fetch the menus, so the count is
        // still 1 after 1500 ms.
        ArrayList<TopMenu> saved = new ArrayList<TopMenu>();
        saved.add(new TopMenu("书城", "http://app1.bookcity.example/index.php"));
        SharedPreferencesUtils.saveTopMenus(app(), saved);
        launch();
        waitMillis(1500);
        assertEquals(1, SharedPreferencesUtils.getTopMenus(app()).size());
    }

    @Test
    public void recommendationsReplaceTheRecommendTable() {
        final EBookHelper db = new EBookHelper(app());
        BookDesc stale = new BookDesc();
        stale.setBookid("999");
        stale.setBookname("旧书");
        stale.setIsdelete("0");
        // Book 999 is added to the recommend table beforehand. Replacing the table must remove it,
        // leaving only the server's two books.
        db.addRecommend(stale);
        WelcomeActivity splash = launch();
        waitUntil(() -> !db.isRecommendExists("999"));
        ArrayList<String> ids = new ArrayList<String>();
        for (BookDesc book : db.getRecommendList()) {
            ids.add(book.getBookid());
        }
        // Ids are sorted as strings, so "13003" comes before "2002".
        Collections.sort(ids);
        assertEquals("[13003, 2002]", ids.toString());

        // 同一个 HttpManager 再取一次推荐: 还是两本, 不叠上一次的
        HttpManager http = new HttpManager(splash);
        ArrayList<Integer> sizes = new ArrayList<Integer>();
        http.requestRecommend(books -> sizes.add(books.size()));
        waitUntil(() -> sizes.size() == 1);
        http.requestRecommend(books -> sizes.add(books.size()));
        waitUntil(() -> sizes.size() == 2);
        assertEquals("[2, 2]", sizes.toString());
    }

    @Test
    public void splashImageLoadsFromTheSavedUrlWithThePlaceholderOnFailure() {
        SharedPreferencesUtils.setAdvertisement(app(), "http://app1.novelsite.example/images/startup.png");
        final ImageView cover = (ImageView) launch().findViewById(R.id.cover_image);
        // The loaded cover must be a bitmap that was not created from the splash_cover resource.
        waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.splash_cover);

        SharedPreferencesUtils.setAdvertisement(app(), "http://app1.novelsite.example/images/missing.png");
        ImageView failed = (ImageView) launch().findViewById(R.id.cover_image);
        // The image URL cannot be loaded, so after 1500 ms the cover must still be the
        // splash_cover placeholder.
        waitMillis(1500);
        assertNotNull(failed.getDrawable());
        assertEquals(R.drawable.splash_cover, shadowOf(failed.getDrawable()).getCreatedFromResId());
    }
}
