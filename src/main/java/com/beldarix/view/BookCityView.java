/*
 * Builds a header-plus-web view: it inflates the book city layout with a title, back and home
 * icons and a LoadingWebView. Web calls are forwarded to that inner view, and taps on back or home
 * are reported to a registered clickListener as the strings back and home.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.R;

public class BookCityView extends RelativeLayout implements View.OnClickListener {

    /**
     * Same values as LoadingWebView's styles; passed through setProgressStyle to choose between
     * the bar and the full loading layout.
     */
    public static int styleLayout = 0x0001;
    public static int styleProgressBar = 0x0002;
    private LoadingWebView webContainer = null;
    public TextView titleView;

    private ImageView backButton;
    private ImageView homeButton;


    private String clickAction;
    private clickListener listener;
    private Context context;

    public BookCityView(Context context) {
        super(context);
        this.context = context;
        initViews();
        bindListeners();
    }

    public BookCityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindListeners();
    }

    public BookCityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
        bindListeners();
    }

    /**
     * Without a listener, taps on back and home are ignored.
     */
    public void setInterface(clickListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.bookcity_view, this);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        homeButton = (ImageView) findViewById(R.id.home);
        // The inflated layout must supply these ids, with web_container as a LoadingWebView, since
        // the forwarding methods below use it without null checks.
        webContainer = (LoadingWebView) findViewById(R.id.web_container);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }

    /*======================WEB的相关内容======================*/
    public void setProgressStyle(int progressStyle) {
        webContainer.setProgressStyle(progressStyle);
    }

    /**
     * Applies to the inner WebView, not to this container.
     */
    @Override
    public void setClickable(boolean clickable) {
        webContainer.setClickable(clickable);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webContainer.setWebViewClient(webViewClient);
    }

    /**
     * Goes through the token-appending loader, so the page receives the stored token as a query
     * parameter.
     */
    public void loadUrl(String src) {
        webContainer.loadUrlWithToken(src);
    }

    public WebView getWebView() {
        return webContainer.getWebView();
    }

    /*======================WEB的相关内容======================*/
    @Override
    public void onClick(View view) {
        // Only back and home are bound to this listener; clickAction holds the last action set.
        switch (view.getId()) {
            case R.id.back:
                clickAction = "back";
                break;
            case R.id.home:
                clickAction = "home";
                break;
        }
        if (listener != null) {
            listener.onAction(clickAction);
        }
    }

    public interface clickListener {
        void onAction(String action);

        void onLoadStart();
    }

}
