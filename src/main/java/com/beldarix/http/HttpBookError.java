/*
 * Sends a user's error report for a book chapter and passes the server's reply to a
 * bookErrorListener. submitError stores the book id, chapter id and error type in fields. It then
 * POSTs them as "aid", "cid" and "type" with a signature from Sort.signParams, using a 5000 ms
 * timeout under a fixed tag. On success the response is logged, and parseResult turns it into the
 * server's "msg" text or null, which goes to onMessage. A network failure calls onError with a
 * fixed connection-check message. Setup exceptions are logged and reported to statistics without
 * calling the listener.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpBookError {

	public HttpBookError(Context _context) {
		// The cast requires an Activity; it is used only for statistics events.
		activity = (Activity) _context;
		app = EbookApplication.getInstance();
	}

	public void submitError(final HttpListener.bookErrorListener listener,
			final String bookId, final String chapterId, final String errorType) {
		try {
			// getParams and both handlers read these fields, not the method parameters, so they
			// use the values stored by the most recent submitError call on this instance.
			this.listener = listener;
			this.bookId = bookId;
			this.chapterId = chapterId;
			this.errorType = errorType;
			request = new StringRequest(com.android.volley.Request.Method.POST,
					bookErrorUrl, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							cancelRequest();
							LogUtil.logInfo("HttpBookError", "发送报错信息返回为："
									+ response);
							// onMessage may receive null when the server reports an error or the
							// reply cannot be parsed.
							HttpBookError.this.listener.onMessage(parseResult(response));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							cancelRequest();
							HttpBookError.this.listener.onError("请检查您的网络连接");
							LogUtil.logError("HttpBookError",
									error.getMessage());
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("aid", HttpBookError.this.bookId);
					params.put("cid", HttpBookError.this.chapterId);
					params.put("type", HttpBookError.this.errorType);
					// The signature covers exactly aid, cid and type, computed before "sign" is
					// put into the map.
					params.put("sign", Sort.signParams(params));
					return params;
				}

				@Override
				protected Response<String> parseNetworkResponse(
						NetworkResponse response) {
					String myResponse = null;
					try {
						// The body is decoded as UTF-8 regardless of the response charset.
						myResponse = new String(response.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return Response.success(myResponse,
							HttpHeaderParser.parseCacheHeaders(response));
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(5000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			app.addToRequestQueue(request, BOOK_ERROR_TAG);
		} catch (Exception e) {
			LogUtil.logError("HttpBookError", "发送报错信息错误的原因为"+e.getMessage());
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "发送报错信息："+e.getMessage());
		}
	}

	private void cancelRequest() {
		app.cancelRequests(BOOK_ERROR_TAG);
	}

	/**
	 * Example: {"err":"0","errmsg":"","msg":"ok"} returns "ok". err "1" logs errmsg and returns
	 * null. A reply missing "errmsg" throws and returns null, even when err is "0".
	 */
	private String parseResult(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			String err = jsonObj.getString("err");
			String errmsg = jsonObj.getString("errmsg");
			if ("0".equals(err)) {
				return jsonObj.getString("msg");
			} else {
				LogUtil.logError("HttpBookError", errmsg);
			}
		} catch (Exception e) {
			LogUtil.logError("HttpBookError", "错误信息为：" + e.getMessage());
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "发送报错信息解析："+e.getMessage());
		}
		return null;
	}

	private EbookApplication app;
	private Activity activity;
	private StringRequest request;
	private HttpListener.bookErrorListener listener;
	private String bookErrorUrl = "http://app.readerhost.example/app/book_api.php?act=submiterr";
	private String BOOK_ERROR_TAG = "bookerror";
	private String bookId;
	private String chapterId;
	private String errorType;
}
