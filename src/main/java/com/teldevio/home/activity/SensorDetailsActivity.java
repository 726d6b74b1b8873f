/*
 * Shows and edits the settings of one sensor: its name, light color and mode, report and collect
 * intervals, zones and master zone, self-learning, continuous monitoring and watering. It also
 * offers deletion, a Wi-Fi change and a firmware update. onCreate finds the sensor by id or
 * serial, then binds views, sets which rows are visible (initView, then permissionSetting) and
 * fills in values (initData). Pending edits live in fields and text views until save copies them
 * onto the sensor and sends the update. Child screens hand their choices back through
 * onActivityResult, and a firmware update runs checkUpdate, then downloadFile, then
 * DownloadManager, then the receiver, which opens the update screen.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mattyork.colours.Colour;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.DBTypes;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorVersion;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.StringUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick serves every row and dispatches on the view id. ColorCallback receives the result of
 * the light color picker.
 */
public class SensorDetailsActivity extends BaseActivity implements View.OnClickListener, ColorChooserDialog.ColorCallback {
    private static final String TAG = "SensorsDetailsActivity";
    /**
     * Read from the intent in onCreate. When true, the name and other sections are hidden, and
     * goBack moves on into the app instead of just finishing.
     */
    private boolean isFromAddSensor;

    RelativeLayout sensor_name, sensor_master_zone, sensor_zones, battery_relative, last_report_relative;
    LinearLayout sensor_light, sensor_details_other, sensor_operation;
    RelativeLayout sensor_report, sensor_collect, sensor_watering, sensor_check_update_firmware;
    RelativeLayout sensor_plant, sensor_calibrate, sensor_check_update, sensor_continuous_monitoring;
    RelativeLayout sensor_self_learning;
    TextView sensor_light_off, sensor_delete;
    TextView sensor_light_auto, sensor_zones_des;
    TextView watering_textView, sensor_change_wifi;

    TextView sensor_name_text, sensor_zone_text, sensor_battery_level, sensor_soft_version;
    TextView sensor_report_text, sensor_collect_text, sensor_last_report_text, sensor_serial_text, sensor_plant_text;
    TextView sensor_master_zone_text, sensor_version;
    private Zone standaloneZone;

    /**
     * Packed RGB int shown in the swatch. save splits it into the sensor's three-element color
     * array.
     */
    private int currentColor;
    /**
     * Left at 0 when the intent has no id extra, which makes onCreate look the sensor up by serial
     * instead.
     */
    private long sensor_id;
    /**
     * Master zone id taken from the sensor in initData. While it is -1, the plant row returns
     * without opening anything.
     */
    private long mZoneId = -1;
    private String sensor_serial;
    private Sensor sensor;
    private Zone mZone;

    /**
     * Returned by DownloadManager.enqueue on a background thread. The receiver compares each
     * completion broadcast's id to it and stays 0 until a download is queued.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    private MaterialDialog downLoadProgress;

    /**
     * Last path segment of the update URL. It is used both as the saved file's name and to detect
     * a file already downloaded.
     */
    private String updateFileName = "";
    private String updateVersion = "";

    /**
     * Request codes for startActivityForResult, one per case in onActivityResult.
     */
    private static final int SENSORS_NAME = 1;
    private static final int SENSORS_ZONE = 2;
    private static final int SENSORS_PLANT = 3;
    private static final int SENSORS_WATERING = 4;
    private static final int SENSORS_MASTER = 5;
    private static final int SELF_LEARNING = 6;
    private static final int CONTINUOUS_MONITORING = 7;
    /**
     * Working copy of the sensor's zones. initData fills it with enabled zones only, the zone
     * picker replaces it, and save writes it into sensor.zones.
     */
    private List<Long> selectedZoneId = new ArrayList<>();
    private List<Zone> zoneList = new ArrayList<>();
    /**
     * Pending master zone. save refuses to send anything unless this is above 0.
     */
    private long selectedMasterId = -1;
    /**
     * Pending self-learning and continuous-monitoring choices. cmEnabled maps to a
     * dynamic_interval of 10 when on and 0 when off.
     */
    private Boolean slEnabled = true, cmEnabled = false;
    /**
     * Option lists for the wheel pickers, loaded from resources in bindView.
     */
    String[] reportFrequencyArray, collectFrequencyArray;
    ImageView sensor_light_color_image;
    ImageView sensor_image1, sensor_light_image, sensor_report_image, sensor_collect_image,sensor_image2,
            sensor_master_zone_image, sensor_self_learning_image,sensor_continuous_monitoring_image,sensor_details_watering_image;

