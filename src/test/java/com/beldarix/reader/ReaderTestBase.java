/*
 * Shared setup for reader tests. It builds book 1001 with its three-chapter catalogue and opens
 * ReadActivity through the same start call the shelf uses. It also reads page state back from
 * views, the page progress text and drawn bitmaps. open keeps the activity's lifecycle controller
 * in the static controller field. It returns only once the requested chapter is the current one,
 * so a test can act on the page straight away.
 */
package com.beldarix.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.beldarix.AppTestBase;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.UIHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** 阅读页测试的公共部分: 按书架的方式打开阅读页 */
abstract class ReaderTestBase extends AppTestBase {

    /** 最近打开的阅读页的生命周期 */
    static ActivityController<ReadActivity> controller;

    /** 替身服务器里的《青石巷》(三章) */
    static BookDesc book() {
        // The ids and chapter count here must agree with catalogs(), which is the list open passes
        // to ReadActivity.start.
        BookDesc book = new BookDesc();
        book.setBookid("1001");
        book.setBookname("青石巷");
        book.setAuthor("林远舟");
        book.setFirstchapterid("100101");
        book.setChapterCount("3");
        return book;
    }

    static ArrayList<BookCatalog> catalogs() {
        ArrayList<BookCatalog> list = new ArrayList<BookCatalog>();
        // Three entries in reading order; the third has a title with no subtitle.
        String[][] chapters = {{"100101", "第一章 雨夜归人"}, {"100102", "第二章 旧书铺"}, {"100103", "第三章"}};
        for (String[] c : chapters) {
            BookCatalog catalog = new BookCatalog();
            catalog.setId(c[0]);
            catalog.setTitle(c[1]);
            list.add(catalog);
        }
        return list;
    }

    /**
     * An entry with only an id, enough to say which chapter open should start at.
     */
    static BookCatalog chapter(String id) {
        BookCatalog catalog = new BookCatalog();
        catalog.setId(id);
        return catalog;
    }

    /** 大字号, 让每章都有好几页 */
    static void bigText() {
        EbookApplication.Settings.getReadSettings().setTextSize(40);
    }

    /** 当前页码和总页数 */
    static int[] pageOf(ReadActivity reader) {
        // The progress text has the form "current/total": "2/5" gives {2, 5}. Text without a '/'
        // or with non-digits throws.
        String[] parts = reader.getChapterReader().getPageProgress().split("/");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    /** 像书架那样用 ReadActivity.start 打开, 等章节加载出来 */
    static ReadActivity open(BookDesc book, BookCatalog catalog) {
        // A plain activity plays the caller. The intent that start records is taken back from it
        // and used to build the reader with full setup.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        ReadActivity.start(shelf, book, catalog, catalogs());
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        ReadActivity reader = controller.get();
        // With no catalog entry, the reader is expected to open the book's first chapter, 100101.
        waitForChapter(reader, catalog == null ? book.getFirstchapterid() : catalog.getId());
        return reader;
    }

    static void waitForChapter(ReadActivity reader, String chapterId) {
        // The current chapter stays null until the first load, so it is checked for null before
        // its id is compared.
        waitUntil(() -> reader.getChapterReader().getCurrentChapter() != null
                && chapterId.equals(reader.getChapterReader().getCurrentChapter().getChapterid()));
    }

    /** 画一帧阅读区 (Robolectric 不会自己画), 返回画出的图 */
    static Bitmap draw(ReadActivity reader) {
        // A fixed 320 by 470 ARGB bitmap; the pixel positions the tests sample refer to this size.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        reader.getReadView().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** 画出整个窗口, 像屏幕上的一帧; 滑动动画每画一帧走一步 */
    static Bitmap drawWindow(ReadActivity reader) {
        View window = reader.getWindow().getDecorView();
        // Sized from the decor view, so the window must already be laid out; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** 视图在窗口里从 x = 0 起, 和屏幕一样宽 */
    static boolean fillsWindow(ReadActivity reader, int id) {
        View view = reader.findViewById(id);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The view must start at x = 0 in the window and be exactly as wide as the display in
        // pixels.
        return location[0] == 0 && view.getWidth() == reader.getResources().getDisplayMetrics().widthPixels;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(10);
    }

    /** 允许下一个提示马上显示 (提示两秒内只显示一次) */
    static void allowToast() {
        // Clears the static time that UIHelper keeps, so the next toast is not held back.
        ReflectionHelpers.setStaticField(UIHelper.class, "lastToastTime", 0L);
    }
}
