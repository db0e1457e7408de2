/*
 * Sends a sign-stamped POST to register a user and reports the outcome through a listener.
 * register builds a Volley string request whose form fields are assembled only when Volley asks
 * for them, and queues it on the shared application queue under the "register" tag. On success the
 * body is parsed, a token is saved to preferences when "err" is "0", and the server's "errmsg"
 * text goes to onRegisterMessage; network errors and setup exceptions go to onRegisterError.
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
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRegister {

    /**
     * Holds the listener of the latest register call; the response callbacks read this field, so a
     * second call before the first finishes redirects both results to the newer listener.
     */
    private HttpListener.registerListener registerListener;
    private EbookApplication app;
    private StringRequest request;
    private String userName;
    private String password;
    private String pushId;
    private Activity activity;


    /**
     * The context must be an Activity or the cast throws; it is kept for saving the token and for
     * statistic events.
     */
    public HttpRegister(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();

    }

    /**
     * Arguments are stored in fields because getParams runs later on Volley's side and reads them
     * from there.
     */
    public void register(HttpListener.registerListener registerListener, String userName, String password, String pushId) {
        try {
            this.registerListener = registerListener;
            this.userName = userName;
            this.password = password;
            this.pushId=pushId;
            request = new StringRequest(Request.Method.POST, "http://api.ebook.example/app/user_api.php?act=register", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Cancels by the same "register" tag used when queuing, before the result is
                    // handled.
                    cancelRegisterRequest();
                    // The raw response carries the session token, so only the parsed message is logged
                    String result = parseRegisterResponse(s);
                    LogUtil.logInfo(HttpRegister.class.getSimpleName(), "注册返回信息为：" + result);
                    HttpRegister.this.registerListener.onRegisterMessage(result);
                    StatisticUtil.onEvent(activity,StatisticUtil.register,HttpRegister.this.userName);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Only a fixed connection message reaches the listener; the Volley error
                    // details are only logged.
                    cancelRegisterRequest();
                    LogUtil.logError(HttpRegister.class.getSimpleName(), volleyError.toString());
                    HttpRegister.this.registerListener.onRegisterError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("uname", HttpRegister.this.userName);
                    paramsMap.put("upass", MD5.getMD5(HttpRegister.this.password));
                    paramsMap.put("pushid",HttpRegister.this.pushId);
                    paramsMap.put("uuid", DeviceId.getDeviceId());
                    // The sign is computed from the four entries already in the map and added
                    // last, so it never covers itself.
                    paramsMap.put("sign", Sort.signParams(paramsMap));
                    return paramsMap;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        // The body is decoded as UTF-8 regardless of any charset header; a failed
                        // decode yields null, which later makes parsing fail and the message null.
                        parsed = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            // 5000 ms timeout with one retry; Volley grows the timeout by 5000 × 1.0, so the retry
            // waits up to 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
            app.addToRequestQueue(request, "register");
        } catch (Exception e) {
            // Any exception while building or queuing the request reports the same connection
            // message as a network failure.
            cancelRegisterRequest();
            registerListener.onRegisterError("请检查您的网络连接");
            LogUtil.logError(HttpRegister.class.getSimpleName(), "注册" + e.getMessage());
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"注册："+e.getMessage());
        }

    }

    private void cancelRegisterRequest() {
        app.cancelRequests("register");
    }

    /**
     * Returns "errmsg" whether or not registration succeeded; returns null if the body is not JSON
     * or lacks "err" or "errmsg". If "errmsg" is present but "token" is missing on success, the
     * message is still returned but no token is saved.
     */
    private String parseRegisterResponse(String response) {
        String errMsg = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String err = jsonObject.getString("err");
            errMsg = jsonObject.getString("errmsg");
            if ("0".equals(err)) {
                String token = jsonObject.getString("token");
                SharedPreferencesUtils.setToken(activity,token);
            }
        } catch (Exception e) {
            LogUtil.logError(HttpRegister.class.getSimpleName(),
                    "解析注册返回信息失败： " + e.getMessage());
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"注册信息解析："+e.getMessage());
        }
        return errMsg;
    }

}
