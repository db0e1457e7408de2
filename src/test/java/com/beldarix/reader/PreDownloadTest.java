/*
 * Tests the reader's pre-download panel. Choosing a chapter range and pressing the main button
 * puts a request in DownloadChapterFile's static downloadQueue and shows the progress layout.
 * Chapter files are then stored under book 1001, and the main button comes back once the queue is
 * empty. Each test opens the panel through openPreread, then drives clicks, connectivity
 * broadcasts or server replies, and checks the queue, the stored chapters and which views are
 * visible. The app and the tests share static state: downloadQueue, DownloadChapterFile.stopped
 * and DoubleClick's lastClickTime. Tests therefore seed or reset that state directly before they
 * act.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.view.DownLoadBookDialog;
import com.sun.net.httpserver.HttpServer;

import bookserver.BookServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreDownloadTest extends ReaderTestBase {

    /**
     * True when FileUtils finds a stored file for this chapter of book "1001", the id that book()
     * uses.
     */
    static boolean cached(String chapterId) {
        return FileUtils.hasChapter(RuntimeEnvironment.getApplication(), "1001", chapterId);
    }

    /**
     * Opens the first chapter, shows the menu and taps the pre-read button. The assertion makes
     * sure the panel is really visible, because the tests' later clicks go to buttons inside it.
     */
    static ReadActivity openPreread() {
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_preread_button);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_preread_container).getVisibility());
        return reader;
    }

    @Test
    public void downloadsChosenChaptersWithProgressAndRefusesACoveredRequest() {
        ReadActivity reader = openPreread();
        // Every range option is tapped in turn, ending with ten chapters. With a three-chapter
        // book and chapter 100101 open, the wait below expects only 100102 and 100103 to be
        // stored.
        int[] choices = {R.id.hundred_chapters, R.id.fivehundred_chapters, R.id.thousand_chapters, R.id.whole_chapters, R.id.remaining_chapters, R.id.ten_chapters};
        for (int choice : choices) {
            click(reader, choice);
        }
        // click() would also run idle(10) after the tap. The progress layout has to be checked
        // before anything more runs on the main thread.
        reader.findViewById(R.id.main_button).performClick(); // 不让主线程走: 两章可能马上下完
        assertEquals(View.VISIBLE, reader.findViewById(R.id.progress_layout).getVisibility());
        // Completion needs all four conditions together: both files stored, the queue empty and
        // the progress layout gone.
        waitUntil(() -> cached("100102") && cached("100103") && DownloadChapterFile.downloadQueue.isEmpty()
                && reader.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.main_button).getVisibility());

        // Resets the static time kept by DoubleClick to 0, so this second tap on the main button
        // is not dropped as a repeat of the first.
        ReflectionHelpers.setStaticField(DoubleClick.class, "lastClickTime", 0L);
        click(reader, R.id.main_button);
        // Every chapter in the range is already stored, so the request is refused with a toast and
        // the panel stays ready for another choice.
        assertEquals("这些章节已经缓存过了", lastToast());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.main_button).getVisibility());
    }

    @Test
    public void cancelTakesAWaitingRequestOffTheQueue() {
        ReadActivity reader = openPreread();
        // 另一本书正在下载, 这本书的请求排队等待
        ChapterDownloadQue other = new ChapterDownloadQue();
        // Another book's entry sits at the head of the queue before this book's request is made.
        // The size of 2 shows that the request was queued behind it, with status_text shown as the
        // waiting state.
        other.setBookId("2002");
        DownloadChapterFile.downloadQueue.add(other);
        click(reader, R.id.remaining_chapters);
        click(reader, R.id.main_button);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.status_text).getVisibility());
        assertEquals(2, DownloadChapterFile.downloadQueue.size());

        // Cancel removes only this book's waiting entry. Book 2002's entry stays at the head, and
        // the panel returns to its idle layout.
        click(reader, R.id.cancel_button);
        assertEquals(View.GONE, reader.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.main_button).getVisibility());
        assertEquals(1, DownloadChapterFile.downloadQueue.size());
        assertEquals("2002", DownloadChapterFile.downloadQueue.getFirst().getBookId());
    }

    @Test
    public void mobileNetworkAsksToGoOnAndLosingTheNetworkStops() {
        ReadActivity reader = openPreread();
        // The seeded entry keeps the queue non-empty, so a download still counts as running when
        // the network changes.
        ChapterDownloadQue other = new ChapterDownloadQue();
        other.setBookId("2002");
        DownloadChapterFile.downloadQueue.add(other); // 下载任务还在队列里
        click(reader, R.id.main_button);
        ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A connected LTE mobile network, announced through CONNECTIVITY_ACTION, makes the reader
        // ask whether to go on, using a DownLoadBookDialog.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownLoadBookDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // stopped is cleared first, so a true value afterwards can only come from the broadcast
        // about the lost network.
        DownloadChapterFile.stopped = false;
        shadowOf(network).setActiveNetworkInfo(null);
        reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(DownloadChapterFile.stopped);
    }

    @Test
    public void aChapterThatFailsStillEndsTheDownload() throws Exception {
        ReadActivity reader = openPreread();
        // Because of the 404s, stopping depends on the failure path: the queue must still drain
        // and the main button must come back.
        replyWith(404, ""); // 第二, 三章的文件取不到
        click(reader, R.id.main_button);
        waitUntil(() -> DownloadChapterFile.downloadQueue.isEmpty()
                && reader.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.main_button).getVisibility());
    }

    @Test
    public void aPreDownloadedChapterReadsBackWithItsText() throws Exception {
        ReadActivity reader = openPreread();
        // The reply body becomes the stored text of chapter 100102. The '+', '=' and '%' in it
        // must come back unchanged when the chapter is read from storage.
        replyWith(200, "1+1=2, 100%"); // 章节文件的原文
        click(reader, R.id.main_button);
        // 100103 is the last chapter, so waiting for it together with an empty queue covers the
        // whole download.
        waitUntil(() -> cached("100103") && DownloadChapterFile.downloadQueue.isEmpty());
        click(reader, R.id.read_menu_next_chapter);
        waitForChapter(reader, "100102");
        assertEquals("1+1=2, 100%", reader.getChapterReader().getCurrentChapter().getChaptercontent());
    }

    @Test
    public void downloadingTheBookAgainWhileItDownloadsStartsNoSecondDownload() throws Exception {
        ReadActivity reader = openPreread();
        // 章节文件的回包要等测试放行
        List<String> asked = new CopyOnWriteArrayList<String>();
        CountDownLatch release = new CountDownLatch(1);
        // This server binds an ephemeral port on the loopback address. Each request records its
        // path and then blocks on the latch for up to 4 seconds before answering 404, which keeps
        // the first chapter fetch in flight.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the blocked handler wait while further requests are still accepted,
        // so a second download would show up as a second entry in asked.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            try {
                release.await(4, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        slow.start();
        // Points the app's requests at this server's port.
        BookServer.useAsProxy(slow.getAddress().getPort());
        try {
            click(reader, R.id.main_button);
            // Exactly one recorded path means the first chapter fetch is now held by the latch.
            waitUntil(() -> asked.size() == 1); // 第二章正在下载
            // 换到手机网络: 不继续下载; 再点下载
            ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(10);
            // Pressing back on the mobile-network dialog declines to continue. The main button
            // reappears even though the held request has not returned.
            ShadowDialog.getLatestDialog().onBackPressed();
            idle(10);
            assertEquals(View.VISIBLE, reader.findViewById(R.id.main_button).getVisibility());
            ReflectionHelpers.setStaticField(DoubleClick.class, "lastClickTime", 0L);
            // Tapping again shows progress again, but after 500 ms no new request has been made,
            // so the download already running is not started a second time.
            click(reader, R.id.main_button);
            assertEquals(View.VISIBLE, reader.findViewById(R.id.progress_layout).getVisibility());
            waitMillis(500);
            assertEquals(1, asked.size());
        } finally {
            // Released in finally so the held handler returns even when an assertion fails.
            // Without this the queue could not drain and the server could not stop cleanly.
            release.countDown();
        }
        waitUntil(() -> DownloadChapterFile.downloadQueue.isEmpty());
        slow.stop(0);
    }
}
