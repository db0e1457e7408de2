/*
 * Fetches one book's details by POSTing its id and a signature to a fixed endpoint through the
 * application's shared request queue, then turns the JSON reply into a BookDesc for the caller's
 * listener. loadBookInfo stores the listener and id in fields that the request's callbacks and
 * getParams read later, so a second call before the first completes replaces them. Both the
 * success and error paths cancel requests under the "bookinfo" tag before notifying the listener.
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
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpBookInfo {

	public HttpBookInfo(Context _context) {
		activity = (Activity) _context;
		app = EbookApplication.getInstance();
	}

	public void loadBookInfo(final HttpListener.bookInfoListener listener,String bookId) {
		try {
			this.listener = listener;
			this.bookId=bookId;
			request = new StringRequest(com.android.volley.Request.Method.POST,
					bookInfoUrl, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Cancelling by tag runs before the listener is notified, so it also
							// drops any other pending request queued under the same tag.
							cancelRequest();
							HttpBookInfo.this.listener.onBookInfoLoaded(parseBookInfo(response));
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							cancelRequest();
							HttpBookInfo.this.listener.onBookInfoLoaded(null);

						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String,String> params=new HashMap<String,String>();
					params.put("aid", HttpBookInfo.this.bookId);
					// The signature is computed after "aid" is put in the map, so it covers the
					// book id; "sign" itself is added afterwards.
					params.put("sign", Sort.signParams(params));
					return params;
				}
				
				@Override
				protected Response<String> parseNetworkResponse(
						NetworkResponse response) {
					String myResponse = null;
					try {
						// The body is decoded as UTF-8 whatever the response headers say; if
						// decoding throws, myResponse stays null and is passed on as the result.
						myResponse = new String(response.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return Response.success(myResponse,
							HttpHeaderParser.parseCacheHeaders(response));
				}
			};
			// Each attempt gets 5000 ms, with Volley's default retry count and backoff multiplier.
			request.setRetryPolicy(new DefaultRetryPolicy(5000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			app.addToRequestQueue(request, BOOKINFO_TAG);
		} catch (Exception e) {
			cancelRequest();
		}
	}

	private void cancelRequest() {
		app.cancelRequests(BOOKINFO_TAG);
	}
	
	/**
	 * Returns a filled BookDesc only when "err" is the string "0"; any other value logs errmsg and
	 * returns null. Malformed JSON or a missing key throws, is logged and sent as a statistics
	 * event, and also yields null.
	 */
	private BookDesc parseBookInfo(String result){
		BookDesc bookDesc = null;
		try {
			JSONObject jsonObj = new JSONObject(result);
			String err = jsonObj.getString("err");
			String errmsg = jsonObj.getString("errmsg");
			if ("0".equals(err)) {
				bookDesc=new BookDesc();
				bookDesc.setBookid(jsonObj.getString("bookid"));
				bookDesc.setBookname(jsonObj.getString("bookname"));
				bookDesc.setCoverpicurl(jsonObj.getString("coverpicurl"));
				bookDesc.setAuthor(jsonObj.getString("author"));
				bookDesc.setChapterCount(jsonObj.getString("chaptercount"));
				bookDesc.setSize(jsonObj.getString("size"));
			} else {
				bookDesc=null;
				LogUtil.logError("HttpBookInfo", "错误的信息为："+errmsg);
			}
		} catch (Exception e) {
			LogUtil.logError("HttpBookInfo", "书籍信息解析错误："+e.getMessage());
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "获取书籍详细信息解析："+e.getMessage());
		}
		return bookDesc;
	}

	private StringRequest request;
	private Activity activity;
	private EbookApplication app;
	/**
	 * The same tag is passed to both addToRequestQueue and cancelRequests.
	 */
	private String BOOKINFO_TAG="bookinfo";
	private String bookInfoUrl="http://app.readerhost.example//app/book_api.php?act=book";
	private HttpListener.bookInfoListener listener;
	private String bookId;
}
