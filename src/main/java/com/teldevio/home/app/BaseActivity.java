/*
 * A base activity for signed-in screens. It locks portrait orientation, draws edge-to-edge,
 * applies the stored language, pins font scale to 1.0 and offers shared top-bar helpers. onStart
 * enforces the session: unless the build is the Google flavor and the user is a corporation, an
 * expired token sends the user to WelcomeActivity, and otherwise a pending reload shows a progress
 * dialog and calls WebAPI.loadIndex. The static needReload flag is shared by all subclasses. It is
 * set when the whole app leaves the foreground or a load fails, and cleared when a load begins.
 * onTrimMemory counts critical trims in the static memoryAlert and may end the process while the
 * app is in the background.
 */
package com.teldevio.home.app;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.activity.WelcomeActivity;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InsetsAdapterUtil;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.ReloadAllUtil;
import com.teldevio.home.utils.ToastUtil;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Counts TRIM_MEMORY_RUNNING_CRITICAL calls received while in the background. It is reset in
     * onStart and by any other trim level below TRIM_MEMORY_BACKGROUND.
     */
    static int memoryAlert = 0;
    /**
     * It starts as true, so the first BaseActivity start in a process loads data.
     */
    static boolean needReload = true;



    private TextView top_right_text;

    /**
     * The loading dialog created in onStart. It is dismissed by the load callbacks or in onStop.
     */
    MaterialDialog pro;

    /**
     * An instance getter for the static flag, so every activity sees the same value.
     */
    public boolean getNeedReload() {
        return needReload;
    }

    public static void setNeedReload(boolean needReload) {
        BaseActivity.needReload = needReload;
    }

    public static void clearMemoryAlert() {
        memoryAlert = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,newBase.getSharedPreferences("language",Context.MODE_PRIVATE).getString("language","")));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (resources != null) {
            // 强制确保字体缩放无效（始终为 1.0）
            Configuration configuration = resources.getConfiguration();
            // This ignores the system font-size setting. A scale of 1.3 is rewritten to 1.0, and
            // the configuration is updated only when the value differs, so repeated calls do no
            // further work.
            if (configuration != null && configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    private void setupEdgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }
    /**
     * Needs top_cancel_text in the layout. It finishes with the same slide animations as bindExit.
     */
    protected void bindCancel() {
        TextView cancelText = (TextView)findViewById(R.id.top_cancel_text);
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.out_to_left,R.anim.slide_out_right);
            }
        });
    }

    protected void bindExit(){ //绑定退出按钮
        ImageButton backImg = (ImageButton) findViewById(R.id.top_back);
        backImg.setVisibility(View.VISIBLE);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.out_to_left,R.anim.slide_out_right);
            }
        });
    }

    protected void setTitle(String str){
        TextView titleText = (TextView)findViewById(R.id.top_title);
        titleText.setText(str);
        fitBothBars();
    }

    /**
     * color is a colour resource id, not a colour value, because fitBothBars(int) resolves it
     * through getResources().getColor.
     */
    protected void setTitleAndBackground(String str,int color){
        TextView titleText = (TextView)findViewById(R.id.top_title);
        titleText.setText(str);
        fitBothBars(color);
    }

    /**
     * Keeps the view in top_right_text, so this has to be called before controlRightText uses it.
     */
    protected void setRightText( String str, View.OnClickListener clickListener){
        top_right_text = (TextView) findViewById(R.id.top_right_text);
        top_right_text.setText(str);
        top_right_text.setOnClickListener(clickListener);
    }

    /**
     * A disabled right text is shown at half opacity.
     */
    protected void controlRightText(boolean mode){
        if(mode == true){
            top_right_text.setEnabled(true);
            top_right_text.setAlpha(1.0f);
        }else{
            top_right_text.setEnabled(false);
            top_right_text.setAlpha(0.5f);
        }
    }

    protected void fitBothBars() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        int backgroundColor = getResources().getColor(R.color.colorPrimary);
        InsetsAdapterUtil.fitBothBars(rootView, statusBarPlaceholder, backgroundColor);
    }

    protected void fitBothBars(int backgroundColor) {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        InsetsAdapterUtil.fitBothBars(rootView, statusBarPlaceholder, getResources().getColor(backgroundColor));
    }
    /**
     * Dismissing here keeps the loading dialog from staying attached to a stopped screen.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (pro != null && pro.isShowing()){
            pro.dismiss();
        }
        // Only when no process of this app is in the foreground are the MQTT callbacks cleared and
        // a reload scheduled for the next start.
        if (isAppOnForeground() == false){
            MqttAPI.clearCallBackAll();
            needReload = true;
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
        clearMemoryAlert();
        Log.i(TAG,"onStart begin");
        if (User.get() == null) {
            Log.e(TAG, "user is null");
        }

        // A Google-flavor build with a corporation user skips both the expiry check and the
        // reload.
        if(FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            // skip the check phase
        }else {
            // currentDate is created before expiresDate, so with no stored expiry the fallback is
            // not earlier than now and counts as not expired. A stored value is parsed as
            // yyyy-MM-dd HH:mm:ss.
            Date currentDate = new Date();
            Date expiresDate = new Date();
            String tokenExpiresDate = ServerConnection.UserPF.readExpiresDate();
            if (!"".equals(tokenExpiresDate)){
                expiresDate = DateStringUtil.getDateByString("yyyy-MM-dd HH:mm:ss", tokenExpiresDate);
            }
            // An expiry earlier than now closes every activity and opens WelcomeActivity.
            if (expiresDate.before(currentDate)) {
                AppManager.getAppManager().finishAllActivity();
                Intent intent = new Intent(this,WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else if(needReload){
                Log.i(TAG,"start to reload");
                // The flag is cleared before the request, so another onStart during loading does
                // not start a second load. The error path sets it again so that the next start
                // retries.
                needReload = false;
                // Marks the cached event and schedule data as stale before the reload.
                Cache.validEvent = false;
                Cache.validSchedule = false;
                pro = new MaterialDialog.Builder(this)
                        .content(R.string.homeLoading)
                        .progress(true, 0)
                        .canceledOnTouchOutside(false)
                        .show();
                // A load needs a user with a non-empty name. Without one, every activity is closed
                // and WelcomeActivity is opened.
                if(User.get() != null && !User.getName().equals("")) {
                    Log.i(TAG,"ready to reload");
                    // Sends the current group's id, or -1 when no group is selected.
                    WebAPI.loadIndex(CurrentDeviceGroup.getCurrent() != null?CurrentDeviceGroup.getCurrent().id:-1, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void a) {
                            // On success everything is reloaded, the dialog is closed and the
                            // intent_need_load_all_view message is posted for listening views.
                            ReloadAllUtil.getInstance().reload();
                            pro.dismiss();
                            EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_load_all_view)));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            needReload = true;
                            pro.dismiss();
                            ToastUtil.showException(BaseActivity.this, volleyError);
                        }
                    });
                }else {
                    Log.i(TAG,"force to login");
                    AppManager.getAppManager().finishAllActivity();
                    Intent intent = new Intent(this,WelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }
    /**
     * super is not called, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        // Save nothing
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState");
        // Nothing here
    }

    /**
     * Reports true only if a process named after this package has importance exactly 100, the
     * platform's IMPORTANCE_FOREGROUND. A null process list gives false.
     */
    public boolean isAppOnForeground(){
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final int foreground = 100;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if(appProcess.processName.equals(packageName) && appProcess.importance == foreground) {
                return true;
           }
        }
        return false;
    }

    /**
     * Trims below TRIM_MEMORY_BACKGROUND are handled while memoryAlert is at most 3. A critical
     * trim in the background adds one, and any other low level resets it. Once four critical
     * background trims bring memoryAlert to 4, or the level is TRIM_MEMORY_BACKGROUND or higher,
     * the process is ended with System.exit(1) after all activities close. The exception is when
     * the app is in the foreground or a configuration is in progress, in which case the event is
     * only logged.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory at level " + String.valueOf(level));
        if (level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND && memoryAlert <= 3) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                if (!isAppOnForeground()) {
                    memoryAlert++;
                    Log.e(TAG, "System on very low memory");
                }
            } else {
                clearMemoryAlert();
            }
        } else {
            if (isAppOnForeground() || ServerConnection.UserPF.readConfiguring()) {
                Log.e(TAG, "System on very low memory");
            } else {
                Log.e(TAG, "Kill the process on very low memory");
                AppManager.getAppManager().finishAllActivity();
                System.exit(1);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
    }
}
