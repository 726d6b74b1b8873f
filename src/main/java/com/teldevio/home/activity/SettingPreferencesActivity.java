/*
 * Menu of preference rows, each opening its own settings screen. onCreate binds the six rows, sets
 * which of them are visible for the current device group, and then makes this activity the click
 * listener for all of them. Four rows share PreferenceDetailActivity and differ only in the
 * Setting.SettingPreferenceType extra. Sync interval and active window open their own screens
 * instead.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Setting;

public class SettingPreferencesActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout preference_valid_time, preference_wind_restriction, preference_temperature_restriction, preference_rain_restriction, active_window, sync_interval;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_preferences);
        context = this;
        bindView();
        setTitle(getString(R.string.settingPreferenceCell));
        bindExit();
        initView();
        initListener();
    }

    private void bindView() {
        preference_valid_time = findViewById(R.id.preference_valid_time);
        preference_rain_restriction = findViewById(R.id.preference_rain_restriction);
        preference_temperature_restriction = findViewById(R.id.preference_temperature_restriction);
        preference_wind_restriction = findViewById(R.id.preference_wind_restriction);
        active_window = findViewById(R.id.active_window);
        sync_interval = findViewById(R.id.sync_interval);
    }

    /**
     * Assumes a current device group and its master device exist here. Sync interval shows only
     * for a PIXIE group whose master device is not Zigbee. Active window needs that too, plus
     * supportActiveWindow(). Every other group hides both.
     */
    private void initView() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        Device masterDevice = currentDeviceGroup.getMasterDevice();

        if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE && !masterDevice.isZigbeeDevice(masterDevice.model)) {
            if (currentDeviceGroup.supportActiveWindow()) {
                active_window.setVisibility(View.VISIBLE);
            } else {
                active_window.setVisibility(View.GONE);
            }
            sync_interval.setVisibility(View.VISIBLE);
        } else {
            sync_interval.setVisibility(View.GONE);
            active_window.setVisibility(View.GONE);
        }
    }

    /**
     * Both intents are built before the switch; intentDetial is used only by the four
     * preference-type rows and the plain intent is replaced in the other two cases.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Intent intentDetial = new Intent(context, PreferenceDetailActivity.class);
        switch (v.getId()) {
            case R.id.sync_interval:
                intent = new Intent();
                intent = new Intent(context, SyncIntervalActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.preference_rain_restriction:
                // The type extra tells PreferenceDetailActivity which restriction to show and
                // edit; rain, valid time, temperature and wind all go through this same screen.
                intentDetial.putExtra(getString(R.string.intent_key_setting_preference_type), Setting.SettingPreferenceType.RAIN_CONSTRAINT);
                startActivity(intentDetial);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.preference_valid_time:
                intentDetial.putExtra(getString(R.string.intent_key_setting_preference_type), Setting.SettingPreferenceType.VALID_TIME);
                startActivity(intentDetial);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.preference_temperature_restriction:
                intentDetial.putExtra(getString(R.string.intent_key_setting_preference_type), Setting.SettingPreferenceType.TEMPERATURE_CONSTRAINT);
                startActivity(intentDetial);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.preference_wind_restriction:
                intentDetial.putExtra(getString(R.string.intent_key_setting_preference_type), Setting.SettingPreferenceType.WIND_CONSTRAINT);
                startActivity(intentDetial);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            // This is the last case, so its missing break lets nothing fall through.
            case R.id.active_window:
                intent = new Intent();
                intent = new Intent(context, ActiveWindowActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        }
    }

    /**
     * Hidden rows get listeners too, but a view set to GONE can't receive clicks, so visibility
     * alone controls what is reachable.
     */
    private void initListener() {
        preference_valid_time.setOnClickListener(this);
        preference_rain_restriction.setOnClickListener(this);
        preference_temperature_restriction.setOnClickListener(this);
        preference_wind_restriction.setOnClickListener(this);
        active_window.setOnClickListener(this);
        sync_interval.setOnClickListener(this);
    }

}
