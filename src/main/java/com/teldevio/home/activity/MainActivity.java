/*
 * Hosts the main bottom-tab screen after login. onCreate requests notification and exact-alarm
 * access on newer Android, starts MqttAPI, registers on the EventBus and builds the views.
 * initBottomBar removes all attached fragments and rebuilds the tab list from the current device
 * group, and runs again when an EventBus message reports a device change, addition or deletion.
 * Other messages show or hide a loading overlay placed over the bottom bar, or recreate the screen
 * after a language change. The static activity field points to the live instance from onCreate
 * until onDestroy, and the EventBus registration made in onCreate is removed there.
 */
package com.teldevio.home.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.fragment.CommunityFragment;
import com.teldevio.home.fragment.DiscoverFragment;
import com.teldevio.home.fragment.HomePageFragment;
import com.teldevio.home.fragment.ScheduleFragment;
import com.teldevio.home.fragment.SettingsFragment;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.BottomBar;
import com.teldevio.home.view.PromptDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Time of the last Back press that showed the exit toast; 0 at first, so the first press
     * always shows the toast.
     */
    private long mExitTime;
    private BottomBar bottomBar;
    private View loadingView;
    /**
     * Kept in a field so onRequestPermissionsResult can close the overlay once the system prompt
     * is answered.
     */
    private AlertDialog explanationDialog;

    /**
     * onDestroy clears this only when it still points at this instance, so a newer instance
     * created first keeps its reference.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        try {
            //Notification通知权限的兼容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkPermission();

                // Reached only inside the API 33+ branch; if exact alarms are not allowed, the
                // system settings screen for that permission opens.
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                boolean canScheduleAlarms = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    canScheduleAlarms = alarmManager.canScheduleExactAlarms();
                }
                if (!canScheduleAlarms) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    startActivity(intent);
                }
            }
        }catch (Exception e){
            // Any failure in the permission checks is printed, and startup continues with MQTT and
            // the views.
            System.out.println(e);
        }

        // Uses the application context, so MqttAPI's setup is not tied to this screen's lifetime.
        MqttAPI.initMqttAPI(getApplicationContext());
        // Registered before the views exist. An event arriving before initView assigns loadingView
        // would find it null, so this order relies on events being delivered on the main thread
        // after onCreate returns.
        EventBus.getDefault().register(this);
        initView();
    }

    /**
     * Runs on the main thread, so it can change view visibility, recreate the screen and rebuild
     * the tabs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        String msg = event.getMessage();
        Log.i(TAG, "receive msg: " + msg);
        // Messages are plain strings compared with string resources; anything that matches no key
        // is only logged.
        if (getString(R.string.key_show_loading).equals(msg)) {
            loadingView.setVisibility(View.VISIBLE);
        } else if (getString(R.string.key_hidden_loading).equals(msg)) {
            loadingView.setVisibility(View.GONE);
        } else if (getString(R.string.key_change_language).equals(msg)) {
            // recreate() rebuilds the screen so it reloads its strings in the newly chosen
            // language.
            recreate();
        } else if (getString(R.string.intent_key_change_device).equals(msg) || getString(R.string.intent_key_add_device).equals(msg)
                || getString(R.string.intent_key_delete_device).equals(msg)) {
            //更新设备数，刷新底部栏
            initBottomBar();
            // initParam is called after initBottomBar has rebuilt the items, so it works on the
            // new tab list.
            bottomBar.initParam();
        }
    }

    private void initView() {
        loadingView = findViewById(R.id.loading);
        //防止loading穿透
        loadingView.setOnTouchListener(null);
        loadingView.setOnClickListener(null);

        bottomBar = findViewById(R.id.bottom_bar);
        // Runs on every layout pass of the bar, so the overlay follows any change in the bar's
        // height.
        bottomBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            //修正loading位置
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loadingView.getLayoutParams();
            // Pulls the overlay up by the bar height plus one pixel and makes it as tall as the
            // bar. For example, a 56 px bar gives topMargin −57 and height 56.
            layoutParams.topMargin = -(bottomBar.getHeight() + 1);
            layoutParams.height = bottomBar.getHeight();
            loadingView.setLayoutParams(layoutParams);
        });

        initBottomBar();
    }

    //初始化底部栏
    public void initBottomBar() {
        //将导航栏高度注入到导航栏中，导航栏中多一条空白条填充
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (v, windowInsetsCompat) -> {
            // Only the navigation-bar inset is passed to the bar as padding height; returning
            // CONSUMED stops the insets from reaching child views.
            Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
            bottomBar.setNavBarHeight(insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        //移除残留的Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every fragment is removed first so the rebuilt tabs do not stack on fragments from an
        // earlier build or a restored state. commitAllowingStateLoss lets this run from an event
        // after the state has been saved.
        List<Fragment> fragments = fragmentManager.getFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();

        // Stays false when no group is current, so the checks below treat "no group" like a
        // non-BLE group.
        boolean isBle = false;
        if (CurrentDeviceGroup.getCurrent() != null) {
            isBle = CurrentDeviceGroup.getCurrent().isBle();
        }
        // One color per tab, in tab order; every addItem below is paired with exactly one
        // colors.add, and build() receives the list.
        List<Integer> colors = new ArrayList<>();

        bottomBar.clearItem();
        bottomBar.setContainer(R.id.fl_container)
                .setIconWidth(30)
                .setIconHeight(30)
                .setTitleBeforeAndAfterColor("#999999", "#42bd56")
                .addItem(HomePageFragment.class, getString(R.string.navigationHomeBarTitle), R.drawable.icon_home, R.drawable.icon_home2);
        colors.add(Color.parseColor("#42bd56"));

        // The schedule tab is shown unless the current group is BLE.
        if (CurrentDeviceGroup.getCurrent() == null || !isBle) {
            //定时
            bottomBar.addItem(ScheduleFragment.class, getString(R.string.navigationScheduleBarTitle), R.drawable.icon_schedule, R.drawable.icon_schedule2);
            colors.add(Color.parseColor("#0FB4FF"));
        }
        // Discover is shown when no group is current, or when the group is not virtual, not indoor
        // and not BLE. A current BLE group gets Home, optional Community and Settings only.
        if (CurrentDeviceGroup.getCurrent() == null) {
            //发现
            bottomBar.addItem(DiscoverFragment.class, getString(R.string.navigationDiscoverBarTitle), R.drawable.icon_discover, R.drawable.icon_discover2);
            colors.add(Color.parseColor("#FF2D55"));
        } else if (!CurrentDeviceGroup.getCurrent().isVirtual() && !CurrentDeviceGroup.getCurrent().isIndoor() && !isBle) {
            bottomBar.addItem(DiscoverFragment.class, getString(R.string.navigationDiscoverBarTitle), R.drawable.icon_discover, R.drawable.icon_discover2);
            colors.add(Color.parseColor("#FF2D55"));
        }

        if (SpriteConfig.isShowCommunity()) {
            bottomBar.addItem(CommunityFragment.class, getString(R.string.navigationCommunityBarTitle), R.drawable.icon_community, R.drawable.icon_community2);
            colors.add(Color.parseColor("#42bd56"));
        }

        //设置
        bottomBar.addItem(SettingsFragment.class, getString(R.string.navigationSettingsBarTitle), R.drawable.icon_settings, R.drawable.icon_settings2);
        colors.add(Color.parseColor("#42bd56"));

        // build() runs after all items and colors are added, and the accessibility call after it
        // makes the rebuilt bar get announced.
        bottomBar.build(colors);
        //强制一次无障碍刷新UI
        bottomBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Shows the sensor-test instructions; its only button closes the dialog.
     */
    public void showTestWhispererDialog() {
        PromptDialog promptDialog = new PromptDialog(this, R.style.dialog,
                -1, getString(R.string.testSensorInstructionTitle),
                getString(R.string.testSensorInstructionDescriptions),
                new PromptDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        promptDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i(TAG, "onNewIntent");
        setIntent(intent);

        // −1 is the default when the extra is missing; only code 2 opens the test dialog.
        int code = intent.getIntExtra(getString(R.string.intent_key_back_home), -1);
        if (code == 2) {
            showTestWhispererDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (activity == this) {
            activity = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        doubleExit();
    }

    private void doubleExit() {
        // A second press within 1000 ms exits the app. For example, presses at t and t+800 ms
        // exit, while a press at t+1500 ms shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 1000) {
            ToastUtil.Show(this, getString(R.string.toastUtilMainClickAgainToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            AppManager.getAppManager().AppExit(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        // 检查通知权限（Android 13+）
        int hasNotificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        // Called only on Android 13 and later, where POST_NOTIFICATIONS exists as a runtime
        // permission.
        if (hasNotificationPermission != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        }
    }

    private void requestNotificationPermission() {
        // The request is made on the very first attempt or when the system says to show a
        // rationale. Otherwise, after a permanent refusal, nothing is asked; the first-request
        // flag is cleared so later launches depend only on the rationale check.
        boolean isFirst = PermissionPF.getInstance().isNotificationFirstRequest();
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) || isFirst) {
            showPermissionExplanationOverlay();
            PermissionPF.getInstance().setNotificationFirstRequest(false);
            // 101 is the request code; the result callback below does not check it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
    }

    private void showPermissionExplanationOverlay() {
        // On the Google flavor no overlay is shown, but the caller still makes the permission
        // request.
        if(FlavorUtils.isGoogle()){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View overlayView = inflater.inflate(R.layout.dialog_permission_explanation, null);

        // 设置说明文字（如果需要动态变化）
        TextView contentText = overlayView.findViewById(R.id.tv_content);
        contentText.setText(getString(R.string.notificationPermissionDescription));

        // 使用 AlertDialog 包装覆盖层
        explanationDialog = new AlertDialog.Builder(this)
                .setView(overlayView)
                .setCancelable(false) // 禁止点击外部关闭
                .create();

        // 设置 Dialog 窗口属性（关键部分）
        Window window = explanationDialog.getWindow();
        // The dialog is placed at the top, full width and transparent, with no dimming, so it sits
        // above the system permission prompt without hiding the screen.
        if (window != null) {
            window.setGravity(Gravity.TOP); // 设置 Gravity 为 TOP
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT); // 设置宽度和高度
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 透明背景
            window.setDimAmount(0); // 关键：设置背景不变暗
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = 100; // 调整距离顶部的距离
        }
        // 显示覆盖层
        explanationDialog.show();
    }

    /**
     * The overlay is closed when any permission result arrives, whatever the request code or the
     * grant outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 关闭覆盖层
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }
    }
}