    /**
     * May be null. Every use in initView, permissionSetting and initData checks for that first,
     * and a virtual group is treated as the standalone case throughout.
     */
    private CurrentDeviceGroup currentDeviceGroup;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_details);
        // Registration here is paired with the unregister in onDestroy. Without it, reload events
        // would never reach onMoonEvent.
        EventBus.getDefault().register(this);
        mContext = this;

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();

        // An id above 0 loads the sensor directly. Otherwise the serial extra is matched against
        // all stored sensors.
        sensor_id = getIntent().getLongExtra(getString(R.string.intent_key_common_sensor_id), 0);
        if (sensor_id > 0) {
            sensor = Sensor.get(sensor_id);
        } else {
            sensor_serial = getIntent().getStringExtra(getString(R.string.intent_key_common_serial));
            if (sensor_serial != null) {
                // The loop variable shadows the field, so the match is assigned through this. If
                // several sensors share the serial, the last one wins.
                for (Sensor sensor : Sensor.get()) {
                    if (sensor_serial.equals(sensor.serial)) {
                        this.sensor = sensor;
                    }
                }
            }
        }

        // The activity itself is passed as the save label's listener. onClick's top_right_text
        // case calls save.
        setRightText(getString(R.string.save), this);
        setTitle(sensor.name);
        bindView();
        // Read after bindView but before initView, because initView uses it to choose which
        // sections to show.
        isFromAddSensor = getIntent().getBooleanExtra(getString(R.string.intent_key_from_add_sensor), false);
        TextView cancel = findViewById(R.id.top_cancel_text);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes through goBack so the add-sensor flow moves on to the next screen
                // instead of only closing this one.
                goBack();
            }
        });

        // initView must run before initData so visibility is settled first. downloadListener
        // registers the receiver exactly once, matching the single unregister in onDestroy.
        initView();
        initListener();
        initData();
        downloadListener();
    }

    /**
     * A reload request rebuilds the screen from the stored sensor by its id. Unsaved choices
     * made here are overwritten by initData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        String message = event.getMessage();
        Log.i("SensorDetailsAct", "receive msg: " + message);
        if (getString(R.string.intent_need_load_sensor_detail).equals(message)) {
            // The stored copy is re-read by id. initView also reapplies the permission rules on
            // the fresh data.
            sensor = Sensor.get(sensor.id);
            initView();
            initData();
        }
    }

    /**
     * Caches every view in fields. It must run before initView, initData and initListener, which
     * all dereference these fields.
     */
    private void bindView() {
        sensor_name = (RelativeLayout) findViewById(R.id.sensor_details_name);
        sensor_change_wifi = findViewById(R.id.sensor_change_wifi);
        sensor_light = (LinearLayout) findViewById(R.id.sensor_details_light);
        sensor_light_color_image = (ImageView) findViewById(R.id.sensor_details_light_color);
        sensor_light_auto = (TextView) findViewById(R.id.sensor_details_auto);
        sensor_light_off = (TextView) findViewById(R.id.sensor_details_off);
        sensor_report = (RelativeLayout) findViewById(R.id.sensor_details_report);
        sensor_watering = (RelativeLayout) findViewById(R.id.sensor_details_watering);
        sensor_report_text = (TextView) findViewById(R.id.sensor_details_report_text);
        sensor_collect = (RelativeLayout) findViewById(R.id.sensor_details_collect);
        sensor_collect_text = (TextView) findViewById(R.id.sensor_details_collect_text);
        sensor_details_other = findViewById(R.id.sensor_details_other);
        sensor_plant = (RelativeLayout) findViewById(R.id.sensor_details_plant);
        sensor_plant_text = (TextView) findViewById(R.id.sensor_details_plant_text);
        sensor_battery_level = (TextView) findViewById(R.id.sensor_details_battery_text);
        sensor_last_report_text = (TextView) findViewById(R.id.sensor_details_last_report_text);
        sensor_serial_text = (TextView) findViewById(R.id.sensor_details_serial_text);
        sensor_calibrate = findViewById(R.id.sensor_calibrate);
        sensor_check_update = findViewById(R.id.sensor_check_update);
        sensor_check_update_firmware = findViewById(R.id.sensor_check_update_firmware);

        sensor_name_text = (TextView) findViewById(R.id.sensor_details_name_text);
        sensor_master_zone = findViewById(R.id.sensor_master_zone);
        sensor_master_zone_text = findViewById(R.id.sensor_master_zone_text);
        sensor_zones_des = findViewById(R.id.sensor_zones_des);
        sensor_zones = findViewById(R.id.sensor_details_zones);
        sensor_zone_text = (TextView) findViewById(R.id.sensor_details_zones_text);

        sensor_self_learning = findViewById(R.id.sensor_self_learning);
        sensor_continuous_monitoring = findViewById(R.id.sensor_continuous_monitoring);
        sensor_version = findViewById(R.id.sensor_details_version);
        sensor_soft_version = findViewById(R.id.sensor_details_soft_version);
        battery_relative = findViewById(R.id.battery_relative);
        last_report_relative = findViewById(R.id.last_report_relative);
        sensor_operation = findViewById(R.id.sensor_operation);
        sensor_delete = findViewById(R.id.sensor_delete);

        sensor_image1 = findViewById(R.id.sensor_details_image1);
        sensor_light_image = findViewById(R.id.sensor_details_light_image);
        sensor_report_image = findViewById(R.id.sensor_details_report_image);
        sensor_collect_image = findViewById(R.id.sensor_details_collect_image);
        watering_textView = findViewById(R.id.watering_textView);
        sensor_image2 = findViewById(R.id.sensor_details_image2);
        sensor_master_zone_image = findViewById(R.id.sensor_master_zone_image);
        sensor_self_learning_image = findViewById(R.id.sensor_self_learning_image);
        sensor_continuous_monitoring_image = findViewById(R.id.sensor_continuous_monitoring_image);
        sensor_details_watering_image = findViewById(R.id.sensor_details_watering_image);

        Resources res = getResources();
        reportFrequencyArray = res.getStringArray(R.array.frequencyArray);
        collectFrequencyArray = res.getStringArray(R.array.sensorCollectFrequency);
    }

    private void initView() {
        // Develop mode reveals the collect-frequency row and the check-update row. Otherwise the
        // layout's own visibility stands.
        if (SpriteConfig.develop_mode) {
            sensor_collect.setVisibility(View.VISIBLE);
            sensor_check_update.setVisibility(View.VISIBLE);
        }
        if (!SpriteConfig.enableSensorUserCalibrate) {
            sensor_calibrate.setVisibility(View.GONE);
        }
        // During the add-sensor flow only the basic rows remain. The else branch restores them
        // when the screen is rebuilt after a reload event.
        if (isFromAddSensor) {
            sensor_name.setVisibility(View.GONE);
            sensor_details_other.setVisibility(View.GONE);
        } else {
            sensor_name.setVisibility(View.VISIBLE);
            sensor_details_other.setVisibility(View.VISIBLE);
        }

        // A virtual group shows the plant row and hides all zone rows. Otherwise the zone picker
        // appears only when the group has more than one zone, and the master row appears only when
        // the sensor has more than one zone. For example, zone_num 4 with one sensor zone gives a
        // visible zone row and a hidden master row.
        if (currentDeviceGroup != null && currentDeviceGroup.isVirtual()) {
            sensor_plant.setVisibility(View.VISIBLE);
            sensor_zones.setVisibility(View.GONE);
            sensor_master_zone.setVisibility(View.GONE);
            sensor_zones_des.setVisibility(View.GONE);
        } else {
            sensor_plant.setVisibility(View.GONE);
            if (currentDeviceGroup != null && currentDeviceGroup.zone_num > 1) {
                sensor_zones.setVisibility(View.VISIBLE);
                sensor_zones_des.setVisibility(View.VISIBLE);
                if (sensor.zones.length <= 1) {
                    sensor_master_zone.setVisibility(View.GONE);
                } else {
                    sensor_master_zone.setVisibility(View.VISIBLE);
                }
            } else {
                sensor_master_zone.setVisibility(View.GONE);
                sensor_zones.setVisibility(View.GONE);
                sensor_zones_des.setVisibility(View.GONE);
            }
        }
        if (sensor.supportContinuousMonitoring()) {
            sensor_continuous_monitoring.setVisibility(View.VISIBLE);
        } else {
            sensor_continuous_monitoring.setVisibility(View.GONE);
        }
        // Runs last so it can hide or disable rows that the code above made visible.
        permissionSetting();
    }

    private void permissionSetting() {
        // With no current group, no role restrictions are applied.
        if (currentDeviceGroup == null) return;
        // Only the owner sees the delete button.
        if (currentDeviceGroup.relationship() != Share.ShareRelationship.OWNER) {
            sensor_delete.setVisibility(View.GONE);
        }
        // A player gets a read-only screen: rows are disabled, their arrow images hidden, the
        // operation section and cancel label hidden, and the save label cleared with no listener.
        if (currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) { // player permission
            sensor_name.setEnabled(false);
            sensor_light.setEnabled(false);
            sensor_light_auto.setEnabled(false);
            sensor_light_off.setEnabled(false);
            sensor_report.setEnabled(false);
            sensor_collect.setEnabled(false);
            sensor_zones.setEnabled(false);
            sensor_self_learning.setEnabled(false);
            sensor_continuous_monitoring.setEnabled(false);
            sensor_watering.setEnabled(false);

            sensor_operation.setVisibility(View.GONE);
            sensor_image1.setVisibility(View.GONE);
            sensor_light_image.setVisibility(View.GONE);
            sensor_report_image.setVisibility(View.GONE);
            sensor_collect_image.setVisibility(View.GONE);
            sensor_image2.setVisibility(View.GONE);
            sensor_master_zone_image.setVisibility(View.GONE);
            sensor_self_learning_image.setVisibility(View.GONE);
            sensor_continuous_monitoring_image.setVisibility(View.GONE);
            sensor_details_watering_image.setVisibility(View.GONE);

            setRightText("", null);
            findViewById(R.id.top_cancel_text).setVisibility(View.GONE);
            bindExit();
        }
        // Zigbee sensors never show the operation section, whatever the role.
        if (sensor.isZigbeeDevice(sensor.model)) {
            sensor_operation.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the sensor's stored values into the working fields and views. It runs again on a
     * reload event, which discards any pending edits.
     */
    private void initData() {
        slEnabled = sensor.sl_en;
        // A dynamic_interval of exactly 10 means continuous monitoring is on. Any other value
        // means off.
        if (sensor.dynamic_interval == 10) {
            cmEnabled = true;
        } else {
            cmEnabled = false;
        }
        selectedMasterId = sensor.master_zone;
        sensor_name_text.setText(sensor.name);
        selectedZoneId.clear();
        // Disabled zones are left out of the selection, so a save writes sensor.zones without
        // them.
        if (sensor.zones.length > 0) {
            for (long zoneId : sensor.zones) {
                if (Zone.get(zoneId).enabled) {
                    selectedZoneId.add(zoneId);
                }
            }
        }

        mZoneId = sensor.master_zone;
        mZone = Zone.get(mZoneId);
        // Battery, last report and the zone summary are filled in only when the master zone exists
        // in the store.
        if (mZone != null) {
            setZonesText();
            // A negative battery level shows a fixed label instead of a percentage.
            if (sensor.battery_level < 0) {
                sensor_battery_level.setText(R.string.sensorSettingBatteryLevelCell);
            } else {
                sensor_battery_level.setText(SpriteUtils.getRealBatteryLevel(sensor.battery_level) + "%");
            }
            Date today = new Date();
            if (sensor.last_report != null) {
                // 86400000 ms is one day. A last report more than 365 days old, such as 400 days,
                // is shown as unavailable rather than as a date.
                if ((today.getTime() - DateStringUtil.getUtcTime(sensor.last_report.utc).getTime()) / 86400000 > 365) {
                    sensor_last_report_text.setText(R.string.sensorSettingLastReportUnavailableTitle);
                } else {
                    sensor_last_report_text.setText(DateStringUtil.getFullStringFromDateTime(sensor.last_report.local_date, sensor.last_report.local_time));
                }
            } else {
                sensor_last_report_text.setText(R.string.sensorSettingLastReportUnavailableTitle);
            }
        }

        if (mZone != null) sensor_master_zone_text.setText(mZone.name);

        sensor_serial_text.setText(sensor.serial);
        sensor_version.setText(sensor.version);
        sensor_soft_version.setText(sensor.sw_version);

        // light_color holds red, green and blue. For example, {255,128,0} becomes the opaque color
        // 0xFFFF8000 for the swatch.
        currentColor = getColor(sensor.light_color);
        GradientDrawable colorDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.sensor_light_show, null);
        colorDrawable.setColor(currentColor);
        sensor_light_color_image.setImageDrawable(colorDrawable);

        if (currentDeviceGroup != null) {
            if (currentDeviceGroup.isVirtual()) {
                watering_textView.setText(getString(R.string.sensorSettingWateringNotificationCell));
            } else {
                watering_textView.setText(getString(R.string.sensorSettingWateringAdjustmentCell));
            }
        }

        // Any light mode other than OFF selects the auto button.
        if (sensor.light_mode == Sensor.LightMode.OFF) {
            sensor_light_off.setSelected(true);
        } else {
            sensor_light_auto.setSelected(true);
        }

        // report_interval counts collections per report, so hours equal report_interval times
        // collect_interval over 3600. For example, 4 times 3600 gives 4 hours. Integer division
        // makes a 1800-second collect interval show as 0.
        int reportHours = sensor.report_interval * sensor.collect_interval / 3600;
        String reportText;
        // Values of 1 or less, including 0, get the singular label.
        if (reportHours > 1) {
            reportText = reportHours + " " + getString(R.string.hours);
        } else {
            reportText = reportHours + " " + getString(R.string.hour);
        }
        sensor_report_text.setText(reportText);

        // collect_interval is in seconds. For example, 21600 shows as 6 hours.
        int collectHours = sensor.collect_interval / 3600;
        String collectText;
        if (collectHours > 1) {
            collectText = collectHours + " " + getString(R.string.hours);
        } else {
            collectText = collectHours + " " + getString(R.string.hour);
        }
        sensor_collect_text.setText(collectText);

    }

    /**
     * Every row shares this activity as its listener, and onClick tells them apart by view id.
     */
    private void initListener() {
        sensor_name.setOnClickListener(this);
        sensor_zones.setOnClickListener(this);
        sensor_change_wifi.setOnClickListener(this);

        sensor_calibrate.setOnClickListener(this);
        sensor_check_update.setOnClickListener(this);
        sensor_check_update_firmware.setOnClickListener(this);

        sensor_light.setOnClickListener(this);
        sensor_light_auto.setOnClickListener(this);
        sensor_light_off.setOnClickListener(this);
        sensor_report.setOnClickListener(this);
        sensor_collect.setOnClickListener(this);
        sensor_plant.setOnClickListener(this);
        sensor_watering.setOnClickListener(this);
        sensor_master_zone.setOnClickListener(this);
        sensor_self_learning.setOnClickListener(this);
        sensor_continuous_monitoring.setOnClickListener(this);
        sensor_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Several cases reuse this intent by calling setClass. Others build their own intents.
        Intent it = new Intent();
        switch (view.getId()) {
            case R.id.sensor_calibrate:
                it = new Intent(SensorDetailsActivity.this, SensorCalibrateActivity.class);
                // The in-memory sensor is passed, including any unsaved light-mode change.
                it.putExtra(getString(R.string.intent_key_sensor), sensor);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_top, R.anim.in_from_center);
                break;
            case R.id.sensor_change_wifi:
                Intent mAgainIntent = new Intent(SensorDetailsActivity.this, InstallationControllerActivity.class);

                // Model WHISPERER-2 reconnects over Bluetooth, and every other model over Wi-Fi.
                if (sensor.model.equals("WHISPERER-2")) {
                    mAgainIntent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());
                } else {
                    mAgainIntent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.wifiConnect.name());
                }
                mAgainIntent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.changeProductWifi.name());
                mAgainIntent.putExtra(getString(R.string.intent_key_product_type), ProductType.SENSOR.name());
                mAgainIntent.putExtra(getString(R.string.intent_key_product_model), sensor.model);
                mAgainIntent.putExtra(getString(R.string.intent_key_page_num), 3);
                // Passes the stored copy of the sensor, not the edited in-memory one.
                mAgainIntent.putExtra(getString(R.string.intent_key_sensor), Sensor.get(sensor.id));
                mAgainIntent.putExtra(getString(R.string.intent_key_common_sensor_id), sensor_id);
                mAgainIntent.putExtra("newSensorName", sensor.name);
                startActivity(mAgainIntent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_check_update:
                sensorUpdate();
                break;
            case R.id.sensor_check_update_firmware:
                Intent intent = new Intent(SensorDetailsActivity.this, FirmwareCheckUpdateActivity.class);
                intent.putExtra(getString(R.string.intent_key_common_sensor_id), sensor_id);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_details_light:
                // The picker is limited to these six preset colors with no custom input. The
                // choice arrives in onColorSelection.
                int[] color_grid = new int[]{
                        Colour.limeColor(),
                        Colour.skyBlueColor(),
                        Colour.fuschiaColor(),
                        Colour.tomatoColor(),
                        Colour.violetColor(),
                        Colour.yellowGreenColor()
                };
                new ColorChooserDialog.Builder(
                        this,
                        R.string.sensorSettingColorCell)
                        .customColors(color_grid, null)
                        .preselect(currentColor)
                        .allowUserColorInput(false)
                        .show(this);
                break;
            // The light mode is written straight onto the sensor object. It reaches the server
            // only when save runs, and a reload event drops it.
            case R.id.sensor_details_auto:
                sensor_light_auto.setSelected(true);
                sensor_light_off.setSelected(false);
                sensor.light_mode = Sensor.LightMode.NIGHT;
                break;
            case R.id.sensor_details_off:
                sensor_light_auto.setSelected(false);
                sensor_light_off.setSelected(true);
                sensor.light_mode = Sensor.LightMode.OFF;
                break;
            case R.id.sensor_details_name:
                // The current name is prefilled. EditTextActivity returns the new one under
                // SENSORS_NAME.
                it.setClass(this, EditTextActivity.class);
                it.putExtra(getString(R.string.intent_key_common_message), sensor_name_text.getText().toString().trim());
                startActivityForResult(it, SENSORS_NAME);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.top_right_text:
                save();
                break;
            case R.id.sensor_delete:
                if (sensor != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SensorDetailsActivity.this);
                    builder.setMessage(getString(R.string.sensorSettingDeleteSensorMsg));
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // In a virtual group, deletion is blocked while any program uses the
                            // master zone, and a dialog lists those programs instead.
                            List<String> programList = ViewUtil.getProgramOccupy(sensor.master_zone, currentDeviceGroup);
                            if (currentDeviceGroup.isVirtual() && programList.size() != 0) {
                                ViewUtil.showDialog(programList, SensorDetailsActivity.this, getString(R.string.sensorDeleteFailOnReminder));
                            } else {
                                MaterialDialog deleteProgress = new MaterialDialog.Builder(mContext).content(R.string.progressDialogSaving)
                                        .progress(true, 0).canceledOnTouchOutside(false).show();

                                // On success the index is reloaded. A virtual group left without
                                // sensors reloads with -1 and posts the delete-device event;
                                // otherwise the group is reloaded and a zone update is posted.
                                // finish is called at once without waiting for that reload.
                                sensor.destroy(new Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        deleteProgress.dismiss();
                                        if (currentDeviceGroup.isVirtual() && currentDeviceGroup.getSensors().size() < 1) {
                                            WebAPI.loadIndex(-1, v -> {
                                                EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_key_delete_device)));
                                                ToastUtil.Show(mContext, getString(R.string.commonSuccess));
                                            }, (e) -> {
                                                ToastUtil.Show(mContext, getString(R.string.commonNetworkError));
                                            });
                                        } else {
                                            WebAPI.loadIndex(currentDeviceGroup.id, v -> {
                                                EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
                                                ToastUtil.Show(mContext, getString(R.string.commonSuccess));
                                            }, (e) -> {
                                                ToastUtil.Show(mContext, getString(R.string.commonNetworkError));
                                            });
                                        }
                                        finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        deleteProgress.dismiss();
                                        ToastUtil.showException(mContext, error);
                                    }
                                });
                            }
                        }
                    }).show();
                }
                break;
            case R.id.sensor_details_plant:
                it.setClass(this, ZoneDetailsActivity.class);
                // With no master zone id the method returns before starting anything or running
                // the transition.
                if (mZoneId != -1) {
                    it.putExtra("zone_id", mZoneId);
                    it.putExtra("isVirtualZone", true);
                } else {
                    return;
                }
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_details_report:
                // The wheel picker writes the chosen option straight into the text view, and save
                // later parses that text.
                ViewUtil.selectByWheelView(Arrays.asList(reportFrequencyArray), sensor_report_text, mContext);
                break;
            case R.id.sensor_details_collect:
                ViewUtil.selectByWheelView(Arrays.asList(collectFrequencyArray), sensor_collect_text, mContext);
                break;
            case R.id.sensor_details_watering:
                Intent intent1 = new Intent(SensorDetailsActivity.this, SensorWateringActionActivity.class);
                intent1.putExtra(getString(R.string.intent_key_sensor), sensor);
                // The zone is loaded lazily from the master zone. The watering screen may return
                // an edited zone, which replaces this one.
                if (standaloneZone == null) {
                    standaloneZone = Zone.get(sensor.master_zone);
                }
                intent1.putExtra(getString(R.string.intent_key_selected_zone), standaloneZone);
                if (currentDeviceGroup != null)
                    intent1.putExtra(getString(R.string.intent_key_is_standAlone), currentDeviceGroup.isVirtual());
                startActivityForResult(intent1, SENSORS_WATERING);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_details_zones:
                it.setClass(this, ProgramZonesActivity.class);
                // Sends the current pending selection. The picker returns the new list under
                // SENSORS_ZONE.
                it.putExtra(getString(R.string.intent_key_selected_zone), (Serializable) selectedZoneId);
                it.putExtra(getString(R.string.key_sensor_multi_zones), true);
                it.putExtra(getString(R.string.intent_key_sensor), sensor);
                startActivityForResult(it, SENSORS_ZONE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_master_zone:
                it.setClass(this, SensorZonesActivity.class);
                // The master zone can be picked only from the zones selected so far.
                it.putExtra(getString(R.string.intent_key_select_master_zone), selectedMasterId);
                it.putExtra(getString(R.string.intent_key_selected_zone), (Serializable) selectedZoneId);
                startActivityForResult(it, SENSORS_MASTER);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_self_learning:
                it.setClass(this, SensorSelfLearningActivity.class);
                it.putExtra(getString(R.string.intent_key_sensor), Sensor.get(sensor.id));
                // Sends the stored sensor together with the pending flag, so a second visit shows
                // the unsaved choice.
                it.putExtra(getString(R.string.intent_key_sensor_sl_en), slEnabled);
                startActivityForResult(it, SELF_LEARNING);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.sensor_continuous_monitoring:
                it.setClass(SensorDetailsActivity.this, SensorContinuousMonitoringActivity.class);
                // Only the pending flag is sent. The result updates cmEnabled.
                it.putExtra(getString(R.string.intent_key_sensor_cm_en), cmEnabled);
                startActivityForResult(it, CONTINUOUS_MONITORING);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    /**
     * Asks the server whether newer firmware exists. The progress dialog is dismissed on both
     * success and error. If an update is needed and the user confirms, the version is stored
     * before downloadFile runs.
     */
    private void sensorUpdate() {
        MaterialDialog progressDialog = new MaterialDialog.Builder(mContext)
                .canceledOnTouchOutside(false).content(R.string.homeLoading).progress(true, 0).show();
        sensor.checkUpdate(new Response.Listener<SensorVersion>() {
            @Override
            public void onResponse(final SensorVersion response) {
                progressDialog.dismiss();
                if (response.need_update) {
                    new MaterialDialog.Builder(mContext).content(R.string.sensorVersionNeeded).
                            positiveText(R.string.commonYes).negativeText(R.string.cancel).canceledOnTouchOutside(false).
                            onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    updateVersion = response.version;
                                    downloadFile(response);
                                }
                            }).show();
                } else {
                    new MaterialDialog.Builder(SensorDetailsActivity.this).content(R.string.sensorVersionUpdated).
                            positiveText(R.string.okay).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ToastUtil.showException(SensorDetailsActivity.this, error);
            }
        });
    }

    public void downloadFile(SensorVersion sensorVersion) {
        // The file name is the URL's last segment. For example, a/b/c.bin gives c.bin.
        String[] segments = sensorVersion.url.split("/");
        if (segments != null && segments.length > 0) {
            updateFileName = segments[segments.length - 1];
        }
        // App-specific external folder. If the file is already there, the update screen opens
        // directly and no download starts.
        File filePath = mContext.getExternalFilesDir("/update_file/");
        downLoadProgress = new MaterialDialog.Builder(mContext)
                .content(R.string.homeLoading).canceledOnTouchOutside(false)
                .progress(true, 0).show();
        if (filePath.exists() && filePath.list().length > 0) {
            String[] fileName = filePath.list();
            for (String name : fileName) {
                if (name.equals(updateFileName)) {
                    //Has downloaded
                    SpriteUtils.hideDialog(downLoadProgress);
                    Intent intent = new Intent();
                    intent.setClass(mContext, SensorUpdateActivity.class);
                    intent.putExtra("serial", sensor.serial);
                    intent.putExtra("file_name", updateFileName);
                    intent.putExtra("new_version", updateVersion);
                    mContext.startActivity(intent);
                    return;
                }
            }
        }

        // The request is queued off the main thread and allowed only over Wi-Fi. The progress
        // dialog stays up until the receiver sees the matching completion broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sensorVersion.url));
                request.setDestinationInExternalFilesDir(mContext, "/update_file/", updateFileName);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                downloadManager = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
                downloadId = downloadManager.enqueue(request);
            }
        }).start();

    }

    private void downloadListener() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 an export flag is required. RECEIVER_EXPORTED lets the system
        // DownloadManager's broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Completion broadcasts arrive for any download. The id check acts only on the one this screen
     * queued.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e(TAG, "download ID: " + id + "my id: " + downloadId);
            if (id == downloadId) {
                SpriteUtils.hideDialog(downLoadProgress);
                String[] files = mContext.getExternalFilesDir("/update_file/").list();
                // The update screen opens once the update folder holds the downloaded file.
                // Otherwise the download is reported as failed.
                if (files != null && Arrays.asList(files).contains(updateFileName)) {
                    Intent jumpToUpdateIntent = new Intent();
                    jumpToUpdateIntent.setClass(mContext, SensorUpdateActivity.class);
                    jumpToUpdateIntent.putExtra("serial", sensor.serial);
                    jumpToUpdateIntent.putExtra("file_name", updateFileName);
                    jumpToUpdateIntent.putExtra("new_version", updateVersion);
                    // Model WHISPERER-1 is flagged as non-Bluetooth, and every other model as
                    // Bluetooth.
                    if (sensor.model.equals("WHISPERER-1")) {
                        jumpToUpdateIntent.putExtra("isBleSensor", false);
                    } else {
                        jumpToUpdateIntent.putExtra("isBleSensor", true);
                    }

                    mContext.startActivity(jumpToUpdateIntent);
                } else {
                    new MaterialDialog.Builder(mContext).content(R.string.sensorVersionDownloadFailed).
                            positiveText(R.string.okay).show();
                }
            }
        }
    };

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        currentColor = selectedColor;
        GradientDrawable colorDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.sensor_light_show, null);
        colorDrawable.setColor(currentColor);
        sensor_light_color_image.setImageDrawable(colorDrawable);
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }

    /**
     * Sends nothing unless at least one zone is selected and the master id is above 0; otherwise
     * it shows a toast and returns. The name is copied onto the sensor before those checks, even
     * on a failed save.
     */
    private void save() {
        sensor.name = sensor_name_text.getText().toString().trim();
        if (!selectedZoneId.isEmpty()) {
            // Unboxes the list into the primitive array that the sensor field holds.
            long[] zones = new long[selectedZoneId.size()];
            for (int i = 0; i < selectedZoneId.size(); i++) {
                zones[i] = selectedZoneId.get(i);
            }
            sensor.zones = zones;
            long master_id = selectedMasterId;
            if (master_id > 0) {
                sensor.master_zone = master_id;
            } else {
                ToastUtil.Show(this, getString(R.string.ruleEmptyZone));
                return;
            }
            sensor.sl_en = slEnabled;
            if (cmEnabled) {
                sensor.dynamic_interval = 10;
            } else {
                sensor.dynamic_interval = 0;
            }
            sensor.light_color = getColorArray(currentColor);
            // 设置收集频率
            String[] collect_arr = sensor_collect_text.getText().toString().split(" ");
            int collect_frequency = 1;
            if (collect_arr.length > 0 && StringUtils.isNumeric(collect_arr[0])) {
                collect_frequency = Integer.parseInt(collect_arr[0]);
                if (collect_frequency == 0) {
                    collect_frequency = 1;
                }
                sensor.collect_interval = collect_frequency * 3600;
            }

            // 设置上报频率
            String[] report_arr = sensor_report_text.getText().toString().split(" ");
            int report_frequency;
            if (report_arr.length > 0 && StringUtils.isNumeric(report_arr[0])) {
                report_frequency = Integer.parseInt(report_arr[0]);
                sensor.report_interval = report_frequency / collect_frequency;
            }
            // Snapshot of the master zone as stored before this save. It is compared with
            // standaloneZone's smart flag below.
            Zone temp = Zone.get(sensor.master_zone);
            // After the update, MQTT is notified of the change. In a virtual group the zone is
            // renamed to match the sensor and cached. A reload-all event is posted, and the screen
            // leaves through goBack.
            Response.Listener<Void> sucListener = new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    MqttAPI.notifySensorSettingUpdate(sensor.serial);
                    Zone zone = Zone.get(sensor.master_zone);
                    if (currentDeviceGroup.isVirtual() && !sensor.name.equals(zone.name)) {
                        zone.name = sensor.name;
                        Cache.update(DBTypes.ZONE, zone);
                        MqttAPI.notifyZoneUpdate();
                    }
                    EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_load_all_view)));
                    ToastUtil.Show(SensorDetailsActivity.this, getString(R.string.commonSuccess));
                    goBack();
                }
            };
            Response.ErrorListener failedListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.showException(mContext, error);
                }
            };
            // In a virtual group, when the watering screen changed the zone's smart flag, the zone
            // is saved first and the sensor update is chained into its success. Otherwise only the
            // sensor is sent.
            if (currentDeviceGroup.isVirtual() && standaloneZone != null && temp.smart != standaloneZone.smart) {
                standaloneZone.update(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        sensor.update(sucListener, failedListener);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(mContext, error);
                    }
                });
            } else {
                sensor.update(sucListener, failedListener);
            }
        } else {
            ToastUtil.Show(this, getString(R.string.ruleEmptyZone));
        }
    }

    /**
     * Drops alpha and splits the channels. For example, 0xFF3366CC gives {51,102,204}.
     */
    private int[] getColorArray(int color) {
        int[] colors = new int[3];
        colors[0] = (color & 0xff0000) >> 16;
        colors[1] = (color & 0x00ff00) >> 8;
        colors[2] = (color & 0x0000ff);
        return colors;
    }

    /**
     * Expects at least three entries, each from 0 to 255. The result is always fully opaque.
     */
    private int getColor(int[] colors) {
        return Color.rgb(colors[0], colors[1], colors[2]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning without result data leaves every pending choice untouched.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case SENSORS_NAME:
                String receiverName = data.getStringExtra(getString(R.string.intent_key_request_data));
                sensor_name_text.setText(receiverName);
                break;
            case SENSORS_ZONE:
                selectedZoneId.clear();
                // The old master is kept if it is still selected, otherwise the first selected
                // zone becomes master. For example, master 5 with a new list of [7,9] gives 7. An
                // empty list keeps the sensor's master. The check compares against
                // sensor.master_zone, not the pending choice.
                selectedZoneId = (List<Long>) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                if (selectedZoneId.size() > 0 && !selectedZoneId.contains(sensor.master_zone)) {
                    selectedMasterId = selectedZoneId.get(0);
                } else {
                    selectedMasterId = sensor.master_zone;
                }
                sensor_master_zone_text.setText(Zone.get(selectedMasterId).getName());
                // The master row is shown only when two or more zones are selected.
                if (selectedZoneId.size() <= 1) {
                    sensor_master_zone.setVisibility(View.GONE);
                } else {
                    sensor_master_zone.setVisibility(View.VISIBLE);
                }
                setZonesText();
                break;
            case SENSORS_PLANT:
                String plantName = data.getStringExtra(getString(R.string.intent_key_request_data));
                sensor_plant_text.setText(plantName);
                mZone = Zone.get(mZoneId);
                break;
            case SENSORS_WATERING:
                // The whole sensor object is replaced by the copy the watering screen returns,
                // along with its zone.
                sensor = (Sensor) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                standaloneZone = (Zone) data.getSerializableExtra(getString(R.string.intent_key_request_data_id));
                break;
            case SENSORS_MASTER:
                String masterName = data.getStringExtra(getString(R.string.intent_key_request_data));
                // Falls back to the sensor's stored master zone when no id comes back.
                selectedMasterId = data.getLongExtra(getString(R.string.intent_key_request_data_id), sensor.master_zone);
                sensor_master_zone_text.setText(masterName);
                break;
            case SELF_LEARNING:
                // Falls back to the stored self-learning flag when the extra is missing.
                slEnabled = data.getBooleanExtra(getString(R.string.intent_key_request_data), sensor.sl_en);
                break;
            case CONTINUOUS_MONITORING:
                // Falls back to off when the extra is missing.
                cmEnabled = data.getBooleanExtra(getString(R.string.intent_key_request_data), false);
                break;
        }

    }

    /**
     * Rebuilds zoneList from the selection each time. Two or more zones show a count with a label,
     * one shows that zone's name, and none shows blank.
     */
    private void setZonesText() {
        zoneList.clear();
        for (int i = 0; i < selectedZoneId.size(); i++) {
            zoneList.add(Zone.get(selectedZoneId.get(i)));
        }
        if (selectedZoneId.size() >= 2) {
            sensor_zone_text.setText(selectedZoneId.size() + " " + getString(R.string.settingZonesCell));
        }
        if (selectedZoneId.size() == 1) {
            sensor_zone_text.setText(zoneList.get(0).getName());
        }
        if (selectedZoneId.size() == 0) {
            sensor_zone_text.setText("");
        }
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate. Otherwise events and download broadcasts
        // would keep arriving after the screen is gone.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * In the add-sensor flow, a group holding more than one sensor returns to MainActivity with
     * the back-home value 2 and posts a zone update. A first sensor opens the user manual instead.
     * FLAG_ACTIVITY_CLEAR_TOP is set on both intents; outside that flow the screen simply
     * finishes.
     */
    private void goBack() {
        if (isFromAddSensor) {
            Intent intent;
            if (currentDeviceGroup.getSensors().size() > 1) {
                EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
                intent = new Intent(this, MainActivity.class);
                intent.putExtra(getString(R.string.intent_key_back_home), 2);
            } else {
                intent = new Intent(this, UserManualActivity.class);
                intent.putExtra("from_install", true);
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.SENSOR.index);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first, then goBack may still start the next screen for the
        // add-sensor flow.
        super.onBackPressed();
        goBack();
    }
}
