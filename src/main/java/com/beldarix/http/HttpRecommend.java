/*
 * Loads the recommended books with an unsigned POST, decodes the reply as UTF-8 and turns its
 * books array into BookDesc objects for a recommendListener. Network failures and setup exceptions
 * go to onRecommendError. A server-side error or a parse failure instead reaches
 * onRecommendBooksLoaded with null. Every callback runs through the listener field, which each
 * loadRecommend call replaces.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顶部推荐
 */
public class HttpRecommend {
    private Activity activity;
    private EbookApplication app;
    /**
     * Starts empty and is replaced by a fresh list on each successful parse, so a list handed to a
     * listener is not refilled by later calls.
     */
    private ArrayList<BookDesc> books;
    private StringRequest request;
    private HttpListener.recommendListener listener;

    public HttpRecommend(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
        books = new ArrayList<>();
    }

    /**
     * 加载推荐书籍
     */
    public void loadRecommend(HttpListener.recommendListener listener) {
        try {
            this.listener = listener;
            request = new StringRequest(Request.Method.POST, "http://app1.ebook.example/app/book_api.php?act=recommend", new
                    Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    HttpRecommend.this.listener.onRecommendBooksLoaded(parseBooks(s));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError("HttpRecommend", "错误信息为：" + volleyError.getMessage());
                    HttpRecommend.this.listener.onRecommendError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    /**
                     * 防止乱码
                     */
                    String parsed;
                    try {
                        // Reads the bytes as UTF-8 no matter what charset the response header
                        // names.
                        parsed = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            // 5000 ms for the first try and one retry; with multiplier 1.0 Volley doubles the
            // timeout to 10000 ms for the retry.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            app.addToRequestQueue(request, "recommend");
        } catch (Exception e) {
            cancelRequest();
            this.listener.onRecommendError("请检查您的网络连接");
            LogUtil.logError("HttpRecommend", "获取推荐书籍" + e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取推荐：" + e.getMessage());
        }
    }

    /**
     * 取消网络请求
     */
    private void cancelRequest() {
        app.cancelRequests("recommend");
    }

    /**
     * Json数据解析
     */
    private ArrayList<BookDesc> parseBooks(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            // Both err and errmsg must exist; getString also accepts a numeric err and returns its
            // text.
            String err = object.getString("err");
            String errmsg = object.getString("errmsg");
            if (err.equals("0")) {
                books = new ArrayList<>();
                // getString returns a JSON array's text, so books may arrive either as an inline
                // array or as a string holding one; both are reparsed here.
                String booksJson = object.getString("books");
                JSONArray array = new JSONArray(booksJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    BookDesc bookDesc = new BookDesc();
                    bookDesc.setBookid(jsonObject.getString("bookid"));
                    bookDesc.setBookname(jsonObject.getString("bookname"));
                    bookDesc.setCoverpicurl(jsonObject.getString("coverpicurl"));
                    bookDesc.setAuthor(jsonObject.getString("author"));
                    bookDesc.setIntroduction(jsonObject.getString("introduction"));
                    bookDesc.setFirstchapterid(jsonObject.getString("firstchapterid"));
                    bookDesc.setFirstchaptername(jsonObject.getString("firstchaptername"));
                    bookDesc.setFullflag(jsonObject.getString("fullflag"));
                    // toptime is read as text and parsed to Long; a non-numeric value throws, and
                    // the whole result becomes null, not just this entry.
                    bookDesc.setToptime(Long.valueOf(jsonObject.getString("toptime")));
                    books.add(bookDesc);
                }
                // An empty books array yields an empty list, not null.
                return books;
            } else {
                LogUtil.logError("HttpRecommend", errmsg);
            }
        } catch (Exception e) {
            LogUtil.logError("HttpRecommend", e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取推荐信息解析：" + e.getMessage());
        }
        // Null for a non-zero err, missing keys, or malformed input.
        return null;
    }
}
