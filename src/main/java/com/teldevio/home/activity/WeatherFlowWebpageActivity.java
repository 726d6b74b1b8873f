/*
 * Opens the weather service's authorization page in an in-app WebView. It passes the serial of the
 * current group's first device as the state value, so that device is tied to the authorization. On
 * close it reloads the current device group.
 */
package com.teldevio.home.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;

public class WeatherFlowWebpageActivity extends Activity {
    WebView weatherFlowWeb;
    private String WEATHERFLOW_URL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_weather_flow);
        weatherFlowWeb = findViewById(R.id.weather_flow_web);
        RelativeLayout topBackground = findViewById(R.id.top_background);
        ImageView backButton = findViewById(R.id.top_back);
        topBackground.setBackgroundColor(Color.parseColor("#1b75d5"));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The authorization page needs DOM storage and JavaScript to run in the WebView.
        weatherFlowWeb.getSettings().setDomStorageEnabled(true);
        // The state value uses the first device of the current group, so the group must contain at
        // least one device.
        WEATHERFLOW_URL = "https://tempestwx.com/authorize.html?response_type=code&" +
                "redirect_uri=https://home-app.example/wf_api" +
                "&client_id=YOUR_CLIENT_ID" +
                "&state=" + CurrentDeviceGroup.getCurrent().getDevices().get(0).serial;
        weatherFlowWeb.getSettings().setJavaScriptEnabled(true); //support javascript
        weatherFlowWeb.setWebViewClient(new WebViewClient() {
            // keep navigation inside this WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link here and returning true keeps the whole flow, redirect
                // included, inside the app instead of an external browser.
                view.loadUrl(url);
                return true;
            }
        });

        weatherFlowWeb.loadUrl(WEATHERFLOW_URL);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Refreshes the device group after the page closes, ignoring both the result and any
        // error.
        CurrentDeviceGroup.load(
                v->{},
                e->{});
    }
}
