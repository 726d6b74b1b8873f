/*
 * Shows and edits how often the current device group syncs, stored in `setting.sync_interval` in
 * seconds and shown in whole hours. `initData` writes the current value into `sync_interval_text`.
 * Tapping the row opens a wheel picker over a resource list, the debug list in develop mode,
 * handed the same text view. Save reads that text back, turns its leading number into seconds and
 * sends the group through `update`. The screen finishes only when that succeeds.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.utils.StringUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;

import java.util.Arrays;
import java.util.List;

public class SyncIntervalActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout sync_interval;
    /**
     * `sync_interval_text` carries the selected value between the picker and `save`, which parses
     * it; no other field holds the choice.
     */
    TextView sync_interval_text, sync_interval_introduce;
    private Context context;

    private CurrentDeviceGroup currentDeviceGroup;
    /**
     * The interval in seconds. It is loaded in `initData` and replaced in `save` only when the
     * shown text starts with a number.
     */
    private Integer deviceSyncInterval;
    String[] syncIntervalArray;
    String[] syncIntervalDebugArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_interval);

        context = this;
        bindCancel();
        // Registers this activity for the top-right Save text, whose clicks arrive in `onClick`
        // under `R.id.top_right_text`.
        setRightText(getString(R.string.save), this);
        setTitle(getString(R.string.deviceSettingSyncFrequencyCell));
        initView();
        initListener();
        // `initView` must run before `initData` and `initListener`, because those use the views it
        // looks up.
        initData();
    }

    private void initView() {
        sync_interval = (RelativeLayout) findViewById(R.id.sync_interval);
        sync_interval_text = (TextView) findViewById(R.id.sync_interval_text);
        sync_interval_introduce = (TextView) findViewById(R.id.sync_interval_introduce);
        syncIntervalArray = getResources().getStringArray(R.array.syncIntervalArray);
        syncIntervalDebugArray = getResources().getStringArray(R.array.syncIntervalDebugArray);
    }

    private void initData() {
        String text = "";
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        deviceSyncInterval = currentDeviceGroup.setting.sync_interval;
        // Integer division gives whole hours, and only values above 1 take the plural. For
        // example, 7200 gives "2 hours", 5400 gives "1 hour" and 1800 gives "0 hour".
        int hour = deviceSyncInterval / 3600;
        text = hour > 1 ? hour + " " + getString(R.string.hours) : hour + " " + getString(R.string.hour);
        sync_interval_text.setText(text);
        sync_interval_introduce.setText(getString(R.string.deviceSettingSyncFrequencyFooter));
    }

    private void initListener() {
        sync_interval.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.top_right_text:
                save();
                break;
            case R.id.sync_interval:
                // Develop mode offers the debug list; the `break` inside the `if` stops it from
                // also opening the normal list.
                if (SpriteConfig.develop_mode) {
                    List<String> list = Arrays.asList(syncIntervalDebugArray);
                    // The text view is passed so the picker has it alongside the list; `save`
                    // later parses whatever that text view holds.
                    ViewUtil.selectByWheelView(list, sync_interval_text, context);
                    break;
                }
                List<String> list = Arrays.asList(syncIntervalArray);
                ViewUtil.selectByWheelView(list, sync_interval_text, context);
                break;
        }
    }

    private void save() {

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }

        // The dialog can't be dismissed by touching outside it, and it is closed in both the
        // success and error callbacks.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .show();

        String time = sync_interval_text.getText().toString();

        // The first space-separated token is read as hours. For example, "6 hours" gives 6, so
        // `deviceSyncInterval` is 6 × 3600 = 21600. If the token isn't numeric, the value from
        // `initData` is kept.
        String[] timeSplit = time.split(" ");
        if (timeSplit.length > 0) {
            if (StringUtils.isNumeric(timeSplit[0])) {
                int hour = Integer.parseInt(timeSplit[0]);
                deviceSyncInterval = hour * 3600;
            }
        }

        // The new value is written into the current group's setting before `update` is called.
        currentDeviceGroup.setting.sync_interval = deviceSyncInterval;

        currentDeviceGroup.update(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                progressDialog.dismiss();
                ToastUtil.Show(context, getString(R.string.commonSuccess));
                // The screen closes only on success; on error it stays open with the chosen value
                // still shown, so Save can be pressed again.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showException(context, error);
                progressDialog.dismiss();
            }
        });
    }
}
