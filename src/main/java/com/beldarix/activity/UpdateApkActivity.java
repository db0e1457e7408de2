/*
 * Loads the page named by the launching intent's "downurl" extra into a loading web view, wiring a
 * bridge client whose page messages are accepted but ignored.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldarix.application.EbookApplication;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.WVJBWebViewClient;

public class UpdateApkActivity extends Activity implements WVJBWebViewClient.WVJBHandler {

	private UpdateApkActivity self;

	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self = this;
		// Stored before loadWebView runs, since it reads the extra from this field.
		intent = this.getIntent();
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(this);
		super.onCreate(savedInstanceState);
		loadWebView();
	}

	private void loadWebView() {
		String url = intent.getStringExtra("downurl");
		LoadingWebView loadingWebView = new LoadingWebView(self);
		loadingWebView.loadUrl(url);
		loadingWebView.setProgressStyle(LoadingWebView.styleLayout);

		// This activity is passed as the handler, so handle and onReady below receive the page's
		// bridge calls.
		WVJBWebViewClient webClient = new WVJBWebViewClient(loadingWebView.getWebView(), self);
		webClient.init();
		loadingWebView.setWebViewClient(webClient);

		self.setContentView(loadingWebView);
	}

	/**
	 * jsCallback is never invoked, so the page gets no reply.
	 */
	@Override
	public void handle(Object data, WVJBWebViewClient.WVJBResponseCallback jsCallback) {

	}

	@Override
	public void onReady() {
	}
}
