/*
 * Sends the user's feedback text and contact as a signed POST along with device model, app version
 * and platform, and reports the server's reply message or a fixed network error to a
 * feedBackListener. The inputs are kept in fields because Volley calls getParams later, when it
 * builds the body, so the body carries whatever the latest submitFeedBack call stored.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.XmUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class HttpFeedBack {
    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.feedBackListener listener;
    private String contact, feedBackContent;

    public HttpFeedBack(Context context) {
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void submitFeedBack(HttpListener.feedBackListener listener, String content, String contact) {
        try {
            this.listener = listener;
            this.feedBackContent = content;
            this.contact = contact;
            request = new StringRequest(Request.Method.POST, "http://app1.ebook.example//app/book_api.php?act=suggest", new Response
                    .Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    parseMessage(s);
                    LogUtil.logInfo("HttpFeedBack", "意见反馈返回信息为：" + s);
                    // Delivers null when the reply cannot be parsed, so listeners must accept a
                    // null message.
                    HttpFeedBack.this.listener.onFeedBackMessage(parseMessage(s));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    HttpFeedBack.this.listener.onFeedBackError("请检查您的网络连接");
                    LogUtil.logError("HttpFeedBack", volleyError.toString());
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("content", feedBackContent);
                    map.put("contact", HttpFeedBack.this.contact);
                    map.put("device", Build.MODEL);
                    map.put("version", XmUtils.getVersionName(activity));
                    map.put("platform", "Android");
                    // Signed over the five fields above before sign itself is added to the map.
                    map.put("sign", Sort.signParams(map));
                    return map;
                }
            };
            // The same 5000 ms timeout with one retry as the other requests; queued under the tag
            // "feedback" that cancelRequest uses.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            app.addToRequestQueue(request, "feedback");
        } catch (Exception e) {
            cancelRequest();
            LogUtil.logError("HttpFeedBack", e.getMessage());
            listener.onFeedBackError("请检查您的网络连接");
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "意见反馈：" + e.getMessage());
        }
    }

    /**
     * 取消网络请求
     */
    private void cancelRequest() {
        app.cancelRequests("feedback");
    }

    /**
     * 意见反馈返回信息
     */
    private String parseMessage(String backInfo) {
        String msg = null;
        JSONObject object = null;
        try {
            object = new JSONObject(backInfo);
            String err = object.getString("err");
            String errmsg = object.getString("errmsg");
            // On success msg is required; otherwise msg is used if present, else errmsg, so
            // {"err":"1","errmsg":"bad"} yields "bad".
            msg = "0".equals(err) ? object.getString("msg") : object.optString("msg", errmsg);
        } catch (Exception e) {
            LogUtil.logError("HttpFeedBack", "意见反馈解析错误：" + e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "意见反馈解析：" + e.getMessage());
        }
        // Null if the JSON is malformed, lacks err or errmsg, or lacks msg when err is "0".
        return msg;
    }


}
