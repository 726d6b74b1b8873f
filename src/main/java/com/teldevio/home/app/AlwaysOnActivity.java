/*
 * A base activity for screens that lock portrait orientation, apply a stored language, draw behind
 * transparent system bars and try to switch Wi-Fi on. onCreate runs its steps in a fixed order: it
 * registers with AppManager, inflates the subclass layout, sets up the bars, then calls the
 * subclass hooks ui and initViewsAndEvents, and only then fetches the WifiManager. Because
 * wifiManager is assigned after both hooks return, isConnectProductWifi can only be used once
 * onCreate has finished. The top-bar helpers look up top_back, top_title and top_right_text, so
 * the subclass layout has to contain those views.
 */
package com.teldevio.home.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.teldevio.home.R;
import com.teldevio.home.utils.InsetsAdapterUtil;
import com.teldevio.home.utils.LanguageUtil;

public abstract class AlwaysOnActivity extends Activity {
    private WifiManager wifiManager;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        AppManager.getAppManager().addActivity(this);

        setContentView(getContentViewLayoutID());

        setupEdgeToEdge();

        ui();
        initViewsAndEvents();

        initWifiManager();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.i("baseActivity","attachBaseContext");
        // The language code is read from the private "language" preferences, with an empty string
        // when none is stored. It wraps the context before super runs, so resources loaded
        // afterwards use that language.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,newBase.getSharedPreferences("language",Context.MODE_PRIVATE).getString("language","")));
    }
    private void initWifiManager() {
        // The Wi-Fi service is taken from the application context, not from this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 开启 WiFi
        if (!wifiManager.isWifiEnabled()) {
            // Enabling is requested only when Wi-Fi is currently off, so an already enabled radio
            // is left alone.
            wifiManager.setWifiEnabled(true);
        }
    }
    protected void goIntent(Class<?> cls){
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        // Finishing after the start removes this screen, so pressing back from the new screen does
        // not return here.
        finish();
    }
    /**
     * Returns true only when the current SSID contains one of the two product names. A missing
     * connection info or an empty SSID leaves wifiName empty, which gives false.
     */
    protected boolean isConnectProductWifi(){
        WifiInfo info = wifiManager.getConnectionInfo();
        String wifiName = "";
        if(null != info && !TextUtils.isEmpty(info.getSSID())){
            wifiName = info.getSSID();
            // strip the surrounding quotes of the SSID
            wifiName = wifiName.substring(1, wifiName.length() - 1);
        }
        // Stripping one character from each end assumes the platform reports the SSID wrapped in
        // double quotes. For example "\"Teldevio_IRC_01\"" becomes Teldevio_IRC_01, which contains
        // Teldevio_IRC and returns true.
        return wifiName.contains("Teldevio_IRC") || wifiName.contains("Teldevio_PLS");
    }
    protected void bindExit(){ //绑定退出按钮
        ImageView backImg = (ImageView) findViewById(R.id.top_back);
        backImg.setVisibility(View.VISIBLE);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setTitle(String str){
        TextView titleText = (TextView)findViewById(R.id.top_title);
        titleText.setText(str);
    }
    protected void setRightText(String str, View.OnClickListener clickListener){
        TextView rightText = (TextView) findViewById(R.id.top_right_text);
        rightText.setText(str);
        rightText.setOnClickListener(clickListener);
    }

    private void setupEdgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }
    /**
     * Passes 0 as the background colour, together with the content root and
     * status_bar_placeholder, to InsetsAdapterUtil.
     */
    protected void fitBothBars() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        int backgroundColor = 0;
        InsetsAdapterUtil.fitBothBars(rootView, statusBarPlaceholder, backgroundColor);
    }
    
    protected void fitBothBars(int backgroundColor) {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
    }
    /**
     * Returns the layout resource that onCreate passes to setContentView before either hook runs.
     */
    protected abstract int getContentViewLayoutID();

    /**
     * Called after the content view is set and before initViewsAndEvents, so views can be looked
     * up here.
     */
    protected abstract void ui();

    protected abstract void initViewsAndEvents();
}
