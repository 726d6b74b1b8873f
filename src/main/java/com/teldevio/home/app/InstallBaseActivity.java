/*
 * A base activity for installation screens. It registers with AppManager, applies the stored
 * language, draws behind transparent bars and keeps the screen on while its window is shown.
 * Unlike BaseActivity it sets no orientation, does no token check or reload, and its onStart only
 * calls super. fitBothBars hands the content root and status_bar_placeholder to InsetsAdapterUtil
 * with colorPrimary as the background.
 */
package com.teldevio.home.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.teldevio.home.R;
import com.teldevio.home.utils.InsetsAdapterUtil;
import com.teldevio.home.utils.LanguageUtil;

public class InstallBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        setupEdgeToEdge();
        // FLAG_KEEP_SCREEN_ON belongs to this window, so the screen is held on only while this
        // activity's window is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,newBase.getSharedPreferences("language",Context.MODE_PRIVATE).getString("language","")));
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    private void setupEdgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Uses the colorPrimary resource as the background colour for the bar padding.
     */
    protected void fitBothBars() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        int backgroundColor = getResources().getColor(R.color.colorPrimary);
        InsetsAdapterUtil.fitBothBars(rootView, statusBarPlaceholder, backgroundColor);
    }

    protected void fitBothBars(int backgroundColor) {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
    }
}
