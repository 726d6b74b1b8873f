/*
 * Shows whether one device's or sensor's firmware needs an update, and runs the update through a
 * server check, an MQTT trigger and a stored countdown. onCreate reads the id from the intent.
 * initData fetches update info and subscribes to the unit's MQTT topic. initView then renders one
 * of three UpdateStatus states. After the user confirms in alertCheckUpdateDialog, the next
 * network-status MQTT message for that serial sends the firmware URL and saves a "true" flag and a
 * start time in SharedPreferences. While that record is within the model's time limit, a
 * one-second Timer counts down; when it runs out, or another network report arrives, the server is
 * asked again to decide success or failure.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.UpdateSetting;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.UnitManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener handles both the check row and the cancel button. Throughout the class device_id is
 * tested before sensor_id, so a positive device id wins when both are set.
 */
public class FirmwareCheckUpdateActivity extends BaseActivity implements View.OnClickListener {

    ImageView product_image;
    TextView check_update_firmware;
    TextView latest_version;
    TextView status_new_firmware;
    TextView status_updating_firmware;
    TextView setup_title;
    TextView setup_detail;
    /**
     * Two panels that the shown code always toggles together, so exactly one of them is visible.
     * The visibility of check_update_setup doubles as state: the MQTT callback sends the update
     * only while it is visible.
     */
    LinearLayout check_for_updates;
    LinearLayout check_update_setup;
    Button cancel_update_firmware;

    private Context mContext;
    private SharedPreferences sp;
    /**
     * Both ids default to -1 when the intent lacks them; only a positive value selects the device
     * or the sensor path.
     */
    private long sensor_id;
    private long device_id;
    /**
     * Latest answer from the server. It is null until the first fetch succeeds, and initView
     * dereferences it, which is why onMoonEvent checks it first.
     */
    private UpdateSetting firmwareUpdateInfo;
    private Sensor sensor;
    private Device device;

