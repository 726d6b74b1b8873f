/*
 * Shows the next-charge and service-end dates for the current group's master device, turns a date
 * red once it has passed, and opens a web page for managing the subscription. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy. Between those calls, a
 * load-all-views message re-runs initData to refresh the screen. initView must run before
 * initData, which writes into the views it finds.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceSub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.DateStringUtil;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionActivity extends BaseActivity {
    TextView next_charge_text, service_end_text, next_charge_title, service_end_title;
    LinearLayout linear_manage_subscription;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        EventBus.getDefault().register(this);
        context = this;
        setTitle(getString(R.string.settingSubscriptionCell));
        initView();
        bindExit();
        initData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because initData updates views; the message is matched against a
     * string resource, and any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        if (event.getMessage().equals(getString(R.string.intent_need_load_all_view))) {
            initData();
        }
    }

    private void initView() {
        next_charge_text = findViewById(R.id.next_charge_text);
        service_end_text = findViewById(R.id.service_end_text);
        linear_manage_subscription = findViewById(R.id.linear_manage_subscription);
        next_charge_title = findViewById(R.id.next_charge_title);
        service_end_title = findViewById(R.id.service_end_title);
    }

    private void initData() {
        DeviceSub deviceSub = CurrentDeviceGroup.getCurrent().getMasterDevice().device_sub;
        // The shown dates come from local_date, while the overdue checks below compare the current
        // time against the separate utc field.
        next_charge_text.setText(DateStringUtil.getDateString("MMM dd, yyyy", deviceSub.next_charge.local_date));
        service_end_text.setText(DateStringUtil.getDateString("MMM dd, yyyy", deviceSub.service_end.local_date));
        Date currentDate = new Date();
        // Example: if the utc next-charge time is earlier than now, both the next-charge title and
        // its date are coloured red.
        if (currentDate.after(DateStringUtil.getUtcTime(deviceSub.next_charge.utc))) {
            next_charge_title.setTextColor(ContextCompat.getColor(context, R.color.cube_holo_red_light));
            next_charge_text.setTextColor(ContextCompat.getColor(context, R.color.cube_holo_red_light));
        }
        if (currentDate.after(DateStringUtil.getUtcTime(deviceSub.service_end.utc))) {
            service_end_title.setTextColor(ContextCompat.getColor(context, R.color.cube_holo_red_light));
            service_end_text.setTextColor(ContextCompat.getColor(context, R.color.cube_holo_red_light));
        }
        // Each refresh replaces the listener, so only one click handler is attached at a time.
        linear_manage_subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoConsumerCenter();
            }
        });
    }

    /**
     * The URL is a format string resource filled with SpriteConfig.domain and then the user id, in
     * that order, and opened with ACTION_VIEW so the system chooses an app to handle it.
     */
    private void gotoConsumerCenter() {
        String manage_subscription_url = getString(R.string.manage_subscription_url);
        String userId = String.valueOf(User.getId());
        Uri uri = Uri.parse(String.format(manage_subscription_url, SpriteConfig.domain, userId));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
