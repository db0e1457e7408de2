/*
 * Tests the bookshelf grid on the main screen against the test server. It covers merging the cloud
 * shelf with recommendations and a trailing "more" tile, pull-to-refresh, the offline banner,
 * download progress text, edit-mode deletes, opening a book at its saved place, and unregistering
 * the receiver on destroy. Most tests start from launchReader01, which signs in with an account
 * whose server shelf holds 1001 and waits for four grid items; guest tests wait for three instead.
 * Results are confirmed on each side separately: the server shelf, the local EBookHelper tables
 * and the book's cache directory.
 */
package com.beldarix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpAddBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** 书架: 云端书架并入本地, 推荐书, "更多"格子; 下拉刷新; 断网提示; 下载进度; 编辑删除; 打开书; 搜索按钮 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest extends StoreTestBase {

    private static GridView grid(EBookActivity main) {
        return (GridView) main.findViewById(R.id.my_gridview);
    }

    private static String bookId(EBookActivity main, int position) {
        // Every adapter item is a BookDesc, including the "more" tile, whose id is "000".
        return ((BookDesc) grid(main).getAdapter().getItem(position)).getBookid();
    }

    /** 以 reader01 (书架上有 1001) 启动, 等书架排好: 1001, 两本推荐, "更多" */
    private static EBookActivity launchReader01() {
        saveAccount("reader01", "read123");
        EBookActivity main = launchMain();
        // Both counts are awaited, because click and getChildAt need the item views laid out, not
        // just the adapter filled.
        waitUntil(() -> grid(main).getAdapter().getCount() == 4 && grid(main).getChildCount() == 4);
        return main;
    }

    private static void click(EBookActivity main, int position) {
        GridView grid = grid(main);
        // The position is passed as both position and id, with the child view at that index; this
        // relies on the grid not being scrolled, so that child index equals adapter position.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void cloudShelfThenRecommendationsThenMoreTile() {
        EBookActivity main = launchReader01();
        assertEquals("1001", bookId(main, 0));
        // The two recommendations can come in either order, so they are compared as sets.
        assertEquals(java.util.Set.of("2002", "13003"), java.util.Set.of(bookId(main, 1), bookId(main, 2)));
        assertEquals("000", bookId(main, 3));
        // The cloud book is also written to the local bookcase table.
        assertTrue(new EBookHelper(main).isInBookcase("1001"));

        click(main, 3); // 更多 → 书城
        idle(100);
        // The "more" tile switches to the store tab, which makes the pager visible.
        assertTrue(main.findViewById(R.id.vp_pages).isShown());
    }

    @Test
    public void pullToRefreshLoadsTheServersShelfAgain() {
        EBookActivity main = launchMain(); // 游客: 书架空, 两本推荐 + 更多
        waitUntil(() -> grid(main).getAdapter().getCount() == 3);
        boolean[] added = new boolean[1];
        // The book is added on the server directly, without going through the screen.
        new HttpAddBookCase(main).addBook(new HttpListener.addBookcaseListener() {
            @Override
            public void onBookcaseAdded(boolean isAdd) {
                added[0] = isAdd;
            }
        }, "1001", SharedPreferencesUtils.getToken(main));
        waitUntil(() -> added[0]);
        // A server-side add alone leaves the grid unchanged until the shelf is reloaded.
        assertEquals(3, grid(main).getAdapter().getCount());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.reflayout);
        long t = SystemClock.uptimeMillis();
        // The gesture goes DOWN at y=20, then MOVE in 40 px steps down to 400, then UP at 400,
        // with increasing event times, so it reads as a 380 px downward drag.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        waitUntil(() -> grid(main).getAdapter().getCount() == 4);
        assertEquals("1001", bookId(main, 0));
        // After the reload finishes, the refresh indicator must have stopped.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void offlineBannerAndDownloadProgress() {
        EBookActivity main = launchReader01();
        View banner = main.findViewById(R.id.ly_tongbu_show);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending CONNECTIVITY_ACTION simulates going offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Pull-to-refresh is disabled while offline.
        assertFalse(main.findViewById(R.id.reflayout).isEnabled());

        // A progress broadcast carries downloadNorWait true, bookId and percent as a string; the
        // item shows "更新中" + percent + "%", so "42" becomes "更新中42%".
        main.sendBroadcast(new Intent("com.ebookcase.action").putExtra("downloadNorWait", true)
                .putExtra("bookId", "1001").putExtra("percent", "42"));
        idle(50);
        TextView status = (TextView) grid(main).getChildAt(0).findViewById(R.id.chapter_progress_status);
        assertEquals("更新中42%", status.getText().toString());
    }

    @Test
    public void editModeDeletesShelfBookAndRecommendation() {
        EBookActivity main = launchReader01();
        // The book's cache directory is created up front so that its removal can be observed.
        File bookDir = new File(FileUtils.getAppCacheDir(main), "1001");
        bookDir.mkdirs();
        main.findViewById(R.id.bookcase_edit).performClick();
        assertEquals(View.VISIBLE, grid(main).getChildAt(0).findViewById(R.id.bookcase_delete).getVisibility());

        click(main, 0); // 云端书架上的书: 服务器上删, 本地文件删
        waitUntil(() -> grid(main).getAdapter().getCount() == 3);
        assertFalse(server.shelf(SharedPreferencesUtils.getToken(main)).contains("1001"));
        assertFalse(new EBookHelper(main).isInBookcase("1001"));
        // File removal is awaited separately because it can finish after the grid and tables
        // update.
        waitUntil(() -> !bookDir.exists());

        // After the first delete, the two recommendations have moved to positions 0 and 1.
        String recommended = bookId(main, 0), other = bookId(main, 1);
        ChapterDownloadQue download = new ChapterDownloadQue();
        download.setBookId(other);
        // downloadQueue is static, so this entry is visible to the screen without any broadcast.
        DownloadChapterFile.downloadQueue.add(download); // 另一本书正在下载
        click(main, 0); // 推荐书: 只在本地删
        idle(50);
        assertEquals(1, DownloadChapterFile.downloadQueue.size()); // 下载不受影响
        assertEquals(2, grid(main).getAdapter().getCount());
        assertEquals(other, bookId(main, 0));
        // The deleted recommendation is also gone from the local recommend list.
        assertTrue(new EBookHelper(main).getRecommendList().stream().noneMatch(b -> b.getBookid().equals(recommended)));
    }

    @Test
    public void twoQuickDeletesRemoveEachItsOwnBook() {
        EBookActivity main = launchReader01();
        String token = SharedPreferencesUtils.getToken(main);
        boolean[] added = new boolean[1];
        // Listener given as a lambda; it only records whether the server accepted the add.
        new HttpAddBookCase(main).addBook(ok -> added[0] = ok, "2002", token);
        waitUntil(() -> added[0]);
        // This broadcast makes the screen reload the shelf and pick up 2002.
        main.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
        // The grid stays at four items: 2002 is now a shelf book, leaving 13003 as the only
        // recommendation, plus "more".
        waitUntil(() -> new EBookHelper(main).isInBookcase("2002") && grid(main).getChildCount() == 4);
        File dir1001 = new File(FileUtils.getAppCacheDir(main), "1001"), dir2002 = new File(FileUtils.getAppCacheDir(main), "2002");
        dir1001.mkdirs();
        dir2002.mkdirs();
        main.findViewById(R.id.bookcase_edit).performClick();
        String first = bookId(main, 0), second = bookId(main, 1);
        assertEquals(java.util.Set.of("1001", "2002"), java.util.Set.of(first, second));
        // The second click comes before the first delete's response, so each click must remove the
        // book it was made on, not one shifted by the first removal.
        click(main, 0);
        click(main, 1); // 第一本的回包到来之前又删了第二本
        waitUntil(() -> server.shelf(token).isEmpty() && !dir1001.exists() && !dir2002.exists());
        waitUntil(() -> grid(main).getAdapter().getCount() == 2);
        // With both shelf books gone, only 13003 and "more" remain; 2002 does not come back as a
        // recommendation.
        assertEquals("13003", bookId(main, 0));
        assertFalse(new EBookHelper(main).isInBookcase("1001"));
        assertFalse(new EBookHelper(main).isInBookcase("2002"));
    }

    @Test
    public void cloudBookWithoutChapterCountIsShelved() throws Exception {
        EBookActivity main = launchMain(); // 游客: 书架空
        waitUntil(() -> grid(main).getAdapter().getCount() == 3);
        // The canned shelf reply has an empty chaptercount string; the book must still be shelved
        // rather than dropped.
        replyWith(200, "{\"err\":\"0\",\"errmsg\":\"\",\"total\":\"1\",\"books\":[{\"bookid\":\"1001\","
                + "\"bookname\":\"青石巷\",\"coverpicurl\":\"http://books.example/images/cover/1001.png\",\"author\":\"\","
                + "\"introduction\":\"\",\"firstchapterid\":\"100101\",\"fullflag\":\"0\",\"chaptercount\":\"\","
                + "\"firstchaptername\":\"\"}]}");
        main.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
        waitUntil(() -> grid(main).getAdapter().getCount() == 4);
        assertEquals("1001", bookId(main, 0));
    }

    @Test
    public void closedMainScreenNoLongerReceivesShelfUpdates() {
        saveAccount("reader01", "read123");
        // The activity is built from the intent the launch screen starts, and the controller is
        // kept so the activity can be destroyed later.
        ActivityController<EBookActivity> controller = Robolectric.buildActivity(EBookActivity.class, nextStarted(launch())).setup();
        Intent update = new Intent("com.ebookcase.action");
        assertTrue(shadowOf(app()).hasReceiverForIntent(update));
        controller.pause().stop().destroy();
        // After destroy, no receiver for the shelf action is left registered.
        assertFalse(shadowOf(app()).hasReceiverForIntent(update));
    }

    @Test
    public void failedDeleteShowsToast() {
        EBookActivity main = launchReader01();
        // The stored token and session are replaced so that the server rejects the delete.
        SharedPreferencesUtils.setToken(main, "bad-token");
        SharedPreferencesUtils.setSession(main, "PHPSESSID=bad");
        main.findViewById(R.id.bookcase_edit).performClick();
        click(main, 0);
        waitUntil(() -> "删除失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A failed delete leaves all four items in place.
        assertEquals(4, grid(main).getAdapter().getCount());
    }

    @Test
    public void openBookAtSavedChapterAndPosition() {
        EBookActivity main = launchReader01();
        // The saved chapter is 100102 with position 33, and it must override the book's first
        // chapter when the book is opened.
        new EBookHelper(main).addBookSave("1001", "100102", "第二章 旧书铺", "", 0.5f, 33);
        ReadActivity.catalogs = null; // 章节表在后台线程里 startActivity 之后才交给阅读页
        click(main, 0);
        Intent read = nextStarted(main);
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        BookCatalog chapter = (BookCatalog) read.getSerializableExtra("catalog");
        BookDesc book = (BookDesc) read.getSerializableExtra("book_desc");
        assertEquals("100102", chapter.getId());
        // The stored 33 comes back as the position on the book passed to the reader.
        assertEquals(33, book.getPosition());
        waitUntil(() -> ReadActivity.catalogs != null);
        // Opening the book also fetches the saved chapter's file into the cache.
        waitUntil(() -> FileUtils.hasChapter(main, "1001", "100102"));
    }

    @Test
    public void searchButtonOpensSearch() {
        EBookActivity main = launchMain();
        main.findViewById(R.id.bookcase_search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