    /**
     * Per-unit preference keys: for example, device id 42 gives deviceUpdateFlag42 and
     * deviceUpdateTime42. They are set only in initView, so the preference helpers depend on
     * initView having run.
     */
    private String updateFlagKey;
    private String updateTimeKey;
    /**
     * Null until initView runs; checkForUpdates relies on this to know it must render first.
     */
    private UpdateStatus updateStatus;
    /**
     * Seconds an update may take. initView replaces this 600 default with 1200 for models
     * containing -Z and 300 for all others.
     */
    private int limitUpdateTime = 10 * 60;
    /**
     * Battery fraction below which an update is refused; it is compared directly with
     * battery_level.
     */
    private float limitBattery = 0.3f;
    private Timer updateFirmwareTimer = new Timer();
    /**
     * Seconds left in the update window; each timer tick lowers it by one.
     */
    private int secondCount = 0;
    private TimerTask task;
    private String TAG = "FirmwareCheckUpdateACT";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_check_update);
        bindView();
        // This registration is paired with the unregister in onDestroy; without it onMoonEvent
        // never fires.
        EventBus.getDefault().register(this);

        mContext = FirmwareCheckUpdateActivity.this;
        // 紀錄更新狀態
        sp = getSharedPreferences("update_firmware_data", Context.MODE_PRIVATE);

        sensor_id = getIntent().getLongExtra(getString(R.string.intent_key_common_sensor_id), -1);
        device_id = getIntent().getLongExtra(getString(R.string.intent_key_common_device_id), -1);
        bindExit();
        check_for_updates.setOnClickListener(this);
        cancel_update_firmware.setOnClickListener(this);

        // 因要從 server 抓裝置更新資料, 所以延後 initView()
        if (sensor_id > 0 || device_id > 0) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so that its task can't post checks after the activity is gone.
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-renders only for the load-all-view message, and only once update info exists, because
     * initView reads firmwareUpdateInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)  // 在ui执行
    public void onMoonEvent(MessageEvent event) {
        String msg = event.getMessage();
        Log.i(TAG, "receive msg: " + msg);
        if (getString(R.string.intent_need_load_all_view).equals(msg) && firmwareUpdateInfo != null) {
            initView();
        }
    }


    private void bindView() {
        product_image = findViewById(R.id.product_image);
        check_update_firmware = findViewById(R.id.check_update_firmware);
        check_for_updates = findViewById(R.id.check_for_updates);
        latest_version = findViewById(R.id.check_update_latest_version);
        status_new_firmware = findViewById(R.id.check_update_status_new);
        status_updating_firmware = findViewById(R.id.check_update_status_updating);
        check_update_setup = findViewById(R.id.check_update_setup);
        setup_title = findViewById(R.id.check_update_setup_title);
        setup_detail = findViewById(R.id.check_update_setup_detail);
        cancel_update_firmware = findViewById(R.id.cancel_update_firmware);
    }

    /**
     * Shows a blocking progress dialog and fetches update info for whichever id is positive,
     * device first. It then subscribes to that unit's MQTT topic, so the callback that initView
     * installs can receive its reports. On error only the dialog closes, which leaves updateStatus
     * null.
     */
    private void initData() {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(FirmwareCheckUpdateActivity.this)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        if (device_id > 0) {
            device = Device.get(device_id);
            // Only one of device and sensor stays non-null; checkForUpdates passes both to WebAPI,
            // and the null one marks the unused kind.
            sensor = null;
            WebAPI.firmwareCheckUpdate(Notification.DeviceType.DEVICE, device, null, mContext, new Response.Listener<UpdateSetting>() {
                @Override
                public void onResponse(UpdateSetting updateSetting) {
                    SpriteUtils.hideDialog(progressDialog);
                    firmwareUpdateInfo = updateSetting;
                    MqttAPI.subscribeToTopic(device.serial);
                    initView();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SpriteUtils.hideDialog(progressDialog);
                }
            });
        } else if (sensor_id > 0) {
            sensor = Sensor.get(sensor_id);
            device = null;
            WebAPI.firmwareCheckUpdate(Notification.DeviceType.SENSOR, null, sensor, mContext, new Response.Listener<UpdateSetting>() {
                @Override
                public void onResponse(UpdateSetting updateSetting) {
                    SpriteUtils.hideDialog(progressDialog);
                    firmwareUpdateInfo = updateSetting;
                    MqttAPI.subscribeToTopic(sensor.serial);
                    initView();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SpriteUtils.hideDialog(progressDialog);
                }
            });
        }
    }

    /**
     * Resets to the check panel and sets up the MQTT callback, keys, time limit and labels for the
     * current unit. It then derives updateStatus: UPDATING, with a countdown, when a stored "true"
     * flag is within the limit; otherwise WAIT or LATEST from need_update, after clearing any
     * expired or non-true record.
     */
    private void initView() {
        check_for_updates.setVisibility(View.VISIBLE);
        check_update_setup.setVisibility(View.GONE);
        if (device_id > 0) {
            setup_detail.setText(R.string.checkUpdateRestartDeviceDetail);
            setMqttCallbackConfirm(device.serial);
            // 更新最大時間限制
            limitUpdateTime = device.model.contains("-Z") ? 20 * 60 : 5 * 60;
            updateFlagKey = "deviceUpdateFlag" + Long.toString(device.id);
            updateTimeKey = "deviceUpdateTime" + Long.toString(device.id);
            check_update_firmware.setText(getString(R.string.softVersionCell) + " " + device.sw_version);
            product_image.setImageResource(device.model.contains("-Z") ? R.drawable.icon_zigbee_valve_small : R.drawable.icon_valve_small);

            // 已經按下更新按鈕且未超過更新時間限制
            if (getUpateFlag() != "" && getUpateTime() != "") {
                // This uses the same timestamp pattern that setUpdateTime stores, so both must
                // change together. Example: a diff of 1100 against a 1200 limit resumes UPDATING,
                // while 1300 falls to the else branch and clears the record.
                int diffTime = SpriteUtils.timeDiffInSeconds(new Date(), DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", getUpateTime()));
                if (getUpateFlag().equals("true") && diffTime <= limitUpdateTime) {
                    updateStatus = UpdateStatus.UPDATING;

                    initTask();
                    // The first tick comes after 10 ms, then one every second. initTask must come
                    // first because it builds the new timer and task that this call schedules.
                    updateFirmwareTimer.schedule(task, 10, 1000);
                } else {
                    // Removing the stale record means the next render starts from the server's
                    // need_update alone.
                    clearUpateFirmwareDate();
                    updateStatus = (firmwareUpdateInfo.need_update) ? UpdateStatus.WAIT : UpdateStatus.LATEST;
                }
            } else {
                updateStatus = (firmwareUpdateInfo.need_update) ? UpdateStatus.WAIT : UpdateStatus.LATEST;
            }
        } else if (sensor_id > 0) {
            setup_detail.setText(R.string.checkUpdateRestartSensorDetail);
            setMqttCallbackConfirm(sensor.serial);
            // 更新最大時間限制
            limitUpdateTime = sensor.model.contains("-Z") ? 20 * 60 : 5 * 60;
            updateFlagKey = "sensorUpdateFlag" + Long.toString(sensor.id);
            updateTimeKey = "sensorUpdateTime" + Long.toString(sensor.id);
            check_update_firmware.setText(getString(R.string.softVersionCell) + " " + sensor.sw_version);
            product_image.setImageResource(sensor.model.contains("-Z") ? R.drawable.icon_zigbee_sensor_small : R.drawable.sensor_image);

            // 已經按下更新按鈕且未超過更新時間限制
            if (getUpateFlag() != "" && getUpateTime() != "") {
                // Same resume rule as the device branch, with the sensor's own limit and keys.
                int diffTime = SpriteUtils.timeDiffInSeconds(new Date(), DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", getUpateTime()));
                if (getUpateFlag().equals("true") && diffTime <= limitUpdateTime) {
                    updateStatus = UpdateStatus.UPDATING;
                    initTask();
                    updateFirmwareTimer.schedule(task, 10, 1000);
                } else {
                    clearUpateFirmwareDate();
                    updateStatus = (firmwareUpdateInfo.need_update) ? UpdateStatus.WAIT : UpdateStatus.LATEST;
                }
            } else {
                updateStatus = (firmwareUpdateInfo.need_update) ? UpdateStatus.WAIT : UpdateStatus.LATEST;
            }
        }

        // Exactly one of the three status labels ends up visible.
        latest_version.setVisibility(updateStatus == UpdateStatus.LATEST ? View.VISIBLE : View.GONE);
        status_new_firmware.setVisibility(updateStatus == UpdateStatus.WAIT ? View.VISIBLE : View.GONE);
        status_updating_firmware.setVisibility(updateStatus == UpdateStatus.UPDATING ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_for_updates:
                checkForUpdates();
                break;
            // Goes back to the check panel without touching the stored record. With the setup
            // panel hidden, MQTT reports no longer start an update.
            case R.id.cancel_update_firmware:
                check_for_updates.setVisibility(View.VISIBLE);
                check_update_setup.setVisibility(View.GONE);
                break;
        }
    }

    private void checkForUpdates() {
        // DEVICE is only a default. If neither id is positive, the battery stays at -1, which is
        // below limitBattery.
        Notification.DeviceType type = Notification.DeviceType.DEVICE;
        float batteryLevel = -1;
        if (device_id > 0) {
            type = Notification.DeviceType.DEVICE;
            batteryLevel = device.battery_level;
        } else if (sensor_id > 0) {
            type = Notification.DeviceType.SENSOR;
            batteryLevel = sensor.battery_level;
        }

        // This pre-check applies only in WAIT. For example, a battery_level of 0.25 is below 0.3,
        // so a dialog shows both levels and nothing is fetched. For null or other states the
        // server is asked first.
        if (batteryLevel < limitBattery && updateStatus == UpdateStatus.WAIT) {
            new MaterialDialog.Builder(mContext)
                    .content(String.format(getString(R.string.checkUpdateBatteryLevelPromptForAndroid), SpriteUtils.getRealBatteryLevel(batteryLevel) + UnitManager.getPercentage(), SpriteUtils.getRealBatteryLevel(limitBattery) + UnitManager.getPercentage()))
                    .positiveText(R.string.okay)
                    .show();
            return;
        }
        final MaterialDialog progressDialog = new MaterialDialog.Builder(FirmwareCheckUpdateActivity.this)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        // Copied into a final local so that the anonymous listener can read it.
        final float currentBattery = batteryLevel;
        WebAPI.firmwareCheckUpdate(type, device, sensor, mContext, new Response.Listener<UpdateSetting>() {
            @Override
            public void onResponse(UpdateSetting response) {
                SpriteUtils.hideDialog(progressDialog);
                firmwareUpdateInfo = response;
                // The status is null when the first fetch failed; rendering now gives
                // alertCheckUpdateDialog a state to switch on.
                if (updateStatus == null) {
                    initView();
                }
                // Repeats the battery rule with fresh data, but skips it while UPDATING so the
                // user still gets the continue message.
                if (firmwareUpdateInfo.need_update && updateStatus != UpdateStatus.UPDATING && currentBattery < limitBattery) {
                    new MaterialDialog.Builder(mContext)
                            .content(String.format(getString(R.string.checkUpdateBatteryLevelPromptForAndroid), SpriteUtils.getRealBatteryLevel(currentBattery) + UnitManager.getPercentage(), SpriteUtils.getRealBatteryLevel(limitBattery) + UnitManager.getPercentage()))
                            .positiveText(R.string.okay)
                            .show();
                    return;
                }
                alertCheckUpdateDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progressDialog);
            }
        });
    }

    /**
     * With an update available, WAIT and LATEST both ask for confirmation, while UPDATING only
     * says the update is still running. Without one, it clears the stored record, re-renders as
     * LATEST and reports that the firmware is current.
     */
    private void alertCheckUpdateDialog() {
        if (firmwareUpdateInfo.need_update) {
            switch (updateStatus) {
                case WAIT:
                case LATEST:
                    new MaterialDialog.Builder(mContext)
                            .content(String.format(getString(R.string.checkUpdateConfirmForAndroid), firmwareUpdateInfo.version))
                            .negativeText(R.string.ignore)
                            .positiveText(R.string.update)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Showing the setup panel arms the MQTT path: the next
                                    // network-status report for this serial starts the update.
                                    check_for_updates.setVisibility(View.GONE);
                                    check_update_setup.setVisibility(View.VISIBLE);
                                }
                            })
                            .show();
                    break;
                case UPDATING:
                    new MaterialDialog.Builder(mContext)
                            .content(R.string.checkUpdateFirmwareUpdatingStatus)
                            .positiveText(R.string.checkUpdateContinue)
                            .show();
                    break;
            }
        } else {
            // Clearing comes before initView so that it renders LATEST instead of resuming a
            // countdown.
            clearUpateFirmwareDate();
            initView();
            new MaterialDialog.Builder(mContext)
                    .content(R.string.checkUpdateFirmwareLatestStatus)
                    .positiveText(R.string.okay)
                    .show();
        }
    }

    /**
     * A cancelled java.util.Timer can't be scheduled again, so any old timer and task are stopped
     * and a fresh Timer is built each time.
     */
    private void initTask() {
        if (updateFirmwareTimer != null) {
            stopTimer();
        }

        updateFirmwareTimer = new Timer();
        // Remaining ticks are the limit minus the stored diff. For example, a limit of 300 and a
        // diff of 60 gives 240, so the check runs after about 241 seconds.
        secondCount = limitUpdateTime - SpriteUtils.timeDiffInSeconds(new Date(), DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", getUpateTime()));
        task = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the dialog and the web request are
                // posted to the UI thread.
                secondCount--;
                if (secondCount < 0) {
                    // Stopping before posting means the final check is posted only once.
                    stopTimer();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (device_id > 0) {
                                deviceFirmwareCheckUpdate();
                            } else if (sensor_id > 0) {
                                sensorFirmwareCheckUpdate();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * The null checks let this run repeatedly, for example when the task has already stopped
     * itself and onDestroy calls it again.
     */
    private void stopTimer() {
        if (updateFirmwareTimer != null) {
            updateFirmwareTimer.cancel();
            updateFirmwareTimer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Replaces the MQTT message callback with one bound to this serial. Only ReportNetworkStatus
     * messages whose payload contains the serial are acted on.
     */
    private void setMqttCallbackConfirm(String serial) {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String serverURI, String deviceOnlineStatus, String payload, String msg) {
                Log.e(TAG, "=success getMessage callback===" + deviceOnlineStatus);

                if (deviceOnlineStatus.equals(MqttAPI.Actions.ReportNetworkStatus.toString()) && payload.contains(serial)) {
                    if (device_id > 0) {
                        // A visible setup panel means the user confirmed. The code sends the
                        // firmware URL, then stores the flag and time before initView, which reads
                        // them, switches to UPDATING and starts the countdown.
                        if (check_update_setup.getVisibility() == View.VISIBLE) {
                            MqttAPI.notifyDeviceFirmwareUpdate(device.serial, device.model.contains("-Z"), firmwareUpdateInfo.url);
                            setUpdateFlag("true");
                            setUpdateTime(DateStringUtil.getDateString("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", new Date()));
                            initView();
                        } else if (updateStatus == UpdateStatus.UPDATING) {
                            stopTimer();
                            deviceFirmwareCheckUpdate();
                        }
                    } else if (sensor_id > 0) {
                        if (check_update_setup.getVisibility() == View.VISIBLE) {
                            MqttAPI.notifySensorFirmwareUpdate(sensor.serial, sensor.model.contains("-Z"), firmwareUpdateInfo.url);
                            setUpdateFlag("true");
                            setUpdateTime(DateStringUtil.getDateString("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", new Date()));
                            initView();
                        } else if (updateStatus == UpdateStatus.UPDATING) {
                            stopTimer();
                            sensorFirmwareCheckUpdate();
                        }
                    }
                }
            }

            @Override
            public void onFailure(String s, Throwable throwable) {
                Log.e(TAG, "mqtt failure: " + s);
            }

            @Override
            public void onFailNetwork(VolleyError error) {
                Log.e(TAG, "mqtt onFailNetwork: " + error);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // After a reconnect, the callback subscribes to this serial again so its reports
                // keep arriving.
                if (reconnect) {
                    Log.e(TAG, "reconnect");
                    MqttAPI.subscribeToTopic(serial);
                }
            }
        });
    }


    /**
     * 單機確認更新
     */
    private void deviceFirmwareCheckUpdate() {
        // Clears the stored record before initView so it renders WAIT or LATEST. It then reports
        // failure if the server still lists an update, and success otherwise. On error it only
        // re-renders, and initView resumes or clears the record by its age.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(FirmwareCheckUpdateActivity.this)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.firmwareCheckUpdate(Notification.DeviceType.DEVICE, device, null, mContext, new Response.Listener<UpdateSetting>() {
            @Override
            public void onResponse(UpdateSetting updateSetting) {
                SpriteUtils.hideDialog(progressDialog);
                firmwareUpdateInfo = updateSetting;
                clearUpateFirmwareDate();
                initView();
                if (firmwareUpdateInfo.need_update) {
                    new MaterialDialog.Builder(mContext)
                            .content(R.string.checkUpdateFail)
                            .positiveText(R.string.okay)
                            .show();
                } else {
                    new MaterialDialog.Builder(mContext)
                            .content(R.string.checkUpdateSuccess)
                            .positiveText(R.string.okay)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progressDialog);
                initView();
            }
        });
    }

    /**
     * 感測器確認更新
     */
    private void sensorFirmwareCheckUpdate() {
        // Same flow as deviceFirmwareCheckUpdate, using the SENSOR type and the sensor object.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(FirmwareCheckUpdateActivity.this)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.firmwareCheckUpdate(Notification.DeviceType.SENSOR, null, sensor, mContext, new Response.Listener<UpdateSetting>() {
            @Override
            public void onResponse(UpdateSetting updateSetting) {
                SpriteUtils.hideDialog(progressDialog);
                firmwareUpdateInfo = updateSetting;
                clearUpateFirmwareDate();
                initView();
                if (firmwareUpdateInfo.need_update) {
                    new MaterialDialog.Builder(mContext)
                            .content(R.string.checkUpdateFail)
                            .positiveText(R.string.okay)
                            .show();
                } else {
                    new MaterialDialog.Builder(mContext)
                            .content(R.string.checkUpdateSuccess)
                            .positiveText(R.string.okay)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progressDialog);
                initView();
            }
        });
    }


    private void setUpdateFlag(String flag) {
        // apply updates the in-memory preferences at once, so the initView that follows the MQTT
        // trigger already sees the flag.
        sp.edit().putString(updateFlagKey, flag).apply();
    }

    private void setUpdateTime(String time) {
        sp.edit().putString(updateTimeKey, time).apply();
    }

    private String getUpateFlag() {
        // An empty string means this unit has no stored update record.
        return sp.getString(updateFlagKey, "");
    }

    private String getUpateTime() {
        return sp.getString(updateTimeKey, "");
    }

    private void clearUpateFirmwareDate() {
        SharedPreferences.Editor editor = sp.edit();
        // Both keys are removed together so that a flag is never left without its time, and commit
        // writes them synchronously.
        editor.remove(updateFlagKey).remove(updateTimeKey).commit();
    }

    /**
     * WAIT means an update is available, UPDATING means a countdown is running, and LATEST means
     * the firmware is current; initView shows one label for each.
     */
    enum UpdateStatus {
        WAIT(0),
        UPDATING(1),
        LATEST(2);
        private int val;

        private UpdateStatus(int val) {
            this.val = val;
        }

        public int toValue() {
            return this.val;
        }
    }

}
