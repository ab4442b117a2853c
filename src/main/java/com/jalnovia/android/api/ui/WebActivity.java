/*
 * Activity that shows a web page or an HTML string under a title bar, choosing which by the Intent
 * action. onCreate stacks the title bar, whose close button finishes the activity, above a
 * JavaScript-enabled WebView in a vertical LinearLayout. It registers the empty WebViewBridge as
 * "base" and a LoadingWebViewClient that shows the shared loading dialog while each page loads.
 * Subclasses can swap the client, add JavaScript interfaces or load other URLs, but only after
 * onCreate has created webView.
 */
package com.jalnovia.android.api.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.StringUtils;

public class WebActivity extends BaseActivity {

    public static final String TITLE = "TITLE";

    private static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Built from the simple class name, so these read "WebActivity.ACTION_LOAD_URL" and so on;
     * ACTION_LOAD_DATA is also the extra key that carries the HTML.
     */
    public static final String ACTION_LOAD_URL = TAG + ".ACTION_LOAD_URL";
    public static final String ACTION_LOAD_DATA = TAG + ".ACTION_LOAD_DATA";

    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 标题条
        View titlebar = getTitleBarHelper().createView(this);

        setRightButton("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String title = getIntent().getStringExtra(TITLE);
        // Without a non-empty TITLE extra the title view stays blank.
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }

        linearLayout.addView(titlebar);

        // 网页
        webView = new WebView(this);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));

        webView.getSettings().setJavaScriptEnabled(true);
        // WebViewBridge has no methods, so "base" exposes nothing for JavaScript to call yet.
        webView.addJavascriptInterface(new WebViewBridge(), "base");

        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(false);
        webView.setVisibility(View.VISIBLE);

        // 加载进度条
        LoadingWebViewClient loadingWebViewClient=new LoadingWebViewClient();
        // getLoadingDialog creates the dialog here if needed, and the client shows and hides this
        // same instance around each page load.
        loadingWebViewClient.setProgressDialog(getLoadingDialog());
        webView.setWebViewClient(loadingWebViewClient);


        String action = getIntent().getAction();
        Uri uri = getIntent().getData();

        // A URL loads only for ACTION_LOAD_URL with a data Uri whose scheme starts with "http",
        // which covers http and https. For example, a file: Uri falls to the else branch and,
        // since the action is not ACTION_LOAD_DATA, nothing loads.
        if (action != null && action.equals(ACTION_LOAD_URL) && uri != null
            && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            webView.loadUrl(uri.toString());
        } else {
            // With a null base URL, relative links in the HTML have no page address to resolve
            // against; any other action leaves the WebView empty.
            if (action != null && action.equals(ACTION_LOAD_DATA)) {
                webView.loadDataWithBaseURL(null, getIntent().getStringExtra(ACTION_LOAD_DATA),
                    "text/html", "UTF-8", null);
            }
        }
        linearLayout.addView(webView);

        setContentView(linearLayout);

    }

    /**
     * 设置WebViewClient
     */
    public void setWebViewClient(LoadingWebViewClient webViewClient) {
        // The replacement client gets the same dialog; webView must already exist, so call this
        // only after onCreate.
        webViewClient.setProgressDialog(getLoadingDialog());
        webView.setWebViewClient(webViewClient);
    }

    /**
     * 增加webView控制器
     */
    public void addWebViewController(Object object, String name) {
        // WebView exposes an object added here to JavaScript only from the next page load on.
        webView.addJavascriptInterface(object, name);
    }

    /**
     * 加载网页
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Static, so it holds no reference to the activity; its only state is the dialog given through
     * setProgressDialog, and without one it only logs.
     */
    static public class LoadingWebViewClient extends WebViewClient{
        private ProgressDialog progressDialog;


        public void setProgressDialog(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLog.debug(TAG, "shouldOverrideUrlLoading: " + url);
            // Returning false lets the WebView load every link itself, so navigation stays inside
            // this view.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Cancelling stops loading any page whose certificate check fails, instead of going
            // on.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            AppLog.debug(TAG, String.format("onReceivedError: errorCode = %d, description = %s, failingUrl = %s", errorCode, description, failingUrl));
            // Only logs the error; the dialog is hidden in onPageFinished.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppLog.debug(TAG, "onPageStarted URL: " + url);
            if (progressDialog != null) {
                progressDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppLog.debug(TAG, "onPageFinished URL: " + url);
            if (progressDialog != null) {
                // hide, not dismiss, keeps the dialog ready to show again on the next page.
                progressDialog.hide();
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * 注册为 "base" 的 JavaScript 接口对象
     */
    public class WebViewBridge {

    }
}
