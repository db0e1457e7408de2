/*
 * Logs in as a tourist by POSTing the device udid and push id with a signature, and passes the raw
 * response text to the touristLogin listener. While the response is parsed, the session cookie
 * from Set-Cookie is saved in shared preferences. That happens before onTouristLoginSuccess runs.
 * Network errors and setup failures both report a fixed message through onTouristLoginError, and
 * each outcome cancels the request tag first.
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
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpTouristLogin {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.touristLogin touristLoginListener;
    private String udid;
    private String pushId;



    /**
     * The context must be an Activity; the cast throws for any other Context.
     */
    public HttpTouristLogin(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();

    }

    private void storeLoginParams(HttpListener.touristLogin touristLoginListener, String udid, String pushId) {
        this.touristLoginListener =touristLoginListener;
        this.udid =udid;
        this.pushId=pushId;
    }

    public void loginAsTourist(HttpListener.touristLogin touristLoginListener, String udid, String pushId) {
        try {
            // The fields must be set before the request is built, because getParams reads udid and
            // pushId from them when Volley asks for the body.
            storeLoginParams(touristLoginListener,udid,pushId);
            request = new StringRequest(Request.Method.POST, "http://api.ebook.example/app/user_api.php?act=guest", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    HttpTouristLogin.this.touristLoginListener.onTouristLoginSuccess(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError(HttpTouristLogin.class.getSimpleName(), volleyError.toString());
                    HttpTouristLogin.this.touristLoginListener.onTouristLoginError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("udid", HttpTouristLogin.this.udid);
                    paramsMap.put("pushid", HttpTouristLogin.this.pushId);
                    paramsMap.put("sign", Sort.signParams(paramsMap));
                    return paramsMap;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The parent class decodes the body with the charset from the response
                    // headers; only the cookie handling is added here.
                    Response<String> stringResponse=super.parseNetworkResponse(response);
                    // Keep the session cookie (the part before the first ';', if any) for later requests
                    String ck = response.headers.get("Set-Cookie");
                    if (ck != null) {
                        // For example "sid=abc; path=/" stores "sid=abc".
                        String value = ck.indexOf(";") < 0 ? ck : ck.substring(0,ck.indexOf(";"));
                        SharedPreferencesUtils.setSession(activity,value);
                    }
                    return stringResponse;
                }
            };
            startRequest();
        } catch (Exception e) {
            cancelRequest();
            touristLoginListener.onTouristLoginError("请检查您的网络连接");
            StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"绑定："+e.getMessage());
        }
    }

    private void startRequest() {
        // The first attempt times out after 5000 ms, and the single retry gets 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        app.addToRequestQueue(request, "touristLogin");
    }

    private void cancelRequest() {
        app.cancelRequests("touristLogin");
    }


}
