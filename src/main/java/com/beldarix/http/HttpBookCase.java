/*
 * Loads the user's bookcase from the server and deletes books from it, answering through
 * HttpListener callbacks. loadBookCase sends a GET with the token and session cookie. Its success
 * handler runs parseBookCase, which fills the books field and sets resultCode, and then passes
 * both to the listener. deleteBook POSTs the book id with a signature from Sort.signParams. When
 * the server answers err "0", it tells the listener and then removes the local copy through
 * FileUtils.deleteBook. The two operations queue under separate tags but share the request field
 * and the activity used for the session lookup and statistics.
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
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpBookCase {

	public HttpBookCase(Context _context) {
		// The cast requires an Activity; a different Context throws ClassCastException here.
		activity = (Activity) _context;
		app = EbookApplication.getInstance();
	}

	public void loadBookCase(final HttpListener.bookCaseListener listener, String token) {
		try {
			// The success and error handlers read this field when they run, so they answer
			// whichever listener the most recent loadBookCase call stored.
			bookCaseListener = listener;
			request = new StringRequest(com.android.volley.Request.Method.GET, bookCaseUrl + token,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							cancelRequest();
							// Parsing sets resultCode, so it runs before the callback.
							ArrayList<BookDesc> result = parseBookCase(response);
							bookCaseListener.onBookCaseLoaded(resultCode, result);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							cancelRequest();
							// "2" is the same code parseBookCase sets on its failures, so the
							// listener sees network and parse failures alike, here with a null
							// list.
							bookCaseListener.onBookCaseLoaded("2", null);
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					String session = SharedPreferencesUtils.getSession(activity);
					// Without a saved session, Volley's default headers are sent.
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
						myResponse = new String(response.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return Response.success(myResponse,
							HttpHeaderParser.parseCacheHeaders(response));
				}
			};
			// 5000 ms initial timeout, with Volley's default retry count and backoff.
			request.setRetryPolicy(new DefaultRetryPolicy(5000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			app.addToRequestQueue(request, getBookRequestTag);
		} catch (Exception e) {
			// If building or queuing the request throws, pending load requests are cancelled and
			// the listener is not called.
			cancelRequest();
		}
	}

	private void cancelRequest() {
		app.cancelRequests(getBookRequestTag);
	}

	/**
	 * Example: err "0" with total "2" and a two-entry books array gives resultCode "0" and a
	 * two-book list. err "1" gives "1" with an empty list. err "5" gives "2" with an empty list.
	 * Malformed JSON gives "2" with null.
	 */
	private ArrayList<BookDesc> parseBookCase(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			String err = jsonObj.getString("err");
			// errmsg is never used, but getString throws when the key is absent, so a reply
			// without "errmsg" falls into the catch even when err is "0".
			String errMsg = jsonObj.getString("errmsg");
			// A fresh list is made on each parse, so a non-success err returns an empty list
			// rather than null.
			books = new ArrayList<BookDesc>();
			if ("0".equals(err)) {
				resultCode = "0";
				// total is read as text and parsed; a non-numeric value throws into the catch, and
				// a total of 0 or less skips any books present.
				int total = Integer.valueOf(jsonObj.getString("total"));
				if (total > 0) {
					String booksJson = jsonObj.getString("books");
					JSONArray jsonArray = new JSONArray(booksJson);
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each entry must be an object holding all nine keys read below; one
						// missing key makes the whole result null with code "2".
						JSONObject bookObj = (JSONObject) jsonArray.get(i);
						BookDesc book = new BookDesc();
						book.setBookid(bookObj.getString("bookid"));
						book.setBookname(bookObj.getString("bookname"));
						book.setCoverpicurl(bookObj.getString("coverpicurl"));
						book.setAuthor(bookObj.getString("author"));
						book.setIntroduction(bookObj.getString("introduction"));
						book.setFirstchapterid(bookObj
								.getString("firstchapterid"));
						book.setFullflag(bookObj.getString("fullflag"));
						book.setChapterCount(bookObj.getString("chaptercount"));
						book.setFirstchaptername(bookObj
								.getString("firstchaptername"));
						// Inserting at index i equals appending, because entries are added in
						// order from 0.
						books.add(i, book);
					}
				}
			} else {
				if ("1".equals(err)) {
					resultCode = "1";
				} else {
					resultCode = "2";
				}
			}
		} catch (Exception e) {
			// Failure discards any books parsed so far, so the caller never gets a partial list.
			resultCode = "2";
			books = null;
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash,
					"书架内容解析："+e.getMessage());
		}
		return books;
	}

	public void deleteBook(final HttpListener.delBookListener listener,
			final String bookId, String token) {
		try {
			delBookListener = listener;
			this.bookId = bookId;
			request = new StringRequest(com.android.volley.Request.Method.POST,
					delBookUrl + token, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The listener hears the result before the local files are removed.
							boolean deleted = parseDeleteResult(response);
							listener.onDelBookResult(deleted);
							if (deleted) {
								FileUtils.deleteBook(activity, bookId);
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network failure reports a message through onDelBookMessage instead
							// of calling onDelBookResult(false).
							listener.onDelBookMessage("请检查您的网络连接");
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("aid", bookId);
					// The signature covers a map that holds only "aid", computed before "sign"
					// itself is added.
					params.put("sign", Sort.signParams(params));
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					String session = SharedPreferencesUtils.getSession(activity);
					if (session == null || session.length() <= 0) {
						return super.getHeaders();
					}
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("cookie", session);
					return headers;
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(5000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			app.addToRequestQueue(request, deleteBookRequestTag);
		}catch(Exception e){
			// If building or queuing fails, the error is only reported to statistics and the
			// listener is not called.
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "删除书籍："+e.getMessage());
		}
	}

	/**
	 * Returns true only for err "0". Any other err logs errmsg and returns false. Malformed JSON
	 * or a missing "err" or "errmsg" key is reported and gives false, even on success.
	 */
	private boolean parseDeleteResult(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			String err = jsonObj.getString("err");
			String errmsg = jsonObj.getString("errmsg");
			if ("0".equals(err)) {
				return true;
			} else {
				LogUtil.logError("HttpBookCase", errmsg);
			}
		} catch (Exception e) {
			StatisticUtil.onEvent(activity, StatisticUtil.catchCrash, "删除书籍解析："+e.getMessage());
		}
		return false;
	}

	private EbookApplication app;
	private Activity activity;
	private ArrayList<BookDesc> books;
	private StringRequest request;
	private HttpListener.bookCaseListener bookCaseListener;
	private HttpListener.delBookListener delBookListener;
	private String getBookRequestTag = "getBook";
	private String deleteBookRequestTag = "delete";
	private String resultCode;
	private String bookCaseUrl = "http://app.readerhost.example/app/bookcase.php?token=";
	private String delBookUrl = "http://app.readerhost.example/app/book_api.php?act=bookcase_del&token=";
	private String bookId;
}
