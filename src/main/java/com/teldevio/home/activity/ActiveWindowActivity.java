/*
 * Edits the two active windows of the current device group, each with an enabled switch and a
 * start and end time of day, plus one set of months that both windows share. initData loads up to
 * two windows from the group's settings, uses new ActiveWindow objects for any that are missing,
 * and shows their times as HH:mm. The month row opens MultiSelectActivity, and onActivityResult
 * takes back the boolean array. Saving reads the times back from the labels, checks that each
 * enabled window ends after it starts and that two enabled windows do not overlap, then writes
 * both windows to the group and sends an update. After success, getEffectiveTime shows the next
 * window start before closing.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.ActiveWindow;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveWindowActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout window_one_enabled, window_one_start_time, window_one_end_time, window_two_enabled, window_two_start_time, window_two_end_time, window_months;
    TextView window_one_start_time_text, window_one_end_time_text, window_two_start_time_text, window_two_end_time_text, window_month_text;
    Switch window_one_enabled_switch, window_two_enabled_switch;
    /**
     * One flag per month in the order of monthData; save assigns this same array to both windows.
     */
    boolean[] monthly = new boolean[12];
    /**
     * Request code for the month picker, checked in onActivityResult.
     */
    public final int REST_MONTHS = 1;

    private CurrentDeviceGroup currentDeviceGroup;
    private Context context;

    ActiveWindow activeWindowOne;
    ActiveWindow activeWindowTwo;
    // Localized month names
    String[] monthData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_window);
        this.context = this;
        bindViewAndData();
        monthData =ActiveWindowActivity.this.getResources().getStringArray(R.array.monthType);
        bindCancel();
        // The save text in the top bar uses this activity as its listener and is handled by the
        // top_right_text case in onClick.
        setRightText(getString(R.string.save), this);
        setTitle(getString(R.string.deviceSettingActiveWindowCell));
        initListener();
        initData();

    }

    private void bindViewAndData() {
        window_one_enabled = (RelativeLayout) findViewById(R.id.window_one_enabled);
        window_one_start_time = (RelativeLayout) findViewById(R.id.window_one_start_time);
        window_one_end_time = (RelativeLayout) findViewById(R.id.window_one_end_time);
        window_two_enabled = (RelativeLayout) findViewById(R.id.window_two_enabled);
        window_two_start_time = (RelativeLayout) findViewById(R.id.window_two_start_time);
        window_two_end_time = (RelativeLayout) findViewById(R.id.window_two_end_time);
        window_months = (RelativeLayout) findViewById(R.id.window_months);


        window_one_start_time_text = (TextView) findViewById(R.id.window_one_start_time_text);
        window_one_end_time_text = (TextView) findViewById(R.id.window_one_end_time_text);
        window_two_start_time_text = (TextView) findViewById(R.id.window_two_start_time_text);
        window_two_end_time_text = (TextView) findViewById(R.id.window_two_end_time_text);
        window_month_text = (TextView) findViewById(R.id.window_month_text);

        window_one_enabled_switch = (Switch) findViewById(R.id.window_one_enabled_switch);
        window_two_enabled_switch = (Switch) findViewById(R.id.window_two_enabled_switch);
        // Localized month names
        monthData =ActiveWindowActivity.this.getResources().getStringArray(R.array.monthType);
    }

    /**
     * Fills the controls from the current group's settings, so a group must be current when the
     * screen opens.
     */
    private void initData() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        List<ActiveWindow> activeWindowList = currentDeviceGroup.setting.active_windows;

        activeWindowOne = new ActiveWindow();
        activeWindowTwo = new ActiveWindow();
        // An empty list leaves both windows as defaults, and a single entry leaves window two as a
        // default.
        if (!activeWindowList.isEmpty()) {
            activeWindowOne = activeWindowList.get(0);
            if (activeWindowList.size() > 1) {
                activeWindowTwo = activeWindowList.get(1);
            }
        }

        window_one_enabled_switch.setChecked(activeWindowOne.enabled);
        window_two_enabled_switch.setChecked(activeWindowTwo.enabled);

        // Times use a 24-hour pattern, so 7:05 pm shows as "19:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        window_one_start_time_text.setText(sdf.format(activeWindowOne.local_start_time));
        window_one_end_time_text.setText(sdf.format(activeWindowOne.local_end_time));
        window_two_start_time_text.setText(sdf.format(activeWindowTwo.local_start_time));
        window_two_end_time_text.setText(sdf.format(activeWindowTwo.local_end_time));
        // The month flags shown and edited come only from window one.
        monthly = activeWindowOne.monthly;
        DateStringUtil.months(monthData, monthly, window_month_text, context);
    }

    private void initListener() {
        window_one_enabled.setOnClickListener(this);
        window_one_start_time.setOnClickListener(this);
        window_one_end_time.setOnClickListener(this);
        window_two_enabled.setOnClickListener(this);
        window_two_start_time.setOnClickListener(this);
        window_two_end_time.setOnClickListener(this);
        window_months.setOnClickListener(this);


    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // Taps on the enabled rows do nothing; save reads the state from the Switch widgets.
            case R.id.window_one_enabled:
                break;
            case R.id.window_one_start_time:
                // The picked time is written into the label, and save parses it back from that
                // text, so the labels hold the edited times until save.
                DateStringUtil.setTime(window_one_start_time_text, this);
                break;
            case R.id.window_one_end_time:
                DateStringUtil.setTime(window_one_end_time_text, this);
                break;
            case R.id.window_two_enabled:
                break;
            case R.id.window_two_start_time:
                DateStringUtil.setTime(window_two_start_time_text, this);
                break;
            case R.id.window_two_end_time:
                DateStringUtil.setTime(window_two_end_time_text, this);
                break;
            case R.id.window_months:
                // Sends the current flags, the localized month names and a title; the picker's
                // answer comes back through onActivityResult under REST_MONTHS.
                intent.setClass(this, MultiSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_select_list), monthly);
                intent.putExtra(getString(R.string.intent_key_list_data), monthData);
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.commonMonths));
                startActivityForResult(intent, REST_MONTHS);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.top_right_text:
                save();
                break;
        }
    }

    private void save() {

        // Reads the group again and returns before any dialog is shown if none is current.
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (null == currentDeviceGroup) {
            return;
        }

        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .canceledOnTouchOutside(false)
                .progress(true, 0).show();

        // Changes are written into the window objects loaded in initData, taking switch states and
        // label times at the moment of saving.
        activeWindowOne.enabled = window_one_enabled_switch.isChecked();
        activeWindowOne.monthly = monthly;
        activeWindowOne.local_start_time = DateStringUtil.getTimeFromText(window_one_start_time_text);
        activeWindowOne.local_end_time = DateStringUtil.getTimeFromText(window_one_end_time_text);

        activeWindowTwo.enabled = window_two_enabled_switch.isChecked();
        activeWindowTwo.monthly = monthly;
        activeWindowTwo.local_start_time = DateStringUtil.getTimeFromText(window_two_start_time_text);
        activeWindowTwo.local_end_time = DateStringUtil.getTimeFromText(window_two_end_time_text);

        // An enabled window must not end before it starts
        if (activeWindowOne.enabled && SpriteUtils.isAfterByTime(activeWindowOne.local_start_time,activeWindowOne.local_end_time)) {
            // A rejected window shows a message and closes the dialog without sending anything.
            ToastUtil.Show(context, getString(R.string.ruleEndTimeBeforeStart));
            progressDialog.dismiss();
            return;
        }
        if (activeWindowTwo.enabled && SpriteUtils.isAfterByTime(activeWindowTwo.local_start_time,activeWindowTwo.local_end_time)) {
            ToastUtil.Show(context, getString(R.string.ruleEndTimeBeforeStart));
            progressDialog.dismiss();
            return;
        }

        // Taking isAfterByTime(a, b) as a later than b, as the checks above do, a conflict needs
        // window two to end after window one starts and window one to end after window two starts;
        // for example 08:00–10:00 and 09:00–11:00 conflict, while 08:00–10:00 and 13:00–15:00
        // pass.
        if (activeWindowOne.enabled && activeWindowTwo.enabled) {
            // The two enabled windows must not overlap
            if (!SpriteUtils.isAfterByTime(activeWindowTwo.local_end_time,activeWindowOne.local_start_time)
                    || !SpriteUtils.isAfterByTime(activeWindowOne.local_end_time,activeWindowTwo.local_start_time)) {
            }else {
                ToastUtil.Show(context, getString(R.string.deviceSettingActiveWindowConflict));
                progressDialog.dismiss();
                return;
            }
        }


        // Both windows are always stored, including disabled ones, and the list replaces the
        // group's previous one.
        List<ActiveWindow> activeWindowList = new ArrayList<>();
        activeWindowList.add(activeWindowOne);
        activeWindowList.add(activeWindowTwo);
        currentDeviceGroup.setting.active_windows = activeWindowList;

        // On success the effective time is worked out before the dialog closes; on error the
        // failure is shown and the screen stays open.
        currentDeviceGroup.update(
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void sensors) {
                        getEffectiveTime();
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(ActiveWindowActivity.this.context, error);
                        progressDialog.dismiss();
                    }
                }
        );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without data leaves the month flags unchanged.
        if (data == null) return;

        if (requestCode == REST_MONTHS) {
            // The returned flags replace monthly and refresh the label, but the windows only take
            // them on the next save.
            monthly = (boolean[]) data.getSerializableExtra(getString(R.string.intent_key_request_data));
            DateStringUtil.months(monthData, monthly, window_month_text, context);
        }

    }

    /**
     * Finds the next window start still in the future and tells the user when the setting takes
     * effect, then closes the screen.
     */
    private void getEffectiveTime() {

        // new Date(0) is never after the current time, so a candidate left at this value is never
        // chosen.
        Date oneStartTime = new Date(0);
        Date twoStartTime = new Date(0);
        Date todayDate = new Date();
        Date yesterdayDate = DateStringUtil.getTimeBeforeDay(todayDate, -1);
        // Months are treated as 1-based here because they index monthly with month - 1; for
        // example March, month 3, reads index 2.
        int month = DateStringUtil.getMonthInt(todayDate);
        int yesterdayMonth = DateStringUtil.getMonthInt(DateStringUtil.getTimeBeforeDay(todayDate, -1));
        String effectiveTime = "";

        // When neither window is enabled, effectiveTime stays empty and only the success toast is
        // shown.
        if (activeWindowOne.enabled || activeWindowTwo.enabled) {
            if (activeWindowOne.enabled != activeWindowTwo.enabled) {
                // With exactly one window enabled, only its start time is used for both
                // candidates.
                ActiveWindow enabledWindow = activeWindowOne.enabled ? activeWindowOne : activeWindowTwo;
                // Month flags are always read from window one, which save gave the same array as
                // window two.
                if (activeWindowOne.monthly[month-1]) {
                    oneStartTime = DateStringUtil.getFullFromDateTime(new Date(), enabledWindow.local_start_time);
                }
                if (activeWindowOne.monthly[yesterdayMonth-1]) {
                    twoStartTime = DateStringUtil.getFullFromDateTime(yesterdayDate, enabledWindow.local_start_time);
                }
            } else {
                // With both enabled, today's candidate becomes the earliest start still ahead: now
                // 09:00 with starts 08:00 and 13:00 keeps 08:00 only if it is still ahead, so
                // 13:00 wins; now 07:00 keeps 08:00.
                if (activeWindowOne.monthly[month-1]) {
                    oneStartTime = DateStringUtil.getFullFromDateTime(new Date(), activeWindowOne.local_start_time);
                    Date s = DateStringUtil.getFullFromDateTime(new Date(), activeWindowTwo.local_start_time);
                    if (oneStartTime.after(s) ? s.after(todayDate) : !oneStartTime.after(todayDate)) {
                        oneStartTime = s;
                    }
                }
                // For the second date, the earlier of the two start times is kept.
                if (activeWindowOne.monthly[yesterdayMonth-1]) {
                    twoStartTime = DateStringUtil.getFullFromDateTime(yesterdayDate, activeWindowOne.local_start_time);
                    Date s = DateStringUtil.getFullFromDateTime(yesterdayDate, activeWindowTwo.local_start_time);
                    if (twoStartTime.after(s)) {
                        twoStartTime = s;
                    }
                }
            }


        // Today's candidate wins if it is still ahead; otherwise the second-date candidate is used
        // if it is ahead; it is shown as "yyyy-MM-dd HH:mm:ss".
        if (oneStartTime.after(todayDate)) {
            effectiveTime = DateStringUtil.getDateString("yyyy-MM-dd HH:mm:ss", oneStartTime);
        } else if (twoStartTime.after(todayDate)) {
            effectiveTime = DateStringUtil.getDateString("yyyy-MM-dd HH:mm:ss", twoStartTime);
        }
        }
        // With a time found, an alert shows it and the screen closes when OK is pressed; otherwise
        // a success toast appears and the screen closes at once.
        if (effectiveTime != "") {
            effectiveTime = getString(R.string.deviceSettingActiveWindowEffetiveTime) + " " + effectiveTime;
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(effectiveTime);
            alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            ToastUtil.Show(context, getString(R.string.commonSuccess));
            finish();
        }
    }

}
