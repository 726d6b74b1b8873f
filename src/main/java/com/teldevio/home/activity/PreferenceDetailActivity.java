/*
 * Shows and edits one of four groups of values on the current device group's setting: preferred
 * hours, rain limit, temperature limit or wind limit. onCreate reads the group and the preference
 * type from the intent. initView binds the views and runs the init method for that type, which
 * fills the row texts and the string lists the wheel pickers offer. Tapping a row finds its
 * current text in its list and opens showSelectItemDialog, and confirming writes the picked string
 * back through handleSelect. Until save, the row TextViews are the pending state: save parses them
 * into numbers, copies them onto the setting and calls updateSetting, which finishes the screen on
 * success.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Setting;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.ComparatorDate;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.view.WheelView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One onClick serves every tappable row and the save text, because initListener and initView
 * register this activity as their listener.
 */
public class PreferenceDetailActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = PreferenceDetailActivity.class.getSimpleName();
    /**
     * Request code for the effective-day picker started from onClick; onActivityResult accepts a
     * returned list only under this code.
     */
    private final int RAIN_EFFECTIVE_DAY = 1;
    private LinearLayout preference_rain_restriction_linear, preference_temperature_restriction_linear,
            preference_wind_restriction_linear, preference_wind_enabled_linear;
    private TextView preference_start_time_text, preference_end_time_text, preference_start_time2_text,
            preference_end_time2_text, preference_morning_text, preference_afternoon_text,
            preference_time_frame_footer, preference_time_frame_afternoon_footer,
            preference_interval_text, preference_interval_title, preference_interval_desc,
            preference_detail_rainfall_title, preference_detail_rainfall_text,
            preference_eff_rain_type, preference_rain_type, preference_rain_type_footer,
            preference_temperature_text, preference_wind_text, preference_wind_title;

    private Switch preference_frame_enabled, preference_soak_time_enabled, preference_wind_enabled;

    private RelativeLayout preference_start_time, preference_end_time, preference_start_time2,
            preference_end_time2, preference_interval, preference_detail_rainfall,
            preference_rainfall_effect_day, preference_temperature_relative, preference_wind_value_relative;

    /**
     * Chosen by the launching intent; it decides which section initView shows and which branch
     * save runs, so a screen edits exactly one group.
     */
    private Setting.SettingPreferenceType settingPreferenceType;
    private Context context;
    /**
     * Shared setting holder. The soak-time switch writes into it as soon as it is toggled, while
     * every other value is copied in only by save.
     */
    private CurrentDeviceGroup currentDeviceGroup;

    /**
     * Starts as US but is replaced in onCreate by the user's unit, which then selects the picker
     * ranges, the rain text format and the wind clamps.
     */
    private User.Unit unit = User.Unit.US;
    /**
     * Progress dialog from updateSetting; both network callbacks hide it.
     */
    private MaterialDialog progress;


    /**
     * Picker lists keep the exact text format the rows display, because onClick locates the
     * current value by string equality and save parses the same text back.
     */
    private List<String> startOneDayRange = new ArrayList<>();
    private List<String> endOneDayRange = new ArrayList<>();
    private List<String> startMorningRange = new ArrayList<>();
    private List<String> endMorningRange = new ArrayList<>();
    private List<String> startAfternoonRange = new ArrayList<>();
    private List<String> endAfternoonRange = new ArrayList<>();
    private List<String> intervalRange = new ArrayList<>();
    private List<String> temperatureRange = new ArrayList<>();
    private List<String> rainRange = new ArrayList<>();
    private List<String> windRange = new ArrayList<>();
    /**
     * Day offsets for the rain restriction, kept ascending, because save reads only the first
     * entry as the start day and the last as the end day.
     */
    private List<Integer> selectedRainEffectDays = new ArrayList<>();

    /**
     * When false, save ignores the picked wind value and writes a fixed value above the top of the
     * unit's range.
     */
    private boolean isEnabledWind = true;
    /**
     * Two-frame mode, seeded from water_in_two_phases and written back only by a VALID_TIME save.
     */
    private boolean isEnabledFrame = false;

    /**
     * Pending rain strategy chosen by the two type buttons; it reaches the setting only on save.
     */
    private Setting.RainType rainType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_detail);
        // With no current group, the method returns after setting the layout, so no views are
        // bound, no listeners are attached and nothing can be saved.
        if (CurrentDeviceGroup.getCurrent() == null){
            return;
        }
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        context = this;
        settingPreferenceType = (Setting.SettingPreferenceType)getIntent().getSerializableExtra(getString(R.string.intent_key_setting_preference_type));
        unit = User.get().unit;
        // Must be set before initView, because initValidTimeData reads it to decide between one
        // and two time frames.
        isEnabledFrame = currentDeviceGroup.setting.water_in_two_phases;
        // Views are initialised before listeners are attached, so the setChecked calls inside the
        // init methods do not fire the switch callbacks during setup.
        initView();
        initListener();
    }

    private void initView(){
        bindCancel();
        // The save label passes this activity as its listener, and onClick routes the
        // top_right_text id to save.
        setRightText(getString(R.string.save), this);
        // valid time
        LinearLayout preference_valid_time_linear = (LinearLayout) findViewById(R.id.preference_valid_time_linear);
        // rain constraint
        preference_rain_restriction_linear = (LinearLayout) findViewById(R.id.preference_rain_restriction_linear);
        // temperature constraint
        preference_temperature_restriction_linear = (LinearLayout) findViewById(R.id.preference_temperature_restriction_linear);
        // wind constraint
        preference_wind_restriction_linear = (LinearLayout) findViewById(R.id.preference_wind_restriction_linear);

        preference_start_time_text = (TextView) findViewById(R.id.preference_start_time_text);
        preference_end_time_text = (TextView) findViewById(R.id.preference_end_time_text);
        preference_start_time2_text = (TextView) findViewById(R.id.preference_start_time2_text);
        preference_end_time2_text = (TextView) findViewById(R.id.preference_end_time2_text);
        preference_morning_text = (TextView) findViewById(R.id.preference_morning_text);
        preference_afternoon_text = (TextView) findViewById(R.id.preference_afternoon_text);
        preference_time_frame_footer = (TextView) findViewById(R.id.preference_time_frame_footer);
        preference_time_frame_afternoon_footer = (TextView) findViewById(R.id.preference_time_frame_afternoon_footer);
        preference_interval_text = (TextView) findViewById(R.id.preference_interval_text);
        preference_interval_title = (TextView) findViewById(R.id.preference_interval_title);
        preference_interval_desc = (TextView) findViewById(R.id.preference_interval_desc);
        preference_start_time = (RelativeLayout) findViewById(R.id.preference_start_time);
        preference_end_time = (RelativeLayout) findViewById(R.id.preference_end_time);
        preference_start_time2 = (RelativeLayout) findViewById(R.id.preference_start_time2);
        preference_end_time2 = (RelativeLayout) findViewById(R.id.preference_end_time2);
        preference_frame_enabled = (Switch) findViewById(R.id.preference_frame_enabled);
        preference_interval = (RelativeLayout) findViewById(R.id.preference_interval);
        preference_soak_time_enabled = (Switch) findViewById(R.id.preference_soak_time_enabled);

        preference_eff_rain_type = (TextView) findViewById(R.id.preference_eff_rain_type);
        preference_rain_type = (TextView) findViewById(R.id.preference_rain_type);
        preference_detail_rainfall_title = (TextView)findViewById(R.id.preference_detail_rainfall_title);
        preference_detail_rainfall_text = (TextView)findViewById(R.id.preference_detail_rainfall_text);
        preference_detail_rainfall = (RelativeLayout)findViewById(R.id.preference_detail_rainfall);
        preference_rainfall_effect_day = (RelativeLayout) findViewById(R.id.preference_rainfall_effect_day);

        preference_temperature_relative = (RelativeLayout) findViewById(R.id.preference_temperature_relative);
        preference_temperature_text = (TextView) findViewById(R.id.preference_temperature_text);

        preference_wind_value_relative = (RelativeLayout) findViewById(R.id.preference_wind_value_relative);
        preference_wind_title = (TextView) findViewById(R.id.preference_wind_title);
        preference_wind_text = (TextView) findViewById(R.id.preference_wind_text);
        preference_wind_enabled = (Switch) findViewById(R.id.preference_wind_enabled);
        preference_wind_enabled_linear = (LinearLayout) findViewById(R.id.preference_wind_enabled_linear);
        preference_rain_type_footer = (TextView) findViewById(R.id.preference_rain_type_footer);

        // Only the chosen type's init method runs, so the range lists for other types stay empty;
        // save reads only the fields of the same type.
        switch (settingPreferenceType){
            case VALID_TIME:
                setTitle(getString(R.string.settingPreferenceScheduling));
                initValidTimeData();
                preference_valid_time_linear.setVisibility(View.VISIBLE);
                break;
            case RAIN_CONSTRAINT:
                setTitle(getString(R.string.commonRain));
                preference_rain_restriction_linear.setVisibility(View.VISIBLE);
                initRainConstraintData();
                break;
            case TEMPERATURE_CONSTRAINT:
                setTitle(getString(R.string.temperatureTitle));
                initTemperatureData();
                preference_temperature_restriction_linear.setVisibility(View.VISIBLE);
                break;
            case WIND_CONSTRAINT:
                setTitle(getString(R.string.settingPreferenceWindCell));
                initWindConstraintData();
                preference_wind_restriction_linear.setVisibility(View.VISIBLE);
                break;
        }

        // With one zone or none, the minimum-gap row and its texts are hidden. A VALID_TIME save
        // still parses and stores the loaded gap value.
        if (currentDeviceGroup.zone_num <= 1){
            preference_interval.setVisibility(View.GONE);
            preference_interval_title.setVisibility(View.GONE);
            preference_interval_desc.setVisibility(View.GONE);
        }
    }

    private void initListener(){
        preference_start_time.setOnClickListener(this);
        preference_end_time.setOnClickListener(this);
        preference_start_time2.setOnClickListener(this);
        preference_end_time2.setOnClickListener(this);
        preference_interval.setOnClickListener(this);
        preference_temperature_relative.setOnClickListener(this);
        preference_detail_rainfall.setOnClickListener(this);
        preference_eff_rain_type.setOnClickListener(this);
        preference_rain_type.setOnClickListener(this);
        preference_rainfall_effect_day.setOnClickListener(this);
        preference_wind_value_relative.setOnClickListener(this);

        // Toggling two-frame mode reruns initValidTimeData. It shows or hides the second frame and
        // clamps the first frame to morning hours, but it also resets every hour and gap text to
        // the stored setting, so unsaved picks are lost.
        preference_frame_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEnabledFrame = isChecked;
                initValidTimeData();
            }
        });

        // Checked means soak time is used, so the stored flag is the inverse. It goes straight
        // into the setting rather than waiting for save.
        preference_soak_time_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentDeviceGroup.setting.no_soak_time = !isChecked;
            }
        });

        // Only the flag and the section's visibility change; the wind text is kept, so switching
        // back on restores the earlier value.
        preference_wind_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEnabledWind = isChecked;
                if (isEnabledWind){
                    preference_wind_enabled_linear.setVisibility(View.VISIBLE);
                }else {
                    preference_wind_enabled_linear.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called from initView and again on every two-frame toggle, so it both sets visibility and
     * rebuilds the picker lists from scratch.
     */
    private void initValidTimeData(){
        // The setChecked calls here match the switch's current state when called from its own
        // listener, so they change nothing and do not fire it again.
        if (isEnabledFrame){
            preference_start_time2.setVisibility(View.VISIBLE);
            preference_end_time2.setVisibility(View.VISIBLE);
            preference_morning_text.setVisibility(View.VISIBLE);
            preference_afternoon_text.setVisibility(View.VISIBLE);
            preference_frame_enabled.setChecked(true);
            preference_time_frame_afternoon_footer.setVisibility(View.VISIBLE);
            preference_time_frame_footer.setText(R.string.settingPreferenceTimeFrameMorningFooter);
        }else {
            preference_start_time2.setVisibility(View.GONE);
            preference_end_time2.setVisibility(View.GONE);
            preference_morning_text.setVisibility(View.GONE);
            preference_afternoon_text.setVisibility(View.GONE);
            preference_frame_enabled.setChecked(false);
            preference_time_frame_afternoon_footer.setVisibility(View.GONE);
            preference_time_frame_footer.setText(R.string.settingPreferenceTimeFrameFooter);
        }

        // Hours appear as "H:00" with no leading zero; for example, prefer_start 6 gives "6:00".
        // This is the same format the range lists use, so onClick can find the entry.
        preference_start_time_text.setText(currentDeviceGroup.setting.prefer_start + ":00");
        preference_end_time_text.setText(currentDeviceGroup.setting.prefer_end + ":00");
        preference_start_time2_text.setText(currentDeviceGroup.setting.prefer_start2 + ":00");
        preference_end_time2_text.setText(currentDeviceGroup.setting.prefer_end2 + ":00");
        preference_soak_time_enabled.setChecked(!currentDeviceGroup.setting.no_soak_time);

        // In two-frame mode the first frame must fit the morning lists (start 0–11, end 1–12). For
        // example, a stored prefer_start of 18 is shown as "11:00". Only the text changes; the
        // setting takes the new value on save.
        if (isEnabledFrame){
            if (currentDeviceGroup.setting.prefer_start > 11){
                preference_start_time_text.setText("11:00");
            }
            if (currentDeviceGroup.setting.prefer_end > 12){
                preference_end_time_text.setText("12:00");
            }
        }

        // Zero and one use the singular unit word. save reads the number from the part before the
        // first space, for example "5 minutes" gives 5.
        if(currentDeviceGroup.setting.min_schedule_gap ==0 || currentDeviceGroup.setting.min_schedule_gap==1){
            preference_interval_text.setText(currentDeviceGroup.setting.min_schedule_gap+" "+getString(R.string.minute));
        }else{
            preference_interval_text.setText(currentDeviceGroup.setting.min_schedule_gap+" "+getString(R.string.minutes));
        }

        // Cleared first because this method reruns on each frame toggle; otherwise every entry
        // would be appended again.
        startOneDayRange.clear();
        endOneDayRange.clear();
        startMorningRange.clear();
        endMorningRange.clear();
        startAfternoonRange.clear();
        endAfternoonRange.clear();
        intervalRange.clear();
        // Start lists run one hour below end lists: the whole day is 0–23 to 1–24, the morning
        // 0–11 to 1–12 and the afternoon 12–23 to 13–24, so any end pick can be one past the last
        // start.
        for (int i = 0; i < 24; i++){
            startOneDayRange.add(i + ":00");
        }
        for (int i = 1; i < 25; i++){
            endOneDayRange.add(i + ":00");
        }
        for (int i = 0; i < 12; i++){
            startMorningRange.add(i + ":00");
        }
        for (int i = 1; i < 13; i++){
            endMorningRange.add(i + ":00");
        }
        for (int i = 12; i < 24; i++){
            startAfternoonRange.add(i + ":00");
        }
        for (int i = 13; i < 25; i++){
            endAfternoonRange.add(i + ":00");
        }
        // Gap choices run from 0 to 60 inclusive, so there are 61 entries.
        for (int i = 0; i < 61; i++){
            if(i==0 || i==1){
                intervalRange.add(i + " " + getString(R.string.minute));
            }
            else{
                intervalRange.add(i+" "+getString(R.string.minutes));
            }
        }
    }

    private void initRainConstraintData(){
        rainRange.clear();
        // US offers 50 steps from 0.1 to 5.0. Each step rounds to one decimal so float drift
        // cannot build up. For example, 0.2f plus 0.1 becomes a float a little off 0.3, and
        // rounding gives 0.3, shown as "0.3".
        if (unit.equals(User.Unit.US)){
            float num = 0;
            for (int i = 0; i < 50; i++){
                BigDecimal endNumTemp = new BigDecimal((float) (num + 0.1));
                num = endNumTemp.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                rainRange.add(String.valueOf(num));
            }
            preference_detail_rainfall_title.setText(getString(R.string.textPreferenceUsaRain));
        }else {
            // Other units offer the whole numbers 1 to 100.
            for (int i = 1; i < 101; i++){
                rainRange.add(String.valueOf(i));
            }
            preference_detail_rainfall_title.setText(getString(R.string.textPreferenceUnitRain));
        }

        // The stored value is shown as a positive number: US values are rounded to one decimal
        // (0.25 shows as "0.3"), and other units are truncated (12.7 shows as "12"). A value not
        // in rainRange makes the picker open at index 0.
        if (unit.equals(User.Unit.US)){
            BigDecimal numEnd = new BigDecimal(currentDeviceGroup.setting.sys_wc_rain_value);
            float num = numEnd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            preference_detail_rainfall_text.setText(String.valueOf(Math.abs(num)));
        }else {
            preference_detail_rainfall_text.setText(String.valueOf((int)Math.abs(currentDeviceGroup.setting.sys_wc_rain_value)));
        }

        // Both type buttons are reset to the unselected style first, and then only the stored
        // strategy's button is highlighted.
        initRainTypeView();

        rainType = currentDeviceGroup.setting.sys_wc_rain_type;
        if (currentDeviceGroup.setting.sys_wc_rain_type == Setting.RainType.EFF_RAIN){
            preference_eff_rain_type.setBackgroundResource(R.drawable.programs_tab_oddday2);
            preference_eff_rain_type.setTextColor(Color.WHITE);
            preference_rain_type_footer.setText(getString(R.string.settingRainRestrictionStrategyExpectation));
        }else {
            preference_rain_type.setBackgroundResource(R.drawable.programs_tab_week2);
            preference_rain_type.setTextColor(Color.WHITE);
            preference_rain_type_footer.setText(getString(R.string.settingRainRestrictionStrategyForecast));
        }

        // Rebuilds the day-offset list from the stored range, so the effective-day picker opens
        // with the current selection.
        initSelectedRainEffectiveDays();
    }

    private void initWindConstraintData(){
        windRange.clear();
        // Range depends on the unit: US 10–50, CA 18–72, and any other unit 5–20, in the unit that
        // UnitManager.getSpeed names in the title.
        if (unit.equals(User.Unit.US)){
            for (int i = 10; i <= 50; i++){
                windRange.add("" + i);
            }
        }else if (unit.equals(User.Unit.CA)){
            for (int i = 18; i <= 72; i++){
                windRange.add("" + i);
            }
        }else {
            for (int i = 5; i <= 20; i++){
                windRange.add(""+i);
            }
        }

        // A value above the unit's top marks wind as disabled. The 20 test serves other units; US
        // and CA override it with 50 and 72. For example, US 223.694 rounds to 224, which is above
        // 50, so wind is disabled.
        int value = Math.round(Math.abs(currentDeviceGroup.setting.sys_wc_wind_value));
        isEnabledWind = value > 20 ? false : true;
        // The shown text is clamped to the unit's range ends, so it always matches a picker entry.
        // For example, US 5 shows "10" and US 80 shows "50".
        if (unit.equals(User.Unit.US)){
            isEnabledWind = value > 50 ? false : true;
            if (value < 10){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(10))));
            }else if (value > 50){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(50))));
            }else {
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(currentDeviceGroup.setting.sys_wc_wind_value))));
            }
        }else if(unit.equals(User.Unit.CA)){
            isEnabledWind = value > 72 ? false : true;
            if (value < 18){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(18))));
            }else if (value > 72){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(72))));
            }else {
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(currentDeviceGroup.setting.sys_wc_wind_value))));
            }
        }else {
            if (value < 5){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(5))));
            }else if (value > 20){
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(20))));
            }else {
                preference_wind_text.setText(String.valueOf(Math.round(Math.abs(currentDeviceGroup.setting.sys_wc_wind_value))));
            }
        }
        // Syncs the switch and the section to the flag. The wind listener is not attached yet, so
        // setChecked here does not call it.
        if(isEnabledWind) {
            preference_wind_enabled.setChecked(true);
            preference_wind_enabled_linear.setVisibility(View.VISIBLE);
        }else{
            preference_wind_enabled.setChecked(false);
            preference_wind_enabled_linear.setVisibility(View.GONE);
        }
        preference_wind_title.setText(getString(R.string.restrictionThreshold)+"("+ UnitManager.getSpeed(unit)+")");
    }

    /**
     * The stored value is truncated and given the unit suffix, for example 34.6 becomes "34" plus
     * the suffix. The list entries carry the same suffix, so the lookup by string works, and save
     * strips the suffix again.
     */
    private void initTemperatureData(){
        preference_temperature_text.setText((int)currentDeviceGroup.setting.sys_wc_t_value + UnitManager.getTemperature(unit));
        temperatureRange.clear();
        // Range depends on the unit: US 22–50 and other units −5–10, both inclusive.
        if (unit.equals(User.Unit.US)){
            for (int i = 22; i < 51; i++){
                temperatureRange.add(i + UnitManager.getTemperature(unit));
            }
        }else {
            for (int i = -5; i < 11; i++){
                temperatureRange.add(i + UnitManager.getTemperature(unit));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Stays 0 when the current text is missing from the list, so the picker then opens at the
        // first entry.
        int index = 0;
        switch (v.getId()){
            case R.id.top_right_text:
                save();
                break;
            case R.id.preference_start_time:
                String startStr = preference_start_time_text.getText().toString();
                // Looked up in the whole-day list even in two-frame mode. The morning lists are
                // the first twelve entries of the whole-day lists with the same strings, so an
                // index found below 12 points to the same hour in either list.
                for(int i = 0; i < startOneDayRange.size(); i++){
                    if (startOneDayRange.get(i).equals(startStr)){
                        index = i;
                        break;
                    }
                }
                if (isEnabledFrame){
                    showSelectItemDialog(index, startMorningRange, R.id.preference_start_time);
                }else {
                    showSelectItemDialog(index, startOneDayRange, R.id.preference_start_time);
                }

                break;
            case R.id.preference_end_time:
                String endStr = preference_end_time_text.getText().toString();
                for (int i = 0; i < endOneDayRange.size(); i++){
                    if (endOneDayRange.get(i).equals(endStr)){
                        index = i;
                        break;
                    }
                }
                if (isEnabledFrame){
                    showSelectItemDialog(index, endMorningRange, R.id.preference_end_time);
                }else {
                    showSelectItemDialog(index, endOneDayRange, R.id.preference_end_time);
                }
                break;
            // Afternoon rows are looked up in their own lists, because their hours start at 12 and
            // 13 and do not line up with whole-day indices.
            case R.id.preference_start_time2:
                String startTime2 = preference_start_time2_text.getText().toString();
                for (int i = 0; i < startAfternoonRange.size(); i++){
                    if (startAfternoonRange.get(i).equals(startTime2)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, startAfternoonRange, R.id.preference_start_time2);
                break;
            case R.id.preference_end_time2:
                String endTime2 = preference_end_time2_text.getText().toString();
                for (int i = 0; i < endAfternoonRange.size(); i++){
                    if (endAfternoonRange.get(i).equals(endTime2)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, endAfternoonRange, R.id.preference_end_time2);
                break;
            case R.id.preference_interval:
                String str = preference_interval_text.getText().toString();
                for(int i = 0; i < intervalRange.size(); i++){
                    if (intervalRange.get(i).equals(str)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, intervalRange, R.id.preference_interval);
                break;
            case R.id.preference_detail_rainfall:
                String rainStr = preference_detail_rainfall_text.getText().toString();
                for (int i = 0; i < rainRange.size(); i++){
                    if (rainRange.get(i).equals(rainStr)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, rainRange, R.id.preference_detail_rainfall);
                break;
            // Only the styling and the pending rainType change here; the setting takes the
            // strategy on save.
            case R.id.preference_eff_rain_type:
                initRainTypeView();
                preference_eff_rain_type.setBackgroundResource(R.drawable.programs_tab_oddday2);
                preference_eff_rain_type.setTextColor(Color.WHITE);
                rainType = Setting.RainType.EFF_RAIN;
                preference_rain_type_footer.setText(getString(R.string.settingRainRestrictionStrategyExpectation));
                break;
            case R.id.preference_rain_type:
                initRainTypeView();
                preference_rain_type.setBackgroundResource(R.drawable.programs_tab_week2);
                preference_rain_type.setTextColor(Color.WHITE);
                rainType = Setting.RainType.RAIN;
                preference_rain_type_footer.setText(getString(R.string.settingRainRestrictionStrategyForecast));
                break;
            // Passes the current day offsets under intent_key_selected_zone; the picked list comes
            // back through onActivityResult.
            case R.id.preference_rainfall_effect_day:
                intent.setClass(this, PreferenceEffectDayActivity.class);
                intent.putExtra(getString(R.string.intent_key_selected_zone), (Serializable) selectedRainEffectDays);
                startActivityForResult(intent, RAIN_EFFECTIVE_DAY);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.preference_temperature_relative:
                String temperatureStr = preference_temperature_text.getText().toString();
                for (int i =0; i < temperatureRange.size(); i++){
                    if (temperatureRange.get(i).equals(temperatureStr)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, temperatureRange, R.id.preference_temperature_relative);
                break;
            case R.id.preference_wind_value_relative:
                String winString = preference_wind_text.getText().toString();
                for (int i = 0; i <windRange.size(); i++){
                    if (windRange.get(i).equals(winString)){
                        index = i;
                        break;
                    }
                }
                showSelectItemDialog(index, windRange, R.id.preference_wind_value_relative);
                break;
        }
    }

    /**
     * Fills every offset from sys_wc_rain_days to sys_wc_rain_days_future inclusive. For example,
     * −2 and 1 give [−2, −1, 0, 1], already ascending as save expects.
     */
    private void initSelectedRainEffectiveDays(){
        selectedRainEffectDays.clear();
        for (int i = currentDeviceGroup.setting.sys_wc_rain_days; i <= currentDeviceGroup.setting.sys_wc_rain_days_future; i++){
            selectedRainEffectDays.add(i);
        }
    }

    private void save(){
        int start_time,end_time,start_time2,end_time2,min_schedule_gap;
        // Each branch parses only its own rows, writes the setting fields and sends them; any
        // early return leaves the setting untouched.
        switch (settingPreferenceType){
            case VALID_TIME:
                // Takes the hour before the colon, so "24:00" gives 24. Gap text is split on its
                // first space instead.
                start_time = Integer.parseInt(preference_start_time_text.getText().toString().trim().split(":")[0]);
                end_time = Integer.parseInt(preference_end_time_text.getText().toString().trim().split(":")[0]);
                start_time2 = Integer.parseInt(preference_start_time2_text.getText().toString().trim().split(":")[0]);
                end_time2 = Integer.parseInt(preference_end_time2_text.getText().toString().trim().split(":")[0]);
                min_schedule_gap = Integer.parseInt(preference_interval_text.getText().toString().trim().split(" ")[0]);

                // each end time must come after its start time
                if(start_time >= end_time || start_time2 >= end_time2) {
                    // The second frame is checked even in one-frame mode, because its hidden texts
                    // still hold the loaded afternoon hours.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ruleEndTimeBeforeStart)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // refuse to save while any program, with the gaps between its zones, runs past the end of its start day
                int program_len = Program.get().size();

                boolean program_crossday_flag = false;
                String crossday_prog_name = "\n";
                if(program_len > 0) {
                    for (Program tempProgram : Program.get()) {
                        int total_program_len = 0;
                        // Program length is the sum of its durations plus one gap between each
                        // pair. For example, durations 30, 20 and 10 with a gap of 5 give 60 + 2×5
                        // = 70 minutes, so a start at 23:00 ends at 00:10 the next day and the
                        // program is flagged.
                        for(int i = 0; i < tempProgram.durations.length; i++) {
                            total_program_len += tempProgram.durations[i];
                        }
                        if(tempProgram.durations.length > 1) {
                            total_program_len += (tempProgram.durations.length - 1) * min_schedule_gap;
                        }
                        // Uses the gap picked on screen, not the stored one, so raising the gap
                        // alone can make programs cross into the next day.
                        Date temp_date = ComparatorDate.minutePlus(tempProgram.start_time, total_program_len);
                        if(!SpriteUtils.sameDate(tempProgram.start_time, temp_date)) {
                            crossday_prog_name += tempProgram.name+"\n";
                            if(program_crossday_flag == false)
                                program_crossday_flag = true;
                        }
                    }
                }
                // Every offending program's name is shown in one toast, and save stops before any
                // setting field is changed.
                if(program_crossday_flag == true) {
                    String msg = context.getString(R.string.programAcrossDay)+":"+crossday_prog_name;
                    ToastUtil.Show(context, msg);
                    return;
                }

                // Reached only when both checks pass. Two-frame mode is stored here too, so a
                // toggle without a successful save is not kept.
                currentDeviceGroup.setting.prefer_start = start_time;
                currentDeviceGroup.setting.prefer_end = end_time;
                currentDeviceGroup.setting.prefer_start2 = start_time2;
                currentDeviceGroup.setting.prefer_end2 = end_time2;
                currentDeviceGroup.setting.min_schedule_gap = min_schedule_gap;
                currentDeviceGroup.setting.water_in_two_phases = isEnabledFrame;
                updateSetting();
                break;
            case RAIN_CONSTRAINT:
                String rain = preference_detail_rainfall_text.getText().toString();
                // An empty rain text stops the save silently.
                if (TextUtils.isEmpty(rain)){
                    return;
                }
                float rainFloat = Float.parseFloat(rain);
                currentDeviceGroup.setting.sys_wc_rain_value = rainFloat;
                currentDeviceGroup.setting.sys_wc_rain_type = rainType;
                // The start offset is stored only if it is today or earlier, and the end only if
                // it is today or later. For example, [1, 2] keeps the old sys_wc_rain_days and
                // sets the future end to 2.
                int selectStartDay = selectedRainEffectDays.get(0);
                int selectEndDay = selectedRainEffectDays.get(selectedRainEffectDays.size() - 1);
                if (selectStartDay <=0){
                    currentDeviceGroup.setting.sys_wc_rain_days = selectStartDay;
                }
                if (selectEndDay >= 0){
                    currentDeviceGroup.setting.sys_wc_rain_days_future = selectEndDay;
                }
                updateSetting();
                break;
            case TEMPERATURE_CONSTRAINT:
                String temperature = preference_temperature_text.getText().toString();
                // Removes the unit suffix so only the number is parsed; for example, "34" plus the
                // suffix gives 34.
                String num = temperature.split(UnitManager.getTemperature(unit))[0];
                float numFloat = Float.parseFloat(num);
                currentDeviceGroup.setting.sys_wc_t_value = numFloat;
                updateSetting();
                break;
            case WIND_CONSTRAINT:
                String windStr = preference_wind_text.getText().toString();
                float windFloat = Float.parseFloat(windStr);
                // A disabled limit is stored as a fixed per-unit value above each range top (50,
                // 72, 20). initWindConstraintData then reads it back as disabled.
                windFloat = !isEnabledWind ? (unit == User.Unit.US ? 223.694f : unit == User.Unit.CA ? 360.0f : 100.0f) : windFloat;
                currentDeviceGroup.setting.sys_wc_wind_value = windFloat;
                updateSetting();
                break;
        }
    }

    /**
     * Values are already on the setting when this runs. On failure the screen stays open with the
     * error shown, so the user can save again.
     */
    private void updateSetting(){
        // The progress dialog cannot be dismissed by touching outside it, which keeps the screen
        // from being used while the update is in flight.
        progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .show();

        currentDeviceGroup.update(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                ToastUtil.Show(context, getString(R.string.commonSuccess));
                SpriteUtils.hideDialog(progress);
                // The screen closes only after the update succeeds.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progress);
                ToastUtil.showException(context, error);
            }
        });
    }

    /**
     * Puts both type buttons in their unselected look (first drawables, green text); callers then
     * restyle the chosen one.
     */
    private void initRainTypeView(){
        preference_rain_type.setBackgroundResource(R.drawable.programs_tab_week1);
        preference_eff_rain_type.setBackgroundResource(R.drawable.programs_tab_oddday1);
        preference_eff_rain_type.setTextColor(0xff42BD56);
        preference_rain_type.setTextColor(0xff42BD56);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data means the picker returned nothing, so the current day list is kept.
        if (data == null){
            return;
        }

        if (requestCode == RAIN_EFFECTIVE_DAY){
            selectedRainEffectDays.clear();
            // The returned list replaces the current one. An empty result becomes [0], so save
            // always has a first and last entry, and sorting makes them the lowest and highest
            // offsets.
            selectedRainEffectDays = (List<Integer>) data.getSerializableExtra(getString(R.string.intent_key_request_data));
            if (selectedRainEffectDays.size() == 0){
                selectedRainEffectDays.add(0);
            }
            Collections.sort(selectedRainEffectDays);
        }
    }

    /**
     * Builds a wheel picker over the given list, opened at selectedIndex. The target row's view id
     * is passed on to handleSelect, so one dialog serves every row, and Cancel discards the
     * choice.
     */
    private void showSelectItemDialog(int selectedIndex , List<String> list, final int target){
        View view = LayoutInflater.from(context).inflate(R.layout.wheel_view, new LinearLayout(context), false);
        final WheelView wheelView = (WheelView) view.findViewById(R.id.wheel_view_wv);
        wheelView.setOffset(2);
        wheelView.setItems(list);
        wheelView.setSeletion(selectedIndex);
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String str = wheelView.getSeletedItem();
                        handleSelect(str, target);
                    }
        }).setNegativeButton(getString(R.string.commonCancelUpper), null)
                .show();
    }

    /**
     * Only the row text changes; nothing reaches the setting until save parses these texts.
     * Because the strings come from the range lists, they are already in the format save expects.
     */
    private void handleSelect(String str, int res){
        switch (res){
            case R.id.preference_start_time:
                preference_start_time_text.setText(str);
                break;
            case R.id.preference_end_time:
                preference_end_time_text.setText(str);
                break;
            case R.id.preference_start_time2:
                preference_start_time2_text.setText(str);
                break;
            case R.id.preference_end_time2:
                preference_end_time2_text.setText(str);
                break;
            case R.id.preference_interval:
                preference_interval_text.setText(str);
                break;
            case R.id.preference_detail_rainfall:
                preference_detail_rainfall_text.setText(str);
                break;
            case R.id.preference_wind_value_relative:
                preference_wind_text.setText(str);
                break;
            case R.id.preference_temperature_relative:
                preference_temperature_text.setText(str);
                break;
        }
    }
}
