/*
 * Fetches the top-menu configuration, saves most of it in shared preferences and returns the menu
 * entries to a topMenuListener. requestTopMenu queues a GET whose body is decoded as UTF-8. On
 * success, parseTopMenu runs first and fills the errorMessage field, and the callback then reads
 * that field. The listener therefore gets both the parsed list and the errmsg from the same
 * response. Network errors and failures while building the request report only a fixed message
 * through onTopMenuMessage.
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
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTopMenu {

    private StringRequest request;
    private EbookApplication app;
    private Activity activity;
    private HttpListener.topMenuListener listener;
    private ArrayList<TopMenu> menus;
    /**
     * Set by parseTopMenu from the response's errmsg and read right after parsing in the success
     * callback.
     */
    private String errorMessage;


    public HttpTopMenu(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void requestTopMenu(HttpListener.topMenuListener listener) {
        try {
            this.listener = listener;
            request = new StringRequest(Request.Method.GET, "http://api.ebook.example/app/book_api.php?act=menu", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    // Java evaluates arguments left to right, so parseTopMenu has already updated
                    // errorMessage when it is passed here. A null list means either a non-zero err
                    // code or a parse failure.
                    HttpTopMenu.this.listener.onTopMenuBooksLoaded(parseTopMenu(s), errorMessage);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    HttpTopMenu.this.listener.onTopMenuMessage("请检查您的网络连接");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        parsed = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            // One retry follows the first 5000 ms timeout, and the multiplier of 1.0 makes the
            // retry timeout 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
            app.addToRequestQueue(request, "topMenu");
        } catch (Exception e) {
            cancelRequest();
            this.listener.onTopMenuMessage("请检查您的网络连接");
            LogUtil.logError(HttpTopMenu.class.getSimpleName(), "获取头部菜单：" + e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取头部菜单：" + e.getMessage());
        }
    }

    private void cancelRequest() {
        app.cancelRequests("topMenu");
    }

    /**
     * Returns the menu list only when err is "0", and any other code returns null. A missing key
     * or malformed JSON is logged and reported as a statistics event, and it also returns null.
     */
    private ArrayList<TopMenu> parseTopMenu(String response) {
        try {
            // A fresh list is made on each call, so entries from an earlier response never carry
            // over.
            menus = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            String err = jsonObject.getString("err");
            errorMessage = jsonObject.getString("errmsg");
            if ("0".equals(err)) {
                String startupImg = jsonObject.getString("startupimg");
                String shareInfo = jsonObject.getString("shareinfo");
                JSONObject share = new JSONObject(shareInfo);

                String url = share.getString("url");
                url = url == null ? "":url;
                String imgUrl = share.getString("imgurl");
                imgUrl = imgUrl == null ? "":imgUrl;
                String text = share.getString("intro");
                text = text == null ? "":text;
                String title = share.getString("title");
                title = title ==null ? "":title;
                Share share1 = new Share(url, imgUrl, text, title);
                // Preferences are written as parsing goes on. A failure later on leaves the share
                // data and the startup image already saved, while the method still returns null.
                SharedPreferencesUtils.saveShare(activity, share1);
                SharedPreferencesUtils.setAdvertisement(activity, startupImg);

                String urls = jsonObject.getString("urls");
                JSONObject urlsInfo = new JSONObject(urls);
                String topMenu = urlsInfo.getString("menu");
                JSONArray topMenuArray = new JSONArray(topMenu);

                // Each element must be an object with title and url; for example
                // [{"title":"A","url":"/a"}] gives one TopMenu("A", "/a"). A non-object element
                // makes the cast throw, which ends parsing with null.
                for (int i = 0; i < topMenuArray.length(); i++) {
                    JSONObject subMenu = (JSONObject) topMenuArray.get(i);
                    String menuName = subMenu.getString("title");
                    String menuUrl = subMenu.getString("url");
                    TopMenu topMenu1 = new TopMenu(menuName, menuUrl);
                    menus.add(topMenu1);
                }
                // This flag is set only after every menu entry has parsed.
                SharedPreferencesUtils.setGetTopMenu(activity, true);

                // The search value is itself an object that holds both the get URL and the index
                // URL.
                String searchUrls = urlsInfo.getString("search");
                JSONObject searchInfo = new JSONObject(searchUrls);
                String searchUrl = searchInfo.getString("get");
                SharedPreferencesUtils.setSearchUrl(activity, searchUrl);

                String indexUrl = searchInfo.getString("index");
                SharedPreferencesUtils.setIndex(activity, indexUrl);

                String jianjie = urlsInfo.getString("about");
                SharedPreferencesUtils.setAboutPageUrl(activity, jianjie);

                String mianze = urlsInfo.getString("mianze");
                SharedPreferencesUtils.setMianzeUrl(activity, mianze);

                return menus;
            }
        } catch (Exception e) {
            LogUtil.logInfo(HttpTopMenu.class.getSimpleName(), "解析头部菜单失败! " + e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取头部菜单解析：" + e.getMessage());
        }
        return null;
    }

}
