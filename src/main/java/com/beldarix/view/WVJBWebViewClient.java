/*
 * Bridge between page scripts and app code. init registers this object on the WebView under
 * BRIDGE_NAME. Each send call from the page's script thread is posted to the main looper, where
 * the app's WVJBHandler receives the message together with a reply callback. Calling respond runs
 * the named callback in the page, with the reply as a quoted string.
 */
package com.beldarix.view;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 网页与客户端的桥：页面脚本调用 WVJBBridge.send(JSON消息, 回调函数名)，
 * 消息在主线程交给 WVJBHandler.handle；回复时在页面中执行 回调函数名(回复内容)。
 * 回调函数名只能是脚本的函数名（可带点，如 app.onReply），别的文字不执行。
 */
public class WVJBWebViewClient extends WebViewClient {

    /** 页面脚本中桥对象的名字 */
    public static final String BRIDGE_NAME = "WVJBBridge";

    /** 回调函数名：标识符，可用点连接 */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private final WebView webView;
    private final WVJBHandler handler;
    /**
     * Bound to the main looper so that handler code runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WVJBWebViewClient(WebView webView, WVJBHandler handler) {
        this.webView = webView;
        this.handler = handler;
    }

    /** 向页面注册桥对象 */
    public void init() {
        webView.addJavascriptInterface(this, BRIDGE_NAME);
    }

    /** 页面脚本发来的消息（在JS线程调用） */
    @JavascriptInterface
    public void send(final String message, final String callback) {
        // JavascriptInterface methods run on a WebView background thread, so the work is moved to
        // the main thread before any app code or WebView call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handle(message, new WVJBResponseCallback() {
                    @Override
                    public void respond(Object data) {
                        // When no callback name is given, or it fails the pattern, the reply is
                        // dropped without error.
                        if (callback != null && CALLBACK_NAME.matcher(callback).matches()) {
                            // JSONObject.quote wraps the text in double quotes and escapes it. A
                            // reply of a"b runs callback("a\"b"). A null reply turns into the text
                            // "null" through String.valueOf.
                            webView.evaluateJavascript(callback + "(" + JSONObject.quote(String.valueOf(data)) + ")", null);
                        }
                    }
                });
            }
        });
    }

    public interface WVJBHandler {
        /**
         * The message string from the page arrives here as data.
         */
        void handle(Object data, WVJBResponseCallback callback);

        /** 桥就绪（可选） */
        default void onReady() {
        }
    }

    public interface WVJBResponseCallback {
        void respond(Object data);
    }
}
