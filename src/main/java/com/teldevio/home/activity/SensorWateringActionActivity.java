/*
 * Lets the user edit a sensor's watering thresholds and notification options, received as intent
 * extras, and returns the edited sensor and zone when the top back button is pressed. onCreate
 * reads the extras and the standalone flag, then runs bindView, initListener and initData in that
 * order, because the listeners and initial values all act on the bound views. A row tap goes
 * through onClick, which finds the row's current text in its option list and opens
 * showSelectItemDialog. The confirmed pick reaches handleSelect, which parses it and writes it
 * straight into sensorData. Standalone mode shows the notification sections and hides the moisture
 * level block.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SensorWateringActionActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout zone_duration, zone_moisture_add_watering, moisture_skip_watering, zones_smart_type, enabled_relative,
            moisture_notification;
    TextView smart_zone_level_description, moisture_skip_watering_description, zones_smart_type_text,
            moisture_skip_watering_text, moisture_add_watering_text, moisture_add_watering_des,
            moisture_duration_text, moisture_add_watering_title, moisture_notification_text,
            moisture_notification_des;
    Switch zones_smart_enabled, offline_switch, rapid_increase_switch, rapid_decrease_switch;
    Switch recommendation_switch;
    LinearLayout moisture_duration_linear, moisture_level_linear, recommendation_notification_setting, other_notifications_setting;
    private Context context;
    /**
     * Wheel options for the smart type, in the order ASSISTANT then SMART, so a picked index of 0
     * or 1 maps back to that type in handleSelect.
     */
    private List<String> smartTypeList = new ArrayList<>();
    private Zone.SmartType selectType;
    /**
     * Chooses between the notification layout (true) and the watering adjustment layout (false),
     * and decides whether saveNotificationSetting writes the zone's smart type.
     */
    private Boolean isStandAlone = false;
    private Sensor sensorData;
    /**
     * Option lists shown in the wheel dialog; onClick looks up the visible text in them by exact
     * string match, so their formats must stay identical to the labels' text.
     */
    private List<String> skipWateringValue = new ArrayList<>();
    private List<String> addWateringValue = new ArrayList<>();
    private List<String> lowMoistureValue = new ArrayList<>();
    private List<String> wateringDurationValue = new ArrayList<>();
    /**
     * Encodes the watering state as 0 for disabled, 1 for ASSISTANT and -1 for SMART, as set by
     * the enable switch listener and handleSelect and read by initData.
     */
    private int wateringWeight = 1;
    private Zone standaloneZone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_watering_action);
        context = this;
        // The sensor is edited in place by handleSelect and saveNotificationSetting, and this same
        // object is returned in the result.
        sensorData = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
        // standaloneZone must be present in every mode, not only standalone, because the back
        // button returns it; saveNotificationSetting writes its smart field only in standalone mode.
        standaloneZone = (Zone) getIntent().getSerializableExtra(getString(R.string.intent_key_selected_zone));
        isStandAlone = getIntent().getBooleanExtra(getString(R.string.intent_key_is_standAlone), false);
        if (isStandAlone) {
            setTitle(context.getString(R.string.sensorSettingWateringNotificationCell));
        }else {
            setTitle(context.getString(R.string.sensorSettingWateringAdjustmentCell));
        }
        bindView();
        initListener();
        initData();
        ImageButton button = findViewById(R.id.top_back);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the switch states into the sensor and zone before they are put into the
                // result, so toggles made on this screen are included.
                saveNotificationSetting();
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.intent_key_request_data), sensorData);
                intent.putExtra(getString(R.string.intent_key_request_data_id), standaloneZone);
                // Result code 1 is what the caller receives with the edited sensor and the zone.
                setResult(1, intent);
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Looks up every view once; each later method uses these fields and relies on this having run
     * first.
     */
    private void bindView() {
        zones_smart_enabled = findViewById(R.id.zone_smart_enabled);
        zones_smart_type = findViewById(R.id.zone_smart_type);
        enabled_relative = findViewById(R.id.enabled_relative);
        moisture_skip_watering = findViewById(R.id.moisture_skip_watering);
        zone_moisture_add_watering = findViewById(R.id.zone_moisture_add_watering);
        zone_duration = findViewById(R.id.zone_duration);
        smart_zone_level_description = findViewById(R.id.smart_zone_level_description);
        moisture_skip_watering_description = findViewById(R.id.moisture_skip_watering_description);
        zones_smart_type_text = findViewById(R.id.zone_smart_type_text);
        moisture_duration_linear = findViewById(R.id.moisture_duration_linear);
        moisture_skip_watering_text = findViewById(R.id.moisture_skip_watering_text);
        moisture_add_watering_text = findViewById(R.id.moisture_add_watering_text);
        moisture_add_watering_des = findViewById(R.id.moisture_add_watering_des);
        moisture_duration_text = findViewById(R.id.moisture_duration_text);
        moisture_level_linear = findViewById(R.id.moisture_level_linear);
        moisture_add_watering_title = findViewById(R.id.moisture_add_watering_title);
        recommendation_notification_setting = findViewById(R.id.recommendation_notification_setting);
        recommendation_switch = findViewById(R.id.recommendation_switch);
        moisture_notification = findViewById(R.id.moisture_notification);
        moisture_notification_text = findViewById(R.id.moisture_notification_text);
        moisture_notification_des = findViewById(R.id.moisture_notification_des);
        other_notifications_setting = findViewById(R.id.other_notifications_setting);
        offline_switch = findViewById(R.id.offline_switch);
        rapid_increase_switch = findViewById(R.id.rapid_increase_switch);
        rapid_decrease_switch = findViewById(R.id.rapid_decrease_switch);
    }

    private void initData() {
        // wateringWeight is still its initial 1 here, so the basic footer and ASSISTANT branches
        // are the ones taken at start.
        if (wateringWeight == -1) {
            smart_zone_level_description.setText(getString(R.string.sensorSettingWateringAdvancedFooter));
        } else {
            smart_zone_level_description.setText(getString(R.string.sensorSettingWateringBasicFooter));
        }
        smartTypeList.add(getSmartTypeString(Zone.SmartType.ASSISTANT));
        smartTypeList.add(getSmartTypeString(Zone.SmartType.SMART));
        if (wateringWeight == -1) {
            selectType = Zone.SmartType.SMART;
            hideMoistureSettingView();
        } else {
            selectType = Zone.SmartType.ASSISTANT;
            showMoistureSettingView();
        }
        zones_smart_type_text.setText(getSmartTypeString(selectType));
        // If the layout starts this switch unchecked, setChecked(true) fires the listener
        // registered in initListener, which calls showSettingView and sets wateringWeight to -1.
        zones_smart_enabled.setChecked(wateringWeight != 0);
        // The skip list is built from the add threshold and the add list from the skip threshold,
        // so every offered skip value lies above the add value and every add value lies below the
        // skip value.
        updateSkipWateringView((int) (sensorData.sys_mp_value * 100));
        updateAddWateringView((int) (sensorData.sys_mc_value * 100));
        wateringDurationValue.clear();
        // Builds 61 entries for 0 through 60, using the singular unit for 0 and 1 only.
        for (int i = 0; i < 61; i++) {
            if (i == 0 || i == 1) {
                wateringDurationValue.add(i + " " + getString(R.string.minute));
            } else {
                wateringDurationValue.add(i + " " + getString(R.string.minutes));
            }
        }
        lowMoistureValue.clear();
        // Gives 18 entries, from 5% to 90%, for the low moisture alert threshold.
        for (int i = 5; i <= 90; i += 5) {
            lowMoistureValue.add(String.valueOf(i) + "%");
        }
        moisture_add_watering_text.setText(String.valueOf((int) (sensorData.sys_mp_value * 100)) + "%");
        // Uses the same singular/plural split as the duration list for values of 0 and 1, so
        // onClick can find this text in wateringDurationValue and preselect it.
        if (sensorData.sys_mp_duration > 1) {
            moisture_duration_text.setText(sensorData.sys_mp_duration + " " + getString(R.string.minutes));
        } else {
            moisture_duration_text.setText(sensorData.sys_mp_duration + " " + getString(R.string.minute));
        }
        offline_switch.setChecked(sensorData.notify_offline);
        rapid_increase_switch.setChecked(sensorData.notify_rapid_increase);
        rapid_decrease_switch.setChecked(sensorData.notify_rapid_decrease);
        if (zones_smart_enabled.isChecked()) {
            showSettingView();
        } else {
            hideSettingView();
        }
        if (isStandAlone) {
            recommendation_notification_setting.setVisibility(View.VISIBLE);
            other_notifications_setting.setVisibility(View.VISIBLE);
            moisture_level_linear.setVisibility(View.GONE);
            moisture_notification_text.setText(String.valueOf((int) (sensorData.notify_low_threshold * 100)) + "%");
            // The recommendation switch reflects the zone's mode: SMART turns it on and hides the
            // manual low threshold row.
            if (standaloneZone.smart == Zone.SmartType.SMART) {
                recommendation_switch.setChecked(true);
                moisture_notification.setVisibility(View.GONE);
                moisture_notification_des.setText(getString(R.string.sensorSettingNotificationSmartModeFooter));
            } else {
                recommendation_switch.setChecked(false);
                moisture_notification.setVisibility(View.VISIBLE);
                moisture_notification_des.setText(getString(R.string.sensorSettingNotificationBasicModeFooter));
            }
        }else {
            recommendation_notification_setting.setVisibility(View.GONE);
            other_notifications_setting.setVisibility(View.GONE);
            // This label is filled only outside standalone mode, where the moisture level block
            // can be shown.
            moisture_skip_watering_text.setText(String.valueOf((int) (sensorData.sys_mc_value * 100)) + "%");
        }
        // The type selector and its footer are hidden at the end of setup, even after
        // showSettingView made them visible.
        zones_smart_type.setVisibility(View.GONE);
        smart_zone_level_description.setVisibility(View.GONE);
    }

    /**
     * Returns an empty string for TIMER, the basic title for ASSISTANT, and the advanced title for
     * every other type.
     */
    private String getSmartTypeString(Zone.SmartType smartType) {
        if (smartType == Zone.SmartType.TIMER) {
            return "";
        }
        if (smartType == Zone.SmartType.ASSISTANT) {
            return getString(R.string.zoneSmartLevelBasicTitle);
        } else {
            return getString(R.string.zoneSmartLevelAdvancedTitle);
        }
    }

    /**
     * Lists 0% upward in steps of 5 while below the given value; with sys_mc_value 0.8 the value
     * is 80, giving 0% to 75% in 16 entries, and a value of 0 gives an empty list.
     */
    private void updateAddWateringView(int value) {
        addWateringValue.clear();
        for (int i = 0; i < value; i += 5) {
            addWateringValue.add(String.valueOf(i) + "%");
        }
    }

    // Lists values in steps of 5 above the given value, up to 100 and beyond if not a multiple of 5
    private void updateSkipWateringView(int value) {
        skipWateringValue.clear();
        // With sys_mp_value 0.5 the value is 50, so i runs from 50 to 95 and the list holds 55% to
        // 100% in 10 entries.
        for (int i = value; i < 100; i += 5) {
            skipWateringValue.add(String.valueOf(i + 5) + "%");
        }
    }

    private void initListener() {
        zones_smart_type.setOnClickListener(this);
        moisture_skip_watering.setOnClickListener(this);
        zone_moisture_add_watering.setOnClickListener(this);
        zone_duration.setOnClickListener(this);
        moisture_notification.setOnClickListener(this);
        // Turning the switch on sets SMART-level weight and shows the type and level views;
        // turning it off sets weight 0 and hides them.
        zones_smart_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSettingView();
                    wateringWeight = -1;
                } else {
                    hideSettingView();
                    wateringWeight = 0;
                }
            }
        });
        // Only toggles the low threshold row and footer text; the zone itself changes only when
        // saveNotificationSetting runs.
        recommendation_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    moisture_notification.setVisibility(View.GONE);
                    moisture_notification_des.setText(getString(R.string.sensorSettingNotificationSmartModeFooter));
                } else {
                    moisture_notification.setVisibility(View.VISIBLE);
                    moisture_notification_des.setText(getString(R.string.sensorSettingNotificationBasicModeFooter));
                }
            }
        });
    }

    private void hideSettingView() {
        moisture_level_linear.setVisibility(View.GONE);
        smart_zone_level_description.setVisibility(View.GONE);
        zones_smart_type.setVisibility(View.GONE);
    }

    private void showSettingView() {
        moisture_level_linear.setVisibility(View.VISIBLE);
        smart_zone_level_description.setVisibility(View.VISIBLE);
        zones_smart_type.setVisibility(View.VISIBLE);
    }

    private void hideMoistureSettingView() {
        moisture_level_linear.setVisibility(View.GONE);
    }

    private void showMoistureSettingView() {
        moisture_level_linear.setVisibility(View.VISIBLE);
    }

    /**
     * The target is a view id that handleSelect uses to decide which setting the picked item
     * updates; Cancel closes the dialog without calling it.
     */
    private void showSelectItemDialog(int index, final List<String> list, final int target) {
        View view = LayoutInflater.from(context).inflate(R.layout.wheel_view,
                new LinearLayout(context), false);
        final WheelView wheelView = (WheelView) view.findViewById(R.id.wheel_view_wv);
        // Sets how many rows the wheel shows around the selected item.
        wheelView.setOffset(2);
        wheelView.setItems(list);
        wheelView.setSeletion(index);
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = wheelView.getSeletedItem();
                        int index = wheelView.getSeletedIndex();
                        handleSelect(item, index, target);
                    }
                })
                .setNegativeButton(getString(R.string.commonCancelUpper), null)
                .show();
    }

    /**
     * Parses the picked label back into a number and stores it on the sensor or in the local mode
     * state; anything else for the target id is ignored.
     */
    public void handleSelect(String item, int index, int target) {
        switch (target) {
            case R.id.zone_smart_type:
                // Index 0 is ASSISTANT and any other index SMART, following the order of
                // smartTypeList.
                if (index == 0) {
                    selectType = Zone.SmartType.ASSISTANT;
                    showMoistureSettingView();
                    wateringWeight = 1;
                    if (isStandAlone) {
                        smart_zone_level_description.setText(getString(R.string.sensorSettingNotificationBasicModeFooter));
                    }else{
                        smart_zone_level_description.setText(getString(R.string.sensorSettingWateringBasicFooter));
                    }
                } else {
                    selectType = Zone.SmartType.SMART;
                    hideMoistureSettingView();
                    wateringWeight = -1;
                    if (isStandAlone) {
                        smart_zone_level_description.setText(getString(R.string.sensorSettingNotificationAdvancedFooter));
                    }else{
                        smart_zone_level_description.setText(getString(R.string.sensorSettingWateringAdvancedFooter));
                    }
                }
                zones_smart_type_text.setText(getSmartTypeString(selectType));
                break;
            case R.id.moisture_skip_watering:
                moisture_skip_watering_text.setText(item);
                // Takes the text before "%" and divides by 100, so "45%" becomes 0.45.
                String value = moisture_skip_watering_text.getText().toString().split("%")[0];
                sensorData.sys_mc_value = Float.valueOf(value) / 100;
                // Rebuilds the add options so they stay below the new skip threshold.
                updateAddWateringView((int) (sensorData.sys_mc_value * 100));
                break;
            case R.id.zone_moisture_add_watering:
                moisture_add_watering_text.setText(item);
                String value2 = moisture_add_watering_text.getText().toString().split("%")[0];
                sensorData.sys_mp_value = Float.valueOf(value2) / 100;
                // Rebuilds the skip options so they stay above the new add threshold.
                updateSkipWateringView((int) (sensorData.sys_mp_value * 100));
                break;
            case R.id.zone_duration:
                moisture_duration_text.setText(item);
                // Takes the number before the first space, so "12 minutes" becomes 12.
                String value3 = moisture_duration_text.getText().toString().split(" ")[0];
                sensorData.sys_mp_duration = Integer.valueOf(value3);
                break;
            case R.id.moisture_notification:
                moisture_notification_text.setText(item);
                String value4 = moisture_notification_text.getText().toString().split("%")[0];
                // Stores the alert threshold as a fraction, so "30%" becomes 0.3.
                sensorData.notify_low_threshold = Float.valueOf(value4) / 100;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent();
        int selectIndex = 0;
        switch (v.getId()) {
            case R.id.zone_smart_type:
                // Preselects the wheel row matching the current type, using index 1 for SMART and
                // 0 otherwise.
                if (selectType == Zone.SmartType.SMART) {
                    selectIndex = 1;
                }
                showSelectItemDialog(selectIndex, smartTypeList, R.id.zone_smart_type);
                break;
            case R.id.moisture_skip_watering:
                selectIndex = 0;
                String skipIndex = moisture_skip_watering_text.getText().toString();
                // Falls back to the first option when the label text is not in the list.
                for (int i = 0; i < skipWateringValue.size(); i++) {
                    if (skipWateringValue.get(i).equals(skipIndex)) {
                        selectIndex = i;
                        break;
                    }
                }
                showSelectItemDialog(selectIndex, skipWateringValue, R.id.moisture_skip_watering);
                break;
            case R.id.zone_moisture_add_watering:
                selectIndex = 0;
                String watering = moisture_add_watering_text.getText().toString();
                for (int i = 0; i < addWateringValue.size(); i++) {
                    if (addWateringValue.get(i).equals(watering)) {
                        selectIndex = i;
                        break;
                    }
                }
                showSelectItemDialog(selectIndex, addWateringValue, R.id.zone_moisture_add_watering);
                break;
            case R.id.zone_duration:
                selectIndex = 0;
                String duration = moisture_duration_text.getText().toString();
                for (int i = 0; i < wateringDurationValue.size(); i++) {
                    if (wateringDurationValue.get(i).equals(duration)) {
                        selectIndex = i;
                        break;
                    }
                }
                showSelectItemDialog(selectIndex, wateringDurationValue, R.id.zone_duration);
                break;
            case R.id.moisture_notification:
                selectIndex = 0;
                String alert = moisture_notification_text.getText().toString();
                for (int i = 0; i < lowMoistureValue.size(); i++) {
                    if (lowMoistureValue.get(i).equals(alert)) {
                        selectIndex = i;
                        break;
                    }
                }
                showSelectItemDialog(selectIndex, lowMoistureValue, R.id.moisture_notification);
                break;
        }
    }

    /**
     * Switch states are read at call time, so this must run before sensorData or standaloneZone is
     * sent back.
     */
    public void saveNotificationSetting() {
        sensorData.notify_offline = offline_switch.isChecked();
        sensorData.notify_rapid_increase = rapid_increase_switch.isChecked();
        sensorData.notify_rapid_decrease = rapid_decrease_switch.isChecked();
        // In standalone mode only SMART or TIMER is written back, so a zone that arrived in any
        // other mode and was left unchecked returns as TIMER.
        if (isStandAlone) {
            if (recommendation_switch.isChecked()) {
                standaloneZone.smart = Zone.SmartType.SMART;
            } else {
                standaloneZone.smart = Zone.SmartType.TIMER;
            }
        }
    }
}
