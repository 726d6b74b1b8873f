package com.teldevio.home.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.yelp.clientlib.entities.Business;

/**
 * A local business from the Discover tab (extra "business"): its name as the title and its
 * Yelp page below.
 */
public class DiscoverBusinessActivity extends BaseActivity {

    private static final String BUSINESS_PAGE = "https://www.yelp.com/biz/";

    WebView discover_business_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_delet);
        bindExit();

        Business business = (Business) getIntent().getSerializableExtra("business");
        discover_business_web = (WebView) findViewById(R.id.discover_business_web);
        discover_business_web.setWebViewClient(new WebViewClient());
        if (business == null) {
            setTitle("");
            return;
        }
        setTitle(business.getName());
        // A Yelp business id is the last part of its page address.
        discover_business_web.loadUrl(BUSINESS_PAGE + business.getId());
    }
}
