/*
 * Loads one chapter of a book, first from the local chapter cache and otherwise by a signed POST
 * to the chapter API. A cache hit calls the listener at once on the caller's thread. A network
 * reply is parsed on a new background thread, written to the cache, then passed to the listener
 * from that thread, so onChapterLoaded may run off the main thread. Network failures and
 * exceptions while building the request both reach onChapterError. A parse failure instead arrives
 * at onChapterLoaded as a null chapter.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookChapter;
import com.beldarix.utils.DownLoadFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取书籍章节内容
 */
public class HttpChapter {
    /**
     * Replaced on each loadChapter call; the queued callbacks read this field, so they report to
     * the listener of the latest call.
     */
    private HttpListener.chapterListener listener;
    private Activity activity;
    private StringRequest request;
    private EbookApplication app;

    public HttpChapter(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    /**
     * 获取书籍章节内容
     */
    public void loadChapter(HttpListener.chapterListener listener, final String bookId, final String chapterId) {
        this.listener = listener;
        try {
            //章节缓存
            if (FileUtils.hasChapter(activity, bookId, chapterId)) {
                BookChapter bookChapter = FileUtils.loadChapter(activity, bookId, chapterId);
                // If the cached file exists but loading it gives null, control falls through to
                // the network request instead of reporting an empty chapter.
                if (bookChapter != null) {
                    this.listener.onChapterLoaded(bookChapter);
                    return;
                }
            }
            request = new StringRequest(Request.Method.POST, "http://app1.ebook.example/app/book_api.php?act=chaptercontent", new Response
                    .Listener<String>() {
                @Override
                public void onResponse(final String s) {
                    cancelRequest();
                    // Parsing and file writing run on a plain thread rather than on Volley's
                    // delivery thread, which is the main thread by default; each parseChapter call
                    // builds its own BookChapter from the same text.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.saveChapter(activity, bookId, chapterId, parseChapter(s));
                            HttpChapter.this.listener.onChapterLoaded(parseChapter(s));
                        }
                    }).start();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    // A Throwable's toString is its bare class name only when its message is null,
                    // so a timeout that carries a message takes the generic branch.
                    if (volleyError.toString().equals("com.android.volley.TimeoutError")) {
                        HttpChapter.this.listener.onChapterError("网络请求超时");
                    } else {
                        HttpChapter.this.listener.onChapterError("请检查您的网络连接");
                    }
                    LogUtil.logError("HttpChapter", "获取章节内容返回的错误信息为：" + volleyError.getMessage());

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("aid", bookId);
                    map.put("cid", chapterId);
                    // The sign is computed over aid and cid before it is put into the same map, so
                    // it never covers itself.
                    map.put("sign", Sort.signParams(map));
                    return map;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        // Decodes the body as UTF-8 regardless of the Content-Type charset that
                        // StringRequest would otherwise use (ISO-8859-1 when none is given).
                        parsed = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            //请求超时时间设置
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            // Queued under the tag "chapter" that cancelRequest uses; with the 5000 ms, one-retry,
            // 1.0 multiplier policy above, Volley adds timeout times multiplier on retry, so the
            // retry waits 10000 ms.
            app.addToRequestQueue(request, "chapter");
        } catch (Exception e) {
            // Any exception while checking the cache or building the request lands here and
            // reports the generic network message.
            cancelRequest();
            LogUtil.logError("HttpChapter", "章节内容异常抛出的信息为：" + e.getMessage());
            this.listener.onChapterError("请检查您的网络连接");
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取章节内容：" + e.getMessage());
        }
    }

    /**
     * 取消网络请求
     */
    private void cancelRequest() {
        // Uses the same tag as the enqueue in loadChapter.
        app.cancelRequests("chapter");
    }

    /**
     * Json解析
     */
    private BookChapter parseChapter(String chapter) {
        try {
            JSONObject object = new JSONObject(chapter);
            // getString turns a numeric err into text, so both 0 and "0" pass the check; errmsg
            // must be present even on success, or the exception path returns null.
            String err = object.getString("err");
            String errmsg = object.getString("errmsg");
            BookChapter bookChapter = new BookChapter();
            if ("0".equals(err)) {
                bookChapter.setChapterid(object.getString("chapterid"));
                bookChapter.setChaptername(object.getString("chaptername"));
                String chapetercontent = object.getString("chaptercontent");
                // The content is URL-decoded as UTF-8 first, and that result is handed to
                // DownLoadFile.decodeContent.
                bookChapter.setChaptercontent(DownLoadFile.decodeContent(URLDecoder.decode(chapetercontent, "utf-8")));
                bookChapter.setNextid(object.getString("nextid"));
                bookChapter.setPreid(object.getString("preid"));
                return bookChapter;
            } else {
                LogUtil.logError("HttpChapter", "返回的错误信息为：" + errmsg);
            }

        } catch (Exception e) {
            LogUtil.logError("HttpChapter", "解析抛出异常错误的原因为：" + e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取章节内容解析：" + e.getMessage());
        }

        // Reached on a non-zero err, a missing field, or a null or malformed string; loadChapter
        // then passes that null to saveChapter and onChapterLoaded.
        return null;

    }
}
