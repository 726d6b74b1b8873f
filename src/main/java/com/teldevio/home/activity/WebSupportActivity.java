/*
 * Shows a support page in a WebView, with the title and URL taken from intent extras. The auth
 * token header is sent on the first load only when isAppHost matches the URL to the app's domain.
 * The chrome client plays full-screen video by placing the custom view in a black container over
 * the decor view and switching to landscape. It also passes file-chooser requests to the system
 * picker, and onActivityResult hands the picked file back. Link taps stay in the same WebView, and
 * MyWebViewClient shows the progress bar while a page loads.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.utils.HttpUtil;

public class WebSupportActivity extends BaseActivity {

    private WebView home_web;
    private ProgressBar progressBar;
    private String SUPPORT_URL = "";
    private String strTitleName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        strTitleName = getIntent().getStringExtra(getString(R.string.support_intent_key_title));
        SUPPORT_URL = getIntent().getStringExtra(getString(R.string.support_intent_key_url));

        home_web = (WebView) findViewById(R.id.home_web);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        bindExit();
        setTitle(strTitleName);

        initWebView();
        if (isAppHost(SUPPORT_URL)) {
            home_web.loadUrl(SUPPORT_URL, HttpUtil.addTokenToHeader());
        } else {
            home_web.loadUrl(SUPPORT_URL);
        }
    }

    /**
     * The scheme must match the domain's scheme, ignoring case. The host must then equal the
     * domain's host or end with a dot plus that host, also ignoring case. With base host "a.b",
     * the hosts "a.b" and "x.a.b" match, but "xa.b" does not.
     */
    private static boolean isAppHost(String url) {
        // A null URL or domain counts as not matching, so the page loads without the token header.
        if (url == null || SpriteConfig.domain == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(SpriteConfig.domain);
        String host = target.getHost();
        String baseHost = base.getHost();
        if (host == null || baseHost == null || target.getScheme() == null
                || !target.getScheme().equalsIgnoreCase(base.getScheme())) {
            return false;
        }
        host = host.toLowerCase();
        baseHost = baseHost.toLowerCase();
        return host.equals(baseHost) || host.endsWith("." + baseHost);
    }

    /**
     * Must run before the first loadUrl in onCreate, so the settings and clients apply to that
     * load.
     */
    private void initWebView() {

        WebSettings settings = home_web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);                // 开启 database storage API 功能
        settings.setAllowFileAccess(true);                // 开启I/O操作
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 音频自动播放，
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 添加Mixed Content模式
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        home_web.setWebViewClient(new MyWebViewClient());

        home_web.setWebChromeClient(new WebChromeClient() {

            private View mCustomView;
            private FrameLayout mFullScreenContainer;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback requestedCallback) {

                // Only one full-screen view is held at a time. A second request is refused at once
                // by reporting it as hidden.
                if (mCustomView != null) {
                    requestedCallback.onCustomViewHidden();
                    return;
                }

                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                mFullScreenContainer = new FrameLayout(home_web.getContext());
                mFullScreenContainer.setBackgroundColor(Color.BLACK);
                mFullScreenContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                decor.addView(mFullScreenContainer);
                mCustomView = view;
                mCustomViewCallback = requestedCallback;
                // The WebView is hidden while the full-screen container covers the window.
                home_web.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {

                // A hide call with nothing shown is ignored, so the callback is never used before
                // onShowCustomView has set it.
                if (mCustomView == null) {
                    return;
                }

                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                decor.removeView(mFullScreenContainer);
                mFullScreenContainer = null;
                mCustomView = null;
                // The page is told the custom view is hidden only after the container has been
                // removed. Orientation then returns to portrait.
                mCustomViewCallback.onCustomViewHidden();
                home_web.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // Returning true promises WebView the callback will be answered. onActivityResult
                // answers it with the picked file, or with null on cancel, then clears it.
                mUploadCallbackAboveL = filePathCallback;
                WebSupportActivity.this.openFileChooser();
                return true;
            }
        });
    }

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Request code that onActivityResult uses to spot the file picker's result.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    private void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
    }

    //选中文件返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == FILECHOOSER_RESULTCODE) {

            if (null != mUploadCallbackAboveL) {
                //分别对应选择一个文件和没有选择任何文件
                Uri[] results = intent == null || resultCode != RESULT_OK ? null : new Uri[]{intent.getData()};
                mUploadCallbackAboveL.onReceiveValue(results);
                mUploadCallbackAboveL = null;

            } else if (null != mUploadMessage) {
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        // super is called for every request code, including the file picker's.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {

        if (home_web != null) {
            // The WebView is destroyed before super.onDestroy, while the activity still exists.
            home_web.destroy();
        }
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every URL, whatever its host, is loaded in this same WebView. Returning true stops
            // WebView's default handling of the link.
            view.loadUrl(url);
            return true;
        }

    }
}
