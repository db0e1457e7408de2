/*
 * Binds the current tourist account to a user name and password. It POSTs them, with a push id and
 * a signature, to an endpoint that takes the current token in its query string. bindTourist copies
 * its arguments into fields first, because the URL and the getParams override read them from
 * there. The reply is decoded as GB2312 and reduced by parseBindResponse to the server's err code,
 * which the listener gets through onBindMessage (null if parsing failed). Network or setup
 * failures go to onBindError instead.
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
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpTouristBind {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.bindListener bindListener;
    private String userName;
    private String password;
    private String pushId;
    private String token;



    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public HttpTouristBind(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();

    }

    private void storeBindParams(HttpListener.bindListener bindListener, String userName, String password, String pushId,String token) {
        this.bindListener=bindListener;
        this.userName=userName;
        this.password=password;
        this.pushId=pushId;
        this.token=token;
    }

    public void bindTourist(HttpListener.bindListener bindListener, String userName, String password, String pushId,String token) {
        try {
            storeBindParams(bindListener,userName,password,pushId,token);
            request = new StringRequest(Request.Method.POST, "http://api.ebook.example/app/user_api.php?act=accbind&token="+HttpTouristBind.this.token, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    String result = parseBindResponse(s);
                    HttpTouristBind.this.bindListener.onBindMessage(result);
                    // Only code "0" counts as success. The statistics event then records the user
                    // name that was bound.
                    if ("0".equals(result)) {
                        StatisticUtil.onEvent(activity,StatisticUtil.register,HttpTouristBind.this.userName);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError(HttpTouristBind.class.getSimpleName(), volleyError.toString());
                    HttpTouristBind.this.bindListener.onBindError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("uname", HttpTouristBind.this.userName);
                    paramsMap.put("upass", MD5.getMD5(HttpTouristBind.this.password));
                    paramsMap.put("pushid", HttpTouristBind.this.pushId);
                    paramsMap.put("sign", Sort.signParams(paramsMap));
                    return paramsMap;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    String parsed;
                    try {
                        parsed = new String(response.data,"GB2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            startRequest();
        } catch (Exception e) {
            cancelRequest();
            bindListener.onBindError("请检查您的网络连接");
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"绑定："+e.getMessage());
        }
    }

    private void startRequest() {
        // One retry follows a 5000 ms timeout, and the retry waits 10000 ms because the multiplier
        // is 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        app.addToRequestQueue(request, "touristBind");
    }

    private void cancelRequest() {
        app.cancelRequests("touristBind");
    }

    /**
     * Returns the err field as text. It returns null when the body is not JSON or lacks err or
     * errmsg, or, on success, lacks token or uname.
     */
    private String parseBindResponse( String response) {
        String err;
        try {
            JSONObject jsonObject=new JSONObject(response);
            err = jsonObject.getString("err");
            jsonObject.getString("errmsg");
            if ("0".equals(err)) {
                String newToken = jsonObject.getString("token");
                String loginName = jsonObject.getString("uname");
                // Saved only for code "0", replacing the stored token and login name.
                SharedPreferencesUtils.setToken(activity, newToken);
                SharedPreferencesUtils.setName(activity, loginName);
            }
        } catch (Exception e) {
            LogUtil.logError(HttpTouristBind.class.getSimpleName(),
                    "解析注册返回信息失败： " + e.getMessage());
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"注册信息解析："+e.getMessage());
            err = null;
        }
        return err;
    }
}
