/*
 * Fetches the list of other sources for a book and hands the raw reply text to the caller's
 * listener, or null on a network error. The book id travels in the URL query string rather than a
 * POST body, and no sign is added.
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

public class HttpOtherSource {
    private HttpListener.getOtherSourceListener listener;
    private Activity activity;
    private StringRequest request;
    private EbookApplication app;

    public HttpOtherSource(Context context){
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    private void setListener(HttpListener.getOtherSourceListener listener){
        this.listener = listener;
    }

    public void loadOtherSource(final HttpListener.getOtherSourceListener listener, String bookId){
        try{
            setListener(listener);
            request = new StringRequest(Request.Method.POST, "http://app1.ebook.example/app/book_api.php?act=sourcelist&aid=" + bookId ,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            cancelRequest();
                            listener.onOtherSourceLoaded(s);
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    LogUtil.logError("HttpOtherSource",volleyError.toString());
                    listener.onOtherSourceLoaded(null);
                }
            });
            startRequest();
        }catch (Exception e){
            // A setup exception cancels the tag and returns without calling the listener, so the
            // caller gets no callback in that case.
            cancelRequest();
        }
    }

    private void startRequest(){
        //设置请求时间
        request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1.0f));
        // Tagged "HttpOtherSource", the tag cancelRequest uses; the reply is decoded with
        // StringRequest's default charset handling, unlike the UTF-8 override in HttpChapter.
        app.addToRequestQueue(request,"HttpOtherSource");
    }

    private void cancelRequest(){
        app.cancelRequests("HttpOtherSource");
    }
}
