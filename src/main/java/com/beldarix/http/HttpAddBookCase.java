/*
 * Sends a POST that adds one book to the user's bookcase on the server and reports the outcome to
 * an addBookcaseListener as a boolean. addBook builds a Volley StringRequest with the token on the
 * URL, the book id as form field "aid" and the saved session, if any, as a cookie header.
 * startRequest then queues it under a fixed tag. Both the success and error handlers cancel
 * requests under that tag before answering. On success, parseResult turns the body into true only
 * when its JSON "err" is 0. Each addBook call overwrites the request field.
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
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpAddBookCase {

	public HttpAddBookCase(Context _context) {
		// The cast throws ClassCastException for a non-Activity context; activity is used later
		// for the session lookup and for statistics events.
		activity = (Activity) _context;
		app = EbookApplication.getInstance();
	}

	public void addBook(final HttpListener.addBookcaseListener listener, final String bookId,
			String token) {
		// url already carries a query string, so the token is joined with "&"; the method is POST,
		// taken from the method field.
		request = new StringRequest(method, url + "&token=" + token,
				createSuccessListener(listener), createErrorListener(listener)) {
			@Override
			public Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("aid", bookId);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				String session = SharedPreferencesUtils.getSession(activity);
				// With no saved session, Volley's default headers are sent instead of an empty
				// cookie header.
				if (session == null || session.length() <= 0) {
					return super.getHeaders();
				}
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("cookie", session);
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				String myResponse = null;
				try {
					// The body is decoded as UTF-8 whatever charset the response headers declare.
					myResponse = new String(response.data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return Response.success(myResponse,
						HttpHeaderParser.parseCacheHeaders(response));
			}

		};
		startRequest();
	}

	private Response.Listener<String> createSuccessListener(
			final HttpListener.addBookcaseListener listener) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				cancelRequest();
				boolean result = parseResult(response);
				listener.onBookcaseAdded(result);
			}

		};
	}

	private Response.ErrorListener createErrorListener(
			final HttpListener.addBookcaseListener listener) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelRequest();
				listener.onBookcaseAdded(false);
			}
		};
	}

	private void startRequest() {
		// The initial timeout is 5000 ms, with Volley's default retry count and backoff
		// multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		app.addToRequestQueue(request, requestTag);
	}

	private void cancelRequest() {
		app.cancelRequests(requestTag);
	}

	/**
	 * Example: {"err":0} gives true and {"err":1} gives false. Non-JSON text or a missing "err"
	 * throws, is reported through StatisticUtil, and gives false.
	 */
	public boolean parseResult(String result) {
		boolean okJson = false;
		try {
			JSONObject jsonObj = new JSONObject(result);
			int flag = jsonObj.getInt("err");
			if (flag == 0) {
				okJson = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash,
					"阅读返回添加书籍："+e.getMessage());
		}
		return okJson;
	}

	private Activity activity;
	private EbookApplication app;
	private StringRequest request;
	private int method = com.android.volley.Request.Method.POST;
	private String url = "http://app.readerhost.example/app/book_api.php?act=addbookcase";
	private String requestTag = "addBookCase";
}
