/*
 * Hosts the main three-page screen. onCreate builds a bottom bar that swaps HomePageFragment,
 * ScheduleFragment and SettingsFragment inside R.id.main_container. It also registers the activity
 * on the default EventBus, so a MessageEvent posted elsewhere can show or hide a full-screen
 * loading view. Registration in onCreate is paired with unregistration in onDestroy. The back key
 * is redirected to DeviceGroupListActivity instead of closing this screen.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.fragment.HomePageFragment;
import com.teldevio.home.fragment.ScheduleFragment;
import com.teldevio.home.fragment.SettingsFragment;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.view.BottomBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorpHomeActivity extends BaseActivity {

    /**
     * Loading overlay whose visibility only onMoonEvent changes; it starts with whatever
     * visibility the layout gives it.
     */
    View loading_view;
    BottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corp_home);

        loading_view = findViewById(R.id.main_loading);
        bottomBar = findViewById(R.id.main_bottom_bar);
        EventBus.getDefault().register(this);

        // A null click listener still marks the view clickable, so while the overlay is visible it
        // takes all touches and blocks the pages beneath it.
        loading_view.setOnTouchListener(null);
        loading_view.setOnClickListener(null);

        // Colors handed to BottomBar.build, copied from the fixed-size Arrays.asList view into a
        // regular ArrayList.
        List<Integer> colorList = Arrays.asList(
            Color.parseColor("#42bd56"),
            Color.parseColor("#0FB4FF"),
            Color.parseColor("#42bd56")
        );
        ArrayList<Integer> colorArrayList = new ArrayList<>(colorList);

        // 底栏: 设置 Fragment 容器 id、图标宽高、文字选中前后颜色, 以及每一页的文字和选中前后的图标
        bottomBar
                .setContainer(R.id.main_container)
                .setIconHeight(30)
                .setIconWidth(30)
                .setTitleBeforeAndAfterColor("#999999", "#42bd56")
                .addItem(HomePageFragment.class,
                        getString(R.string.navigationHomeBarTitle),    // 这一页显示的文字
                        R.drawable.icon_home,                  // 选中前显示的图标
                        R.drawable.icon_home2)                                                   // 选中后显示的图标

                .addItem(ScheduleFragment.class,
                        getString(R.string.navigationScheduleBarTitle),    // 这一页显示的文字
                        R.drawable.icon_schedule,                  // 选中前显示的图标
                        R.drawable.icon_schedule2)                                                   // 选中后显示的图标

                .addItem(SettingsFragment.class,
                        getString(R.string.navigationSettingsBarTitle),    // 这一页显示的文字
                        R.drawable.icon_settings,                  // 选中前显示的图标
                        R.drawable.icon_settings2)                                                   // 选中后显示的图标

                .build(colorArrayList);
    }

    /**
     * Runs on the main thread whichever thread posted the event, so changing the view here is
     * allowed. The message is compared with two string resources; any other text is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event){
        String msg = event.getMessage();
        Log.i("MainActivity", "receive msg: " + msg);
        if (getString(R.string.key_show_loading).equals(msg)) {
            loading_view.setVisibility(View.VISIBLE);
        } else if (getString(R.string.key_hidden_loading).equals(msg)) {
            loading_view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without this the default bus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * super is not called, so back does not finish this activity by itself. It is removed only
     * when DeviceGroupListActivity already sits below it in the task.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(CorpHomeActivity.this, DeviceGroupListActivity.class);
        /**
         * FLAG_ACTIVITY_CLEAR_TOP：
         * 若目标 Activity 已在当前任务的堆栈中, 它之上的所有 Activity 都会被关闭, 目标 Activity 位于堆栈顶部.
         */
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
