/*
 * Drives the login, register, guest-bind and feedback screens through their real views and the
 * local BookServer. Each test starts a screen, fills its EditTexts, clicks through the
 * double-click guard, then checks toasts, saved preferences and how the screen closes. Checks made
 * on the device come right after a click, while server answers are waited for with waitUntil. The
 * network-error cases either stop the server or send requests to a small HttpServer that fails on
 * purpose.
 */
package com.beldarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.beldarix.R;
import com.beldarix.activity.FeedBackActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.RegisterActivity;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;

import bookserver.BookServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** 登录, 注册, 游客绑定账号, 意见反馈 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AccountTestBase {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** 成功登录后: 账号信息已保存, 通知书架刷新, 200ms 后带结果 100 关闭 */
    private static void assertLoggedIn(Activity a, String name, String pass) {
        assertTrue(SharedPreferencesUtils.isLogin(a));
        assertFalse(SharedPreferencesUtils.isYouke(a));
        assertEquals(name, SharedPreferencesUtils.getName(a));
        assertEquals(pass, SharedPreferencesUtils.getPass(a));
        // The stored token is expected to be 32 characters long.
        assertEquals(32, SharedPreferencesUtils.getToken(a).length());
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "com.ebookcase.action".equals(i.getAction()) && i.getBooleanExtra("isUpdateBookcase", false)));
        // Moves the main clock 300 ms, past the 200 ms delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(a.isFinishing());
        assertEquals(100, shadowOf(a).getResultCode());
    }

    @Test
    public void loginRefusesBadFieldsAndServerRefusalThenLogsIn() throws Exception {
        // 与“我的”页点击用户名时相同的 Intent
        LoginActivity a = start(LoginActivity.class, new Intent()
                .putExtra("type", "EBookUser").putExtra("atyTitle", "立即登录"));
        // Both fields are empty, and the user name is the first thing checked.
        click(a.findViewById(R.id.login_btn));
        assertEquals("请输入用户名", lastToast());
        type(a, R.id.user_et, "reader01");
        click(a.findViewById(R.id.login_btn));
        assertEquals("请输入用户密码", lastToast());
        type(a, R.id.password_et, "read-123");
        click(a.findViewById(R.id.login_btn));
        // Asserted straight after the click, without waiting, so the hyphenated password is
        // refused before any request is sent.
        assertEquals("密码只能输入字母和数字", lastToast());

        // This password passes the local check, so the refusal comes from the server, and the test
        // has to wait for it.
        type(a, R.id.password_et, "wrong1");
        click(a.findViewById(R.id.login_btn));
        String refused = a.getString(R.string.login_error);
        waitUntil(() -> refused.equals(lastToast()));
        // After a refusal the button is enabled again, and nothing is saved as logged in.
        assertTrue(a.findViewById(R.id.login_btn).isEnabled());
        assertFalse(SharedPreferencesUtils.isLogin(a));

        type(a, R.id.password_et, "read123");
        click(a.findViewById(R.id.login_btn));
        waitUntil(() -> SharedPreferencesUtils.isLogin(a));
        assertLoggedIn(a, "reader01", "read123");
    }

    @Test
    public void loginNetworkErrorGivesTheButtonBackOnTheLoginAndRegisterScreens() throws Exception {
        // 注册成功, 登录请求出错 (HTTP 500)
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with a success body only when the query is exactly act=register; every other
        // request, including login, gets a 500 with no body.
        odd.createContext("/", exchange -> {
            byte[] ok = "{\"err\":\"0\",\"errmsg\":\"\",\"token\":\"t1\"}".getBytes(StandardCharsets.UTF_8);
            boolean register = "act=register".equals(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(register ? 200 : 500, register ? ok.length : -1);
            exchange.getResponseBody().write(register ? ok : new byte[0]);
            exchange.close();
        });
        odd.start();
        BookServer.useAsProxy(odd.getAddress().getPort());
        try {
            LoginActivity login = start(LoginActivity.class, new Intent()
                    .putExtra("type", "EBookUser").putExtra("atyTitle", "立即登录"));
            type(login, R.id.user_et, "reader01");
            type(login, R.id.password_et, "read123");
            click(login.findViewById(R.id.login_btn));
            waitUntil(() -> "请检查您的网络连接".equals(lastToast()));
            // The loading dialog is dismissed on the error as well as on success.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(login.findViewById(R.id.login_btn).isEnabled());

            RegisterActivity register = start(RegisterActivity.class, new Intent());
            // The name is "reg" followed by up to six digits from nanoTime.
            type(register, R.id.user_name_et, "reg" + System.nanoTime() % 1000000);
            type(register, R.id.password_et, "pw1234");
            click(register.findViewById(R.id.register_btn));
            // The first toast came from the login screen; the second is the register screen's
            // error.
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("请检查您的网络连接", lastToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(register.findViewById(R.id.register_btn).isEnabled());
        } finally {
            odd.stop(0);
        }
    }

    @Test
    public void registerChecksFieldsThenRegistersAndLogsIn() throws Exception {
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        // A three-letter name gets the same message as an empty one.
        type(a, R.id.user_name_et, "abc");
        type(a, R.id.password_et, "pw1234");
        click(a.findViewById(R.id.register_btn));
        assertEquals("请输入用户名", lastToast());
        // An underscore makes the name fail the letters-and-digits rule.
        type(a, R.id.user_name_et, "new_user");
        click(a.findViewById(R.id.register_btn));
        assertEquals("用户名只能输入字母和数字", lastToast());

        String name = "reg" + System.nanoTime() % 1000000;
        type(a, R.id.user_name_et, name);
        click(a.findViewById(R.id.register_btn));
        waitUntil(() -> SharedPreferencesUtils.isLogin(a));
        assertLoggedIn(a, name, "pw1234");
    }

    @Test
    public void guestBindsItsAccountAndATakenNameIsRefused() throws Exception {
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        // 启动页的游客登录
        String udid = MD5.getMD5(DeviceId.getDeviceId()).substring(0, 20);
        // The callback stores the token and the guest flag, and waitUntil waits for the flag
        // before registering.
        new HttpManager(a).requestTouristLogin(msg -> {
            try {
                SharedPreferencesUtils.setToken(a, new JSONObject(msg).getString("token"));
                SharedPreferencesUtils.setYouke(a, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, udid, "");
        waitUntil(() -> SharedPreferencesUtils.isYouke(a));

        // reader01 is a name the server accepts for login in another test. Binding the guest to it
        // is refused with the yk_error_code_5 message, and the button comes back.
        type(a, R.id.user_name_et, "reader01");
        type(a, R.id.password_et, "pw1234");
        click(a.findViewById(R.id.register_btn));
        String taken = a.getString(R.string.yk_error_code_5);
        waitUntil(() -> taken.equals(lastToast()));
        assertTrue(a.findViewById(R.id.register_btn).isEnabled());

        String name = "guest" + System.nanoTime() % 1000000;
        type(a, R.id.user_name_et, name);
        click(a.findViewById(R.id.register_btn));
        waitUntil(() -> SharedPreferencesUtils.isLogin(a));
        assertLoggedIn(a, name, "pw1234");
    }

    @Test
    public void registerAndGuestBindGiveTheButtonBackOnANetworkError() throws Exception {
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        type(a, R.id.user_name_et, "reg" + System.nanoTime() % 1000000);
        type(a, R.id.password_et, "pw1234");
        // Stopping the server while the proxy still points at it makes the request fail to
        // connect.
        server.stop();
        click(a.findViewById(R.id.register_btn));
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("请检查您的网络连接", lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.findViewById(R.id.register_btn).isEnabled());

        // 游客 (启动页游客登录之后) 注册走绑定
        SharedPreferencesUtils.setYouke(a, true);
        click(a.findViewById(R.id.register_btn));
        // The shown-toast count rises to 2, so this error comes from the bind attempt, not the
        // earlier register one.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("请检查您的网络连接", lastToast());
        assertTrue(a.findViewById(R.id.register_btn).isEnabled());
    }

    @Test
    public void feedbackNeedsAPhoneQqOrMailContactAndShowsTheServersMessage() throws Exception {
        FeedBackActivity a = start(FeedBackActivity.class, new Intent());
        type(a, R.id.edit_feedback_content, "字太小了");
        // "abc" is neither a phone number, a QQ number nor a mail address, so the screen refuses
        // it and stays open.
        type(a, R.id.edit_feedback_contact, "abc");
        click(a.findViewById(R.id.btn_feedback));
        assertEquals("亲，联系方式错误！", lastToast());
        assertFalse(a.isFinishing());

        // An 11-digit phone number is accepted. The screen closes once the server answers, and the
        // server's last feedback record holds that contact.
        type(a, R.id.edit_feedback_contact, "13800138000");
        click(a.findViewById(R.id.btn_feedback));
        waitUntil(a::isFinishing);
        assertEquals("感谢您的反馈", lastToast());
        assertEquals("13800138000", server.feedback().get(server.feedback().size() - 1).get("contact"));
    }
}
