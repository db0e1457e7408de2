/*
 * Checks for a new app version by fetching a text file, whose name comes from the package name,
 * and turning its JSON content into an UpdateApkInfo. checkUpdate builds a GET request decoded as
 * GB2312. The success listener passes the body through parseUpdateInfo before calling
 * onUpdateApkLoaded, and the error listener calls it with null. So the listener sees null alike
 * for network errors, empty bodies and any parse failure.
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
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class HttpUpdateApkVersion {

    private Activity activity;
    private StringRequest request;
    private EbookApplication app;
    private int requestMethod = Request.Method.GET;
    private String baseUrl = "http://api.ebook.example/version/";
    private String fileName;
    private String tag = "updateApk";

    /**
     * The context must be an Activity, or this cast throws ClassCastException.
     */
    public HttpUpdateApkVersion(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
        fileName = buildFileName(context);
    }

    /**
     * Dots in the package name become underscores, so com.example.reader gives
     * android_com_example_reader.txt. String.replace matches literal text, not a regex, so each
     * dot is replaced.
     */
    private String buildFileName(Context context) {
        StringBuffer buffer = new StringBuffer();
        return buffer.append("android_").append(context.getPackageName().replace(".", "_")).append(".txt").toString();
    }

    public void checkUpdate(HttpListener.getUpdateApkListener listener) {
        // The file name is fixed in the constructor, so every check from one instance fetches the
        // same URL.
        request = new StringRequest(requestMethod, baseUrl + fileName, createSuccessListener(listener), createErrorListener(listener)) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Decodes as GB2312 whatever the headers say. A decoding failure passes null
                    // on, which parseUpdateInfo turns into a null result.
                    parsed = new String(response.data, "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        startRequest();
    }

    private Response.Listener<String> createSuccessListener(final HttpListener.getUpdateApkListener listener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                cancelRequest();
                UpdateApkInfo info = parseUpdateInfo(s);
                listener.onUpdateApkLoaded(info);
            }
        };
    }


    private Response.ErrorListener createErrorListener(final HttpListener.getUpdateApkListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                cancelRequest();
                listener.onUpdateApkLoaded(null);
            }
        };
    }

    private void startRequest() {
        // One retry is allowed. The 5000 ms timeout grows to 10000 ms for the retry because the
        // multiplier is 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        app.addToRequestQueue(request, tag);
    }

    private void cancelRequest() {
        app.cancelRequests(tag);
    }

    /**
     * Public, so a body can also be parsed directly. Each of the five fields must be present and
     * is URL-decoded as UTF-8, so "1%2E2+beta" becomes "1.2 beta". A missing key or a malformed %
     * escape throws, is reported as a statistics event, and the method returns null.
     */
    public UpdateApkInfo parseUpdateInfo(String s) {
        UpdateApkInfo info = null;
        try {
            if (!Strings.isEmpty(s)) {
                // Turn typographic quotes into plain ones so the text parses as JSON
                String json = s.replace("”", "\"").replace("“", "\"");
                JSONObject jsonObject = new JSONObject(json);
                info = new UpdateApkInfo();
                String version = jsonObject.getString("version");
                String title = jsonObject.getString("title");
                String isForceUpdate = jsonObject.getString("isforceupdate");
                String content = jsonObject.getString("content");
                String downUrl = jsonObject.getString("downurl");
                info.setVersion(URLDecoder.decode(version, "UTF-8"));
                info.setTitle(URLDecoder.decode(title, "UTF-8"));
                info.setIsforceupdate(URLDecoder.decode(isForceUpdate, "UTF-8"));
                info.setContent(URLDecoder.decode(content, "UTF-8"));
                info.setDownurl(URLDecoder.decode(downUrl, "UTF-8"));
            } else {
                info = null;
            }
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"阅读返回添加书籍："+e.getMessage());
        }
        return info;
    }

}
