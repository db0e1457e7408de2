/*
 * Logs a user in with a signed POST and hands the raw reply body to a loginListener without
 * parsing it. Before that body is delivered, the response hook stores the session cookie from the
 * Set-Cookie header through SharedPreferencesUtils, so the cookie is already saved when the
 * listener fires. Network failures and setup exceptions both report one fixed message through
 * onLoginError.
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
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpLogin {
    private Activity activity;
    /**
     * Credentials are kept in fields because getParams runs later, when Volley builds the request
     * body.
     */
    private String username;
    private String password;
    private String pushId;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.loginListener listener;

    public HttpLogin(Context context) {
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }
    /**
     *登录接口
     */
    public void login(HttpListener.loginListener listener, String username, String password, String pushId) {
        try {
            this.listener = listener;
            this.username = username;
            this.password = password;
            this.pushId = pushId;
            request = new StringRequest(Request.Method.POST, "http://app1.ebook.example/app/user_api.php?act=login",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            cancelRequest();
                            HttpLogin.this.listener.onLoginMessage(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError("HttpLogin", volleyError.getMessage());
                    HttpLogin.this.listener.onLoginError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("chname", HttpLogin.this.username);
                    // The password goes through MD5.getMD5 before the sign is computed, so the
                    // sign covers the hashed value, not the plain one.
                    params.put("chpass", MD5.getMD5(HttpLogin.this.password));
                    params.put("pushid", HttpLogin.this.pushId);
                    params.put("sign", Sort.signParams(params));
                    return params;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // super decodes the body with the Content-Type charset; this hook runs on
                    // Volley's worker thread before onResponse.
                    Response<String> result = super.parseNetworkResponse(response);
                    String sessionId = response.headers.get("Set-Cookie");
                    if (sessionId != null) {
                        // Keeps only the part before the first ';', dropping cookie attributes:
                        // "sid=1; path=/" becomes "sid=1". It is stored whenever the header
                        // exists, whatever the body says about success.
                        String cookie = sessionId.indexOf(";") < 0 ? sessionId : sessionId.substring(0, sessionId.indexOf(";"));
                        SharedPreferencesUtils.setSession(activity, cookie);
                    }
                    return result;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            app.addToRequestQueue(request, "login");
        } catch (Exception e) {
            cancelRequest();
            this.listener.onLoginError("请检查您的网络连接");
            LogUtil.logError("HttpLogin", e.getMessage());
            StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "登录：" + e.getMessage());
        }
    }
    /**
     * 取消网络请求
     */
    private void cancelRequest() {
        app.cancelRequests("login");
    }
}
