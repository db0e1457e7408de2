/*
 * Shows a disclaimer page in a LoadingWebView whose address is read from shared preferences, with
 * a back area that closes the screen.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;

/**
 * 免责声明
 */
public class MianZeActivity extends BaseOtherActivity {

	private ImageView backButton;
	private RelativeLayout container;
	private LinearLayout backLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setGestureEnabled(false);
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(this);
		// Uses backLayout, so initViews must already have run before this call.
		setListeners();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_mianze;
	}

	@Override
	public void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		backLayout = (LinearLayout) findViewById(R.id.other_back_layout);
		container = (RelativeLayout) findViewById(R.id.web_layout);

	}
	@Override
	public void initData() {
		String mianzeUrl = SharedPreferencesUtils.getMianzeUrl(this);
		// The web view is built in code and added to the web_layout container rather than declared
		// in the layout. It then loads the stored URL through loadUrlWithToken.
		LoadingWebView webView = new LoadingWebView(this);
		container.addView(webView);
		webView.setProgressStyle(LoadingWebView.styleLayout);
		webView.loadUrlWithToken(mianzeUrl);
		
	}

	private void setListeners(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MianZeActivity.this.finish();
			}
		});
	}

}
