/*
 * Edits one on/off setting for a sensor. The switch starts from a boolean intent extra, and the
 * top back button returns its last value to the caller under result code 1.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;

public class SensorContinuousMonitoringActivity extends BaseActivity {
    private Context context;
    Switch continuous_monitoring_switch;
    /**
     * Mirrors the switch and is the value handed back on exit.
     */
    private Boolean cmEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_continuous_monitoring);
        context = this;
        continuous_monitoring_switch = (Switch) findViewById(R.id.continuous_monitoring_switch);
        // Defaults to off when the caller passes no value.
        cmEnabled = getIntent().getBooleanExtra(getString(R.string.intent_key_sensor_cm_en), false);
        setTitle(getString(R.string.sensorSettingContinuousMonitoringCell));
        initView();
        initListener();

        ImageButton btnBack = (ImageButton) findViewById(R.id.top_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.intent_key_request_data), cmEnabled);
                // The caller reads result code 1 and the boolean stored under the request-data
                // key.
                setResult(1, intent);
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        });
    }

    private void initView() {
        // Runs before initListener attaches the listener, so setting the initial state fires no
        // change callback.
        continuous_monitoring_switch.setChecked(cmEnabled);
    }


    private void initListener() {
        continuous_monitoring_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cmEnabled = isChecked;

            }

        });
    }


}
