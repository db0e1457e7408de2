/*
 * Wraps a WebView that has JavaScript and DOM storage enabled, adding a loading indicator and an
 * error page with a retry button. progressStyle picks the indicator: styleProgressBar shows a
 * determinate bar, styleLayout shows a full loading layout, and any other value, including the
 * default 0, leaves both untouched. Page loads can append the stored token as a query parameter.
 * Retry hides the error page, shows loading and reloads after one second.
 */
package com.beldarix.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.beldarix.R;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.SharedPreferencesUtils;

public class LoadingWebView extends RelativeLayout {

    public static int styleLayout = 0x0001;
    public static int styleProgressBar = 0x0002;
    private Context context;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private LinearLayout loadingLayout = null;
    private RelativeLayout errorLayout;
    private Button retryButton;
    /**
     * Read on every progress callback, so a change takes effect on the next update.
     */
    public int progressStyle = 0;


    public LoadingWebView(Context context) {
        super(context);
        this.context = context;
        initViews();
        bindListeners();
    }

    public LoadingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindListeners();
    }

    public LoadingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.loading_webview, this);
        //初始化ProgressBar和LoadingLayout
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The range 0 to 100 matches the progress values the WebChromeClient reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        errorLayout = (RelativeLayout) findViewById(R.id.load_failure_page);
        retryButton = (Button) findViewById(R.id.btn_network_retry);
        webView = (WebView) findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // 开启DomStorage
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar hides at once, while the loading layout stays up another second
                // through a handler on the calling thread.
                if (newProgress == 100) {
                    if (progressStyle == styleProgressBar) {
                        progressBar.setVisibility(GONE);
                    } else if (progressStyle == styleLayout) {
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                loadingLayout.setVisibility(GONE);
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                } else {
                    // Below 100 the bar is shown again with the current percentage; the layout
                    // variant only has to be visible.
                    if (progressStyle == styleProgressBar) {
                        progressBar.setVisibility(VISIBLE);
                        progressBar.setProgress(newProgress);
                    } else if (progressStyle == styleLayout) {
                        loadingLayout.setVisibility(VISIBLE);
                    }
                }
            }
        });
    }

    private void bindListeners() {
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When DoubleClick.isDoubleClick reports a repeated tap, the tap does nothing.
                if (!DoubleClick.isDoubleClick()) {
                    showLoadingLayout();
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            getWebView().reload();
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            }
        });
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Forwards to the WebView rather than changing this container.
        webView.setClickable(clickable);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    public void loadUrlWithToken(String src) {
        String token = SharedPreferencesUtils.getToken(context);
        // Uses & when the URL already has a query: page.html becomes page.html?token=... and
        // page.html?id=1 becomes page.html?id=1&token=..., with the token URI-encoded.
        webView.loadUrl(src + (src.contains("?") ? "&" : "?") + "token=" + Uri.encode(token));
        System.out.println("=======================" + src);
    }

    /**
     * Loads the URL as given, with no token added.
     */
    public void loadUrl(String src) {
        webView.loadUrl(src);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * 显示加载页布局
     */
    public void showLoadingLayout() {
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only shows the error page; the loading layout and bar keep their current visibility.
     */
    public void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
    }
}
