/*
 * Displays the about page inside a LoadingWebView: the URL read from preferences gets the app's
 * version code and package name appended as query parameters, and tapping the back image closes
 * the screen. initViews must already have bound the back button and the web container before
 * onCreate binds the listener and initData inserts the web view.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.view.LoadingWebView;

/**
 * Shows the about page in a web view.
 */
public class AboutActivity extends BaseOtherActivity {
    private ImageView backButton;
    private RelativeLayout webContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EbookApplication.getInstance();
        EbookApplication.applyBrightness(this);
        // Needs backButton already set by initViews; the listener is attached to whatever that
        // call found.
        bindListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ebook_aboutactivity;
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.about_back);
        webContainer = (RelativeLayout) findViewById(R.id.set_content_web);
    }

    @Override
    public void initData() {
        String aboutUrl = SharedPreferencesUtils.getAboutPageUrl(AboutActivity.this);
        final LoadingWebView lwv = new LoadingWebView(AboutActivity.this);
        webContainer.addView(lwv);
        lwv.setProgressStyle(LoadingWebView.styleLayout);
        int version = UpdateApkUtil.getVersionCode(activity);
        String packageName = AboutActivity.this.getPackageName();
        StringBuffer params = new StringBuffer();
        // Dots become underscores, so version code 12 and package com.beldarix give
        // ?version=V12&package=com_beldarix appended to the URL.
        params.append("?version=").append("V").append(version).append("&package=").append(packageName.replace(".", "_"));
        aboutUrl += params.toString();
        lwv.loadUrlWithToken(aboutUrl);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }
}
