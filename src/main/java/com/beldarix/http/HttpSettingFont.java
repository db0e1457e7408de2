/*
 * Posts a request for the font list and hands the raw response text to a getSettingFontListener,
 * or null when the request fails or cannot be built. The request goes through the application's
 * shared queue under one fixed tag. Every outcome (response, error or exception) asks the
 * application to cancel that tag before calling back.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.LogUtil;

public class HttpSettingFont {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.getSettingFontListener listener;

    /**
     * The context must be an Activity, because any other Context makes this cast throw
     * ClassCastException.
     */
    public HttpSettingFont(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    private void setListener(HttpListener.getSettingFontListener listener){
        this.listener=listener;
    }

    public void requestSettingFonts( HttpListener.getSettingFontListener listener) {
        try {
            setListener(listener);
            request = new StringRequest(Request.Method.POST, "http://api.ebook.example//app/book_api.php?act=fontlist", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    cancelRequest();
                    listener.onSettingFontLoaded(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError(HttpSettingFont.class.getSimpleName(),volleyError.toString());
                    // Null tells the listener that the load failed; the Volley error itself is
                    // only logged.
                    listener.onSettingFontLoaded(null);
                }
            });
            enqueueRequest();
        }catch (Exception e){
            cancelRequest();
            listener.onSettingFontLoaded(null);
        }
    }

    private void enqueueRequest() {
        // The first timeout is 5000 ms, with one retry and a multiplier of 1.0, so the retry waits
        // 5000 + 5000 × 1.0 = 10000 ms, for at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        app.addToRequestQueue(request, "HttpSettingFont");
    }

    private void cancelRequest() {
        app.cancelRequests("HttpSettingFont");
    }

}
