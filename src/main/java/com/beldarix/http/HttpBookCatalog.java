/*
 * Supplies a book's chapter list, from a locally saved copy when one exists and from the file
 * server otherwise. loadCatalog reads the saved text through FileUtils.loadChapterList. When that
 * text is empty or forceReload is set, it GETs BASE_CATALOG_URL plus the path from
 * buildCatalogUrl, gives the parsed list to the listener, and saves the raw response only when it
 * parses. parseCatalog URL-decodes the text, takes chapters.Chapterlist, and maps it with Gson to
 * BookCatalog objects. The listener receives null for network errors, parse failures and setup
 * exceptions.
 */
package com.beldarix.http;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class HttpBookCatalog {

	public HttpBookCatalog(Context _context) {
		 this.context=_context;
		 app=EbookApplication.getInstance();
	}

	public void loadCatalog(final HttpListener.bookcatalogListener listener,
			final String catalogId,boolean forceReload) {
		try {
			this.listener = listener;
			this.catalogId = catalogId;
			String catalog=FileUtils.loadChapterList(context, catalogId);
			// A saved copy skips the network entirely unless forceReload is true.
			if(Strings.isEmpty(catalog)||forceReload){
				StringBuffer buffer =new StringBuffer();
				buffer.append(BASE_CATALOG_URL);
				// For a non-numeric catalogId buildCatalogUrl returns an empty string, so the
				// request goes to the bare base URL.
				buffer.append(buildCatalogUrl(catalogId));
				
				request = new StringRequest(com.android.volley.Request.Method.GET, buffer.toString(),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								cancelRequest();
								// The response is parsed once for the listener and again to decide
								// caching, so only text that parses is saved, after the listener
								// has been answered.
								listener.onCatalogLoaded(parseCatalog(response));
								if(parseCatalog(response)!=null){
									FileUtils.saveChapterList(context, catalogId, response);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								cancelRequest();
								listener.onCatalogLoaded(null);
							}
						}) {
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
				request.setRetryPolicy(new DefaultRetryPolicy(5000,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				app.addToRequestQueue(request, BookCatalog_Request_Tag);
			}else{
				// Saved text is not checked against the server; if it fails to parse, the listener
				// gets null and no request is made.
				listener.onCatalogLoaded(parseCatalog(catalog));
			}
			
		} catch (Exception e) {
			// Any exception during setup cancels pending catalog requests and reports null.
			cancelRequest();
			listener.onCatalogLoaded(null);
		}
	}

	// Catalog files are grouped into folders named after bookId / 1000.
	private String buildCatalogUrl(String catalogId) {
		StringBuffer buffer=new StringBuffer();
		if(Strings.isNumber(catalogId)){
			// Integer division picks the folder: "123456" gives 123 and the path
			// "/123/123456/bookfile.json", while "999" gives "/0/999/bookfile.json".
			int order=Integer.parseInt(catalogId)/1000;
			buffer.append("/");
			buffer.append(order);
			buffer.append("/");
			buffer.append(catalogId);
			buffer.append("/");
			buffer.append("bookfile.json");
		}
		return buffer.toString();
	}

	private void cancelRequest() {
		app.cancelRequests(BookCatalog_Request_Tag);
	}

	public ArrayList<BookCatalog> parseCatalog(String result) {
		ArrayList<BookCatalog> bookCatalog = null;
		try {
			// The whole text is URL-decoded before JSON parsing, so "+" turns into a space and %xx
			// sequences are decoded. Saved copies are raw responses and are decoded the same way
			// when read back.
			JSONObject jsonObj = new JSONObject(URLDecoder.decode(result,"utf-8"));
			JSONObject jsonChapters = jsonObj.getJSONObject("chapters");
			// getString returns the array's JSON text, which Gson then parses into the typed list.
			String chapters = jsonChapters.getString("Chapterlist");
			Type type = new TypeToken<ArrayList<BookCatalog>>() {
			}.getType();
			Gson catalogGson = new Gson();
			bookCatalog = catalogGson.fromJson(chapters, type);
		} catch (Exception e) {

		}
		// Any exception above is swallowed, leaving null as the result.
		return bookCatalog;
	}

	private String BASE_CATALOG_URL = "http://files.readerhost.example/files/article/txt";
	private EbookApplication app;
	private StringRequest request;
	private Context context;
	private HttpListener.bookcatalogListener listener;
	private String BookCatalog_Request_Tag = "bookcatalog";
	private String catalogId;
}
