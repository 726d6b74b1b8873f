/*
 * Builds a WebView in code as the fragment's whole view, turns on JavaScript, and loads the
 * community page at SpriteConfig.domain followed by the path that LanguageCache gives for the
 * app's current language.
 */
package com.teldevio.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.teldevio.home.SpriteConfig;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.model.LanguageCache;

/**
 * Community tab of MainActivity: the community web page for the app's language.
 */
public class CommunityFragment extends Fragment {

    /**
     * Created anew in every onCreateView.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside the tab.
        webView.setWebViewClient(new WebViewClient());
        // The code returned by LanguageUtil picks the language bean, and its community url is used
        // as the path segment; a segment of "en" would load domain + "/en".
        String code = LanguageCache.getLanguageBeanByCode(LanguageUtil.getLanguage(getContext())).getCommunityUrl();
        webView.loadUrl(SpriteConfig.domain + "/" + code);
        return webView;
    }
}
