/*
 * Hosts a web page in a LoadingWebView and searches by loading the saved search URL with the typed
 * keyword as the "s" parameter. JavaScript messages from the page reach handle through
 * WVJBWebViewClient and open either a book details screen or the login screen, depending on their
 * "act" value. initData relies on the views found in initViews, because it wires the web view and
 * listeners onto them. onLoadStart shows the error layout and makes a tap on it reload the page.
 */
package com.beldarix.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.MyToast;
import com.beldarix.view.WVJBWebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchActivity extends BaseOtherActivity implements BookCityView.clickListener,WVJBWebViewClient.WVJBHandler {

	private EditText searchET;
	/**
	 * In-memory only: each new keyword is inserted at the front, and a keyword already present is
	 * not added again.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	private ImageView backIv,searchIv;
	private LoadingWebView mWebView;
	/**
	 * Holds the URL from the most recent "info" message.
	 */
	private String url;

	@Override
	public void onAction(String url)
	{

	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_search;
	}

	@Override
	public void initData()
	{
		super.initData();
		//WebView控件
		initWebView();
		setListeners();
	}

	@Override
	public void initViews()
	{
		super.initViews();
		findViews();
	}

	private void findViews()
	{
		backIv = (ImageView) findViewById(R.id.action_back);
		searchIv = (ImageView) findViewById(R.id.serch_iv);
		searchET = (EditText) findViewById(R.id.et_search);
		searchET.setFocusable(true);
		searchET.setFocusableInTouchMode(true);
		searchET.requestFocus();
		mWebView = (LoadingWebView) findViewById(R.id.webView);
	}

	/**
	 * *******************************内容************************************************
	 */
	private void doSearch()
	{
		String key = searchET.getText().toString();
		// Only a zero-length entry is rejected, so a keyword of just spaces is still searched.
		if (key.length() == 0)
		{
			MyToast.showToast(activity, "请输入搜索的内容");
		}
		else
		{
			if (!historyList.contains(key))
			{
				historyList.add(0, key);
			}
			// Uri.encode percent-encodes the keyword, so "a b" becomes "a%20b", giving a URL like
			// base + "?s=a%20b". This local url hides the field of the same name.
			String url = SharedPreferencesUtils.getSearchUrl(activity) + "?s=" + Uri.encode(key);
			mWebView.loadUrl(url);
			//隐藏软键盘
			KeyBoard.hideSoftKeyboard(activity);
			//统计
			StatisticUtil.onEvent(activity, StatisticUtil.searchBook,
					key);
		}
	}


	private void setListeners()
	{
		backIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SearchActivity.this.finish();
				//隐藏软键盘
				KeyBoard.hideSoftKeyboard(activity);
			}
		});
		searchIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSearch();
			}
		});
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction ( TextView v , int actionId , KeyEvent event){
				// Accepts the keyboard's send, done or search actions, or an Enter key-down from a
				// hardware key; returning true consumes the event, and false leaves it to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())){
					doSearch();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * **********************************js、书城交互**************************************
	 */

	@Override
	public void handle(Object object, final WVJBWebViewClient.WVJBResponseCallback callback)
	{
		try
		{
			// The message is parsed as JSON and must contain "act"; a missing key or bad JSON is
			// caught and reported through StatisticUtil.
			JSONObject jsonObject = new JSONObject(object.toString());
			String act = jsonObject.getString("act");
			if (act.equals("info"))
			{
				String bookName = Strings.decode(jsonObject.getString("aname"));
				url = jsonObject.getString("url");
				// Only "self" equal to "0" opens the details screen; any other value does nothing,
				// and a missing "self" throws into the catch.
				boolean is_card = jsonObject.getString("self").equals("0") ? false:true;
				if (!is_card)
				{
					Intent intent = new Intent(activity, BookDetailsActivity.class);
					intent.putExtra("aname", bookName);
					intent.putExtra("url", url);
					startActivity(intent);
				}

			}
			else if (act.equals("login"))
			{
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra("type", "EBookCity");
				// The login screen gets type "EBookCity" and is started for a result with request
				// code 1.
				startActivityForResult(intent, 1);
				activity
						.overridePendingTransition(R.anim.activity_open_anim,
								R.anim.activity_close_anim);
			}
		}
		catch (Exception e)
		{
			StatisticUtil.onEvent(activity,StatisticUtil.catchCrash,"MyWebViewClient的监听:"+e.getMessage());
		}
		// Runs after the try/catch, so the page gets a reply whether or not the message was
		// handled.
		callback.respond("Response for message from ObjC!");
	}

	private void initWebView(){
		KeyBoard.hideSoftKeyboard(activity);
		//加载
		mWebView.setProgressStyle(LoadingWebView.styleLayout);
		String homeUrl = SharedPreferencesUtils.getIndex(activity);
		// The start page is loaded with the token first; the bridge client is built and attached
		// after that call.
		mWebView.loadUrlWithToken(homeUrl);
		WVJBWebViewClient webViewClient = new WVJBWebViewClient(mWebView.getWebView(), this);
		webViewClient.init();
		mWebView.setWebViewClient(webViewClient);
	}

	@Override
	public void onLoadStart()
	{
		// Shows the failure layout and makes tapping it switch to the loading layout and reload,
		// with repeated taps ignored by DoubleClick.
		mWebView.showErrorLayout();
		RelativeLayout errorLayout= (RelativeLayout) mWebView.findViewById(R.id.load_failure_page);
		errorLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!DoubleClick.isDoubleClick()){
					mWebView.showLoadingLayout();
					mWebView.getWebView().reload();
				}
			}
		});
	}
}
