/*
 * Shows a web page in an embedded WebView with JavaScript on. It loads the intent's "url" extra,
 * or SpriteConfig.domain when that extra is missing or empty.
 */
package com.teldevio.home.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;

public class WebActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_device_help);
        WebView webView = (WebView) findViewById(R.id.webView01);
        // 覆盖WebView默认通过第三方或者是系统浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(new WebViewClient());
        // The listener asks the parent not to intercept the gesture, so a scrolling parent does
        // not take the page's scrolls. It returns false so the WebView still handles the touch.
        webView.setOnTouchListener((view, e) -> {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            url = SpriteConfig.domain;
        }
        webView.loadUrl(url);
    }
}
