/*
 * Shows one device's settings screen, lets the user rename, re-pair, reconfigure Wi-Fi, update
 * firmware or remove the device, and runs a valve diagnostic test. The device comes from the id in
 * the launching intent and is looked up again whenever an EventBus reload message arrives, so the
 * labels always reflect the stored Device. Renaming is two steps: an editor activity returns the
 * text into name_text, and the save button pushes it to the server through update(). The valve
 * test sends an MQTT request and then waits for one of two outcomes: a report handled in the MQTT
 * callback, or the countdown timer expiring. Whichever comes first stops the timer, so only one of
 * them finishes the test.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every settings row and for the top-right save text, and
 * dispatches on the view id in onClick.
 */
public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the name editor; onActivityResult matches on it to copy the edited name
     * back into name_text.
     */
    public static final int CONTROLLER_NAME = 1;
    /**
     * Replaced with a fresh Timer by initTask and set to null by stopTimer, so it is null whenever
     * no valve test is waiting.
     */
    Timer recallTimer = new Timer();
    private Context context;
    /**
     * Holds the id from the launching intent (-1 when the extra is absent) so onMoonEvent can
     * reload the same device later.
     */
    private long deviceId;
    private Device currentDevice;
    private MaterialDialog progressDialog;
    private RelativeLayout device_name;
    private RelativeLayout device_change_wifi;
    private RelativeLayout device_rematch;
    private RelativeLayout device_check_update_firmware;
    private RelativeLayout device_remove;
    private RelativeLayout device_valve_test;
    private RelativeLayout device_ip_address;
    // View
    private TextView name_text;
    private TextView zones_text;
    private TextView serial_number;
    private TextView hardware_version;
    private TextView software_version;
    private TextView device_ip_address_text;
    // battery
    private LinearLayout device_battery;
    private TextView device_percentage;
    private TextView device_voltage;
    private TextView device_last_active;
    // valve test timeout
    private TimerTask task;
    /**
     * Seconds left before the valve test is reported as failed; the timer task lowers it by one
     * each second.
     */
    private int recLen = SpriteConfig.mqttTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        // Registration happens before the missing-device return, so the unregister in onDestroy
        // always has a matching register.
        EventBus.getDefault().register(this);
        context = this;
        deviceId = getIntent().getLongExtra(getString(R.string.intent_key_common_device_id), -1);
        currentDevice = Device.get(deviceId);
        // The MQTT callback is installed even when the device lookup fails, because this call
        // comes before the null check.
        setMqttCallback();

        // device not found, can't show page
        if (currentDevice == null){
            return;
        }else{
            progressDialog = new MaterialDialog.Builder(context).content(R.string.homeLoading).progress(true, 0).canceledOnTouchOutside(false).build();
        }

        initTop();
        initView();
        initLis();
        initData();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels any valve-test countdown still running, so its failure toast cannot fire after
        // the screen is gone.
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event){
        String msg = event.getMessage();
        Log.i("DeviceDetailsAct", "receive msg: "+msg);
        // Only the device-detail reload message is handled; it re-reads the device by id and
        // refreshes every label and visibility rule. The listeners from initLis stay attached
        // because the layout is not inflated again.
        if(getString(R.string.intent_need_load_device_detail).equals(msg)){
            currentDevice = Device.get(deviceId);
            if (currentDevice == null) return;
            initView();
            initData();
        }
    }

    private void initTop() {
        // The title depends on the device category: valve timer, pump, and everything else treated
        // as a controller.
        if (currentDevice.category == Device.DeviceCategory.VALVE_TIMER) {
            setTitle(getString(R.string.settingValveCell));
        }else if (currentDevice.category == Device.DeviceCategory.PUMP) {
            setTitle(getString(R.string.settingPumpCell));
        }else {
            setTitle(getString(R.string.settingControllerCell));
        }
        // Passes this activity as the listener, so tapping the save text reaches the
        // top_right_text case in onClick.
        setRightText(getString(R.string.save), this);
    }

    private void initView() {
        device_name = (RelativeLayout) findViewById(R.id.device_name);
        device_change_wifi = (RelativeLayout) findViewById(R.id.device_change_wifi);
        device_rematch = (RelativeLayout) findViewById(R.id.device_rematch);
        device_check_update_firmware = (RelativeLayout) findViewById(R.id.device_check_update_firmware);
        device_remove = (RelativeLayout) findViewById(R.id.device_remove);
        device_valve_test = (RelativeLayout) findViewById(R.id.device_valve_test);
        name_text = (TextView) findViewById(R.id.name_text);
        zones_text = (TextView) findViewById(R.id.zones_title);
        serial_number = (TextView) findViewById(R.id.serial_number);
        hardware_version = (TextView) findViewById(R.id.hardware_version);
        software_version = (TextView) findViewById(R.id.software_version);
        device_ip_address = (RelativeLayout) findViewById(R.id.device_ip_address);
        device_ip_address_text = (TextView) findViewById(R.id.device_ip_address_text);
        // battery
        device_battery = (LinearLayout) findViewById(R.id.device_battery);
        device_percentage = (TextView)findViewById(R.id.device_percentage);
        device_voltage = (TextView)findViewById(R.id.device_voltage);
        device_last_active = (TextView)findViewById(R.id.device_last_active);
    }

    private void initData() {
        // Fills every label straight from the current Device; called again after each reload
        // event.
        name_text.setText(currentDevice.name);
        zones_text.setText(String.valueOf(currentDevice.zone_num));
        serial_number.setText(currentDevice.serial);
        hardware_version.setText(currentDevice.version);
        software_version.setText(currentDevice.sw_version);
        device_ip_address_text.setText(currentDevice.ip_address);

        // battery
        if(currentDevice.category == Device.DeviceCategory.VALVE_TIMER || (currentDevice.category == Device.DeviceCategory.PUMP && currentDevice.model.equals("Stream"))){
            device_battery.setVisibility(View.VISIBLE);
            // A negative level means no reading, so a placeholder string is shown instead of a
            // percentage.
            if(currentDevice.battery_level < 0){
                device_percentage.setText(R.string.deviceSettingBatteryLevelCell);
            }else {
                device_percentage.setText(SpriteUtils.getRealBatteryLevel(currentDevice.battery_level)+UnitManager.getPercentage());
            }
            // Non-positive voltages show as 0 and others are rounded to two decimals, e.g. 3.456
            // shows as "3.46" followed by the voltage unit.
            device_voltage.setText(String.format("%.2f", (currentDevice.battery_voltage <= 0) ? 0 : currentDevice.battery_voltage)+UnitManager.getVoltage());
        }else {
            device_battery.setVisibility(View.GONE);
        }

        // valve status test
        if(CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.SPARK && currentDevice.supportDiagnosticStatus()){
            device_valve_test.setVisibility(View.VISIBLE);
        }else {
            device_valve_test.setVisibility(View.GONE);
        }

        // last active
        if (currentDevice.last_active != null) {
            device_last_active.setText(DateStringUtil.getFullStringFromDateTime(currentDevice.last_active.local_date, currentDevice.last_active.local_time));
        }else {
            device_last_active.setText(getString(R.string.sensorSettingLastReportUnavailableTitle));
        }

        // Runs last so the role and device-type rules override the default visibility of each row.
        permissionSetting();
    }

    private void permissionSetting() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // Players see no Wi-Fi, firmware or remove rows, and the save text is blanked with no
        // listener, so they cannot save a rename.
        if(currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER){
            device_change_wifi.setVisibility(View.GONE);
            device_check_update_firmware.setVisibility(View.GONE);
            device_remove.setVisibility(View.GONE);
            setRightText("", null);
            bindExit();
        }
        else {
            // Managers keep the other owner rows but cannot remove the device.
            device_remove.setVisibility(currentDeviceGroup.relationship() == Share.ShareRelationship.MANAGER ? View.GONE:View.VISIBLE);
            // other device no firmware update
            if(currentDevice.category != Device.DeviceCategory.VALVE_TIMER){device_check_update_firmware.setVisibility(View.GONE);}
            // zigbee device if show change wifi
            if(currentDevice.isZigbeeDevice(currentDevice.model)){
                device_change_wifi.setVisibility(View.GONE);
                device_check_update_firmware.setVisibility(View.GONE);
            }else if(currentDevice.isBleDevice()){
                device_rematch.setVisibility(View.VISIBLE);
                device_change_wifi.setVisibility(View.GONE);
                device_check_update_firmware.setVisibility(View.GONE);
            }
            bindCancel();
        }
        // The IP address row is hidden only when the stored address is exactly the empty string.
        if (currentDevice.ip_address.equals("")){
            device_ip_address.setVisibility(View.GONE);
        }else {
            device_ip_address.setVisibility(View.VISIBLE);
        }
    }

    private void initLis() {
        device_name.setOnClickListener(this);
        device_change_wifi.setOnClickListener(this);
        device_rematch.setOnClickListener(this);
        device_check_update_firmware.setOnClickListener(this);
        device_remove.setOnClickListener(this);
        device_valve_test.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Each case starts a flow or dialog for one row; ids without a case do nothing.
        switch (v.getId()) {
            case R.id.device_change_wifi:
                // change product wifi
                InstallControllerData.InstallationType stepType = InstallControllerData.InstallationType.changeProductWifi;
                ProductType productType;
                InstallControllerData.InstallationConnectType connectType;
                // Chooses how the Wi-Fi change flow connects. Valve timers use Wi-Fi, pumps use
                // BLE, controllers whose model contains "SPARK" use BLE, and other controllers use
                // Wi-Fi.
                if(currentDevice != null && currentDevice.category == Device.DeviceCategory.VALVE_TIMER){
                    productType = ProductType.VALVE;
                    connectType = InstallControllerData.InstallationConnectType.wifiConnect;
                }else if (currentDevice != null && currentDevice.category == Device.DeviceCategory.PUMP){
                    // only ble
                    productType = ProductType.PUMP;
                    connectType = InstallControllerData.InstallationConnectType.bleConnect;
                }else if(currentDevice != null && currentDevice.model.contains("SPARK")){
                    productType = ProductType.CONTROLLER;
                    connectType = InstallControllerData.InstallationConnectType.bleConnect;
                }else {
                    productType = ProductType.CONTROLLER;
                    connectType = InstallControllerData.InstallationConnectType.wifiConnect;
                }
                intent = new Intent(this, InstallationControllerActivity.class);
                intent.putExtra(getString(R.string.intent_key_step_type), stepType.name());
                intent.putExtra(getString(R.string.intent_key_product_type), productType.name());
                intent.putExtra(getString(R.string.intent_key_connect_type), connectType.name());
                intent.putExtra(getString(R.string.intent_key_product_model), currentDevice.model);
                intent.putExtra(getString(R.string.intent_key_device), currentDevice);
                intent.putExtra(getString(R.string.intent_key_page_num), 3);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.device_name:
                // Opens the text editor with the current trimmed name. The result comes back
                // through onActivityResult with CONTROLLER_NAME and is only saved when the user
                // taps save.
                intent.setClass(this, EditTextActivity.class);
                intent.putExtra(getString(R.string.intent_key_common_message), name_text.getText().toString().trim());
                startActivityForResult(intent, CONTROLLER_NAME);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            // The save text was wired to this listener in initTop.
            case R.id.top_right_text:
                update();
                break;
            case R.id.device_rematch:
                intent = new Intent(this, ConnectBleDeviceActivity.class);
                if(currentDevice != null && currentDevice.category == Device.DeviceCategory.VALVE_TIMER) {intent.putExtra(getString(R.string.intent_key_product_type), ProductType.VALVE.name());}
                intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.rematchBleProduct.name());
                intent.putExtra(getString(R.string.intent_key_device), currentDevice);
                intent.putExtra(getString(R.string.intent_key_page_num), 3);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.device_check_update_firmware:
                intent = new Intent(this, FirmwareCheckUpdateActivity.class);
                intent.putExtra(getString(R.string.intent_key_common_device_id), currentDevice.id);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.device_remove:
                if (currentDevice == null) return;
                // Removal is refused while any sensor is attached to the device; the user only
                // sees an explanation dialog.
                if (currentDevice.getSensors().size() > 0) {
                    new MaterialDialog.Builder(context).content(R.string.deviceSettingRemoveFailOnSensor).positiveText(R.string.okay).show();
                    break;
                }
                new MaterialDialog.Builder(context).content(R.string.deviceSettingRemoveConfirm)
                        .negativeText(R.string.cancel).positiveText(R.string.okay)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                progressDialog.setContent(getString(R.string.homeLoading));
                                progressDialog.show();
                                // Whether the device uses BLE is read before destroy is called,
                                // and the success handler uses that saved value to decide whether
                                // to drop the BLE connection.
                                final boolean isBle = currentDevice.isBleDevice();
                                currentDevice.destroy(new Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        progressDialog.dismiss();
                                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                                        Intent intent;
                                        // On the Google flavor, corporation users go back to the
                                        // device group list; everyone else goes to the main
                                        // screen.
                                        if(FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION){
                                            intent = new Intent(DeviceDetailsActivity.this, DeviceGroupListActivity.class);
                                        }
                                        else {
                                            intent = new Intent(DeviceDetailsActivity.this, MainActivity.class);
                                        }
                                        if(isBle) BleAPI.disconnect(null);
                                        // FLAG_ACTIVITY_CLEAR_TOP removes the screens above the
                                        // target, so the user cannot navigate back to the removed
                                        // device.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                                        EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_key_delete_device)));
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        progressDialog.dismiss();
                                        ToastUtil.showException(context, error);
                                    }
                                });
                            }
                        }).show();
                break;
            case R.id.device_valve_test:
                // An offline, standby or watering device is not tested; each state gets its own
                // explanation and no request is sent.
                if(currentDevice.status == Device.DeviceStatus.OFFLINE) {
                    new MaterialDialog.Builder(context).content(R.string.deviceSettingValveTestOfflineDes).positiveText(R.string.okay).show();
                }else if(currentDevice.status == Device.DeviceStatus.STANDBY) {
                    new MaterialDialog.Builder(context).content(R.string.deviceSettingValveTestDisabledDes).positiveText(R.string.okay).show();
                }else if (currentDevice.status == Device.DeviceStatus.WATERING) {
                    new MaterialDialog.Builder(context).content(R.string.deviceSettingValveTestWateringDes).positiveText(R.string.okay).show();
                }else {
                    // The progress dialog stays open until the MQTT report arrives or the
                    // countdown ends.
                    progressDialog.setContent(getString(R.string.homeLoading)+"\n"+getString(R.string.deviceSettingValveTestLoadingDes));
                    progressDialog.show();
                    // initTask must run before schedule, because it replaces the Timer that
                    // stopTimer may have cancelled and builds the task to be scheduled. The task
                    // first runs after 10 ms and then once per second.
                    initTask();
                    recallTimer.schedule(task, 10, 1000);
                    // The reply comes back as a ReportDiagnosticStatus action through the callback
                    // set in setMqttCallback.
                    MqttAPI.requestDiagnosticStatus(currentDevice.serial);
                }
                break;
        }

    }

    /**
     * Renaming saves whatever name_text holds. The new name is written to the in-memory device
     * before the server call.
     */
    private void update() {
        if (currentDevice == null) return;
        String name = name_text.getText().toString().trim();
        currentDevice.name = name;
        progressDialog.setContent(getString(R.string.homeLoading));
        progressDialog.show();
        currentDevice.update(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                /* Reload data after update */
                CurrentDeviceGroup.load(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                        progressDialog.dismiss();
                        MqttAPI.notifyDeviceUpdate();
                        // Asks other screens listening on EventBus to refresh all their views with
                        // the reloaded group.
                        EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_load_all_view)));
                        DeviceDetailsActivity.this.finish();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        ToastUtil.showException(context, error);
                    }
                });
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ToastUtil.showException(context, error);
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of returned data is checked, not resultCode, before the name field is
        // overwritten.
        if (data == null) return;
        if (requestCode == CONTROLLER_NAME) {
            name_text.setText(data.getStringExtra(getString(R.string.intent_key_request_data)));
        }
    }

    private void setMqttCallback() {
        // Only the diagnostic report is acted on; connection events and MQTT failures are ignored
        // here.
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }

            @Override
            public void onFailure(String s, Throwable throwable) {

            }

            @Override
            public void onSuccess(String s, String action, String from, final String detailMsg) {
                // Messages with any other action are dropped, so other MQTT traffic leaves the
                // test waiting.
                if (action.equals(MqttAPI.Actions.ReportDiagnosticStatus.name())) {
                    progressDialog.dismiss();
                    // Stopping the countdown here keeps the timeout toast from appearing after a
                    // report has already been shown.
                    stopTimer();
                    String str_content = getString(R.string.discoverNoDataText);
                    JSONArray jsonArray = null;
                    // Two payload shapes are accepted: a "result" field holding JSON text that
                    // contains "results", or "results" at the top level. A parse error leaves the
                    // array null and the dialog shows the no-data text.
                    if (!TextUtils.isEmpty(detailMsg)) {
                        try {
                            JSONObject jsonObject = new JSONObject(detailMsg);
                            if(jsonObject.has("result")){
                                String result = jsonObject.getString("result");
                                JSONObject jsonOject = new JSONObject(result);
                                jsonArray = jsonOject.getJSONArray("results");
                            }else if(jsonObject.has("results")){
                                jsonArray = jsonObject.getJSONArray("results");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // If the array is missing or empty the no-data text is kept; otherwise each
                    // zone adds one "name: status" line.
                    if (jsonArray != null && jsonArray.length() > 0){
                        str_content = "";
                        for (int i=0; i<jsonArray.length(); i++) {
                            try {
                                JSONObject objectItem = jsonArray.getJSONObject(i);
                                // status and zone are converted through their text form, so both
                                // JSON numbers and numeric strings are accepted.
                                int zone_status = Integer.parseInt(String.valueOf(objectItem.get("status")));
                                int zone_index = Integer.parseInt(String.valueOf(objectItem.get("zone")));
                                // 0: normal, 1: Short, 2: Open
                                String status = "";
                                // Any status code other than 1 or 2 is shown as normal.
                                if(zone_status == 2){
                                    status = getString(R.string.ValveStatusOpen);
                                }else if(zone_status == 1){
                                    status = getString(R.string.ValveStatusShort);
                                }else {
                                    status = getString(R.string.ValveStatusNormal);
                                }
                                // Zone 0 is the master zone. Its line ends with a newline like
                                // the others.
                                if(zone_index == 0){
                                    str_content += getString(R.string.deviceSettingMasterZone)+": "+status+"\n";
                                }else {
                                    // Other zones are matched by index on this device, and an
                                    // index with no matching zone adds no line. If every entry is
                                    // skipped, the dialog content is empty.
                                    Zone testZone = Zone.getByIndex(currentDevice.id, zone_index);
                                    if(testZone != null) { str_content += testZone.name+": "+status+"\n"; }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    new MaterialDialog.Builder(context).title(R.string.deviceSettingValveTestCell)
                            .content(str_content).positiveText(R.string.okay).show();
                }
            }

            @Override
            public void onFailNetwork(VolleyError error) {
                ToastUtil.Show(context, getString(R.string.commonNetworkError));
            }
        });
    }

    private void initTask() {
        // A cancelled java.util.Timer cannot schedule again, so any old timer is stopped and a new
        // one is created for each test.
        if(recallTimer != null) stopTimer();
        recallTimer = new Timer();
        // timeout grows with the number of enabled zones
        recLen = (currentDevice.getEnabledZones().size()+1)*6 + SpriteConfig.mqttTimeout;
        task = new TimerTask() {
            @Override
            public void run() {
                // The failure path runs once recLen drops below zero, so a start value of 30 times
                // out on the 31st tick, about 31 seconds in.
                recLen--;
                if (recLen < 0) {
                    if(progressDialog != null) progressDialog.dismiss();
                    stopTimer();
                    // TimerTask.run executes on the Timer's own thread, so the toast is posted to
                    // the UI thread.
                    DeviceDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Show(context, getString(R.string.deviceSettingValveTestFailedDes));
                        }
                    });
                }
            }
        };
    }

    /**
     * Synchronized because it is called both from the main thread and from the timer thread when
     * the countdown expires.
     */
    private synchronized void stopTimer() {
        // Setting the fields to null makes repeated calls harmless and tells initTask that no
        // timer is running.
        if (recallTimer != null) { recallTimer.cancel(); recallTimer.purge(); recallTimer = null; }
        if (task != null){ task.cancel(); task = null; }
    }
}
