/*
 * Shared setup for the app's Robolectric tests. Before each test, a new BookServer is started and
 * set as the proxy. Then static fields of app classes that would otherwise carry over from an
 * earlier test are reset, the chapter download queue is emptied, and cached files are deleted.
 * After each test, the servers are stopped and the proxy is cleared. The helpers start screens the
 * way the launcher does and poll conditions while the main looper and real time both advance, so
 * replies from network threads reach the UI.
 */
package com.beldarix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;
import com.squareup.picasso.Picasso;

import bookserver.BookServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 所有测试的公共部分: 每个测试一台新的替身服务器和干净的应用状态, 按应用的方式启动界面, 等待网络回包 */
public abstract class AppTestBase {
    protected BookServer server;
    private HttpServer oddServer;

    /** 替身服务器报告的版本号 (1 = 不比应用新) */
    protected int serverVersion() {
        // Subclasses override this to have the server report a newer version.
        return 1;
    }

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(serverVersion()).useAsProxy();
        // 静态状态在 Robolectric 的测试之间保留: 设置单例还拿着上一个应用的 SharedPreferences
        ReflectionHelpers.setStaticField(SharedPreferencesUtils.class, "instance", null);
        // Toast and click timestamps are zeroed so that the first toast or click of a test is not
        // swallowed because of a time recorded by the previous test. The Picasso singleton is
        // dropped so it is rebuilt for the new application.
        ReflectionHelpers.setStaticField(UIHelper.class, "lastToastTime", 0L);
        ReflectionHelpers.setStaticField(DoubleClick.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // The download queue is static, so jobs from the previous test would still be in it.
        DownloadChapterFile.downloadQueue.clear();
        // 章节缓存在机器上的 /data/data/com.beldarix/51ebook, 每个测试从空缓存开始
        FileUtils.deleteAllFiles(app());
    }

    @After
    public void stopServer() {
        server.stop();
        // Only set when a test called replyWith.
        if (oddServer != null) {
            oddServer.stop(0);
        }
        BookServer.clearProxy();
    }

    /** 之后的请求都交给一台只回这一个包的服务器 (替身服务器不会给的回包); headers 为名, 值, 名, 值... */
    protected void replyWith(int status, String body, String... headers) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below and set as the
        // proxy. Every later request in the test then goes here.
        oddServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        oddServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Headers are taken in name/value pairs; a trailing name without a value is skipped.
            // For example, ("Location", "/x", "X") adds only Location.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body of
            // any length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        oddServer.start();
        BookServer.useAsProxy(oddServer.getAddress().getPort());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 按桌面图标的方式启动启动页 */
    protected static WelcomeActivity launch() {
        // The launch intent the package manager gives for the app, which is what a launcher icon
        // starts.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage("com.beldarix");
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** 按桌面图标启动, 等启动页走完交给主界面 */
    protected static EBookActivity launchMain() {
        WelcomeActivity splash = launch();
        // The main screen is built from the intent the splash actually started, not from a
        // hand-made one.
        return Robolectric.buildActivity(EBookActivity.class, nextStarted(splash)).setup().get();
    }

    /** 等下一个被启动的界面 */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // The lambda stores the intent it finds in the array so it can be returned.
        // getNextStartedActivity removes that intent from the shadow's queue.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** 让主线程和网络线程一起走, 直到条件成立 (最多10秒) */
    protected static void waitUntil(BooleanSupplier condition) {
        // Ten-second real-time deadline; fail ends the test with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            waitMillis(20);
        }
    }

    /** 真实时间过去 (计时器线程照常走), 主线程同时处理消息 */
    protected static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass moves the main looper's clock 20 ms and sleeps at least 10 ms of real time.
        // Delayed main-thread tasks therefore come due no later than in real time, while other
        // threads keep running. A value of 0 still gives one pass.
        do {
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** 主线程的时钟向前走 */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** 最近一条 toast 的文字 (Toast.makeText 或 MyToast 的自定义视图), 没有时为 null */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Covers both the case of no toast and a toast made with makeText; in these cases the
        // recorded text is returned as is.
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        View view = toast.getView();
        // Follows first children down to a leaf, which is expected to be the TextView holding the
        // message.
        while (view instanceof ViewGroup) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText().toString();
    }
}
