/*
 * Builds the page address from SpriteConfig.domain and the community path of the current
 * language's LanguageCache entry, and lets the WebView handle Back while it has history.
 */
package com.teldevio.home.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.model.LanguageCache;

/**
 * The community web page for the app's language, the same page as the Community tab.
 */
public class CommunityActivity extends BaseActivity {

    WebView community_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        setTitle(getString(R.string.navigationCommunityBarTitle));
        bindExit();

        community_web = (WebView) findViewById(R.id.community_web);
        // JavaScript is turned on so the page's own scripts run.
        community_web.getSettings().setJavaScriptEnabled(true);
        // Links stay inside the screen.
        community_web.setWebViewClient(new WebViewClient());
        // For example, a community path of en loads domain + "/en".
        String code = LanguageCache.getLanguageBeanByCode(LanguageUtil.getLanguage(this)).getCommunityUrl();
        community_web.loadUrl(SpriteConfig.domain + "/" + code);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first.
        if (keyCode == KeyEvent.KEYCODE_BACK && community_web.canGoBack()) {
            community_web.goBack();
            // Returning true consumes the key, so the activity stays open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
