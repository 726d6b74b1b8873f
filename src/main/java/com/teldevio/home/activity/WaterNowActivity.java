/*
 * Drives the water-now screen for the current device group. It starts and stops manual watering
 * either through server requests or over Bluetooth, depending on the isBle intent extra. onCreate
 * loads the schedule when the cache is stale. initView then picks the Bluetooth or server drawing
 * path; each works out waterStatus, the title and which controls show, and fills the zone grid
 * through WaterNowZoneAdapter. The all-zones duration in time is changed with the plus and minus
 * buttons or a wheel dialog and copied into every zone. Start reads durations back from the grid
 * rows. Server requests run under a one-second countdown Timer that closes the progress dialog on
 * timeout, while EventBus messages stop that timer and reload or redraw the page.
 */
package com.teldevio.home.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.adapter.WaterNowZoneAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.spriteData.AppData;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.CurrentWateringSchedule;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.WateringTaskManager;
import com.teldevio.home.utils.ble.BluetoothEvent;
import com.teldevio.home.view.TimerTextView1;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Water now page
 */
public class WaterNowActivity extends BaseActivity implements View.OnClickListener, TimerTextView1.TimeStop {

    private static final String TAG = "WaterNowActivity";
    /**
     * Same instance as this, set in onCreate. It is used as the Context for dialogs, toasts and
     * the adapter, including inside callbacks and the timer thread.
     */
    private WaterNowActivity mContext;

    /**
     * Recomputed by getWaterStatus or getWaterStatusForBle on every redraw. stopWiFiWatering reads
     * it to choose between stopping a water-now run and skipping the running schedule.
     */
    private CurrentDeviceGroup.WaterStatus waterStatus;
    private WaterNowZoneAdapter zoneAdapter;
    private WheelView wheelView;
    /**
     * All-zones duration in minutes. Pump groups use fractions for seconds, e.g. 0.5 for 30
     * seconds; zero means no duration has been chosen.
     */
    private double time = 0.0;
    private CurrentDeviceGroup currentDeviceGroup;

    /**
     * One dialog serves the loading, communicating and delayed-start messages; its content is set
     * again before each show.
     */
    private MaterialDialog progressDialog;
    /**
     * Replaced by initTask before each timed request and set to null by stopTimer, so any code
     * that schedules on it must call initTask first.
     */
    Timer waterTimer = new Timer();
    /**
     * Seconds left before the pending request counts as timed out; the timer thread decrements it
     * once per second.
     */
    private int recLen = SpriteConfig.mqttTimeout;
    private TimerTask task;

    /**
     * True when the all-zones time from the top cell applies to every zone; false when each zone
     * keeps its own duration in the grid.
     */
    private boolean isUseTopCellTimerButton = false;

    /**
     * Read from the launching intent; it selects the Bluetooth path instead of the server path for
     * every load, start and stop.
     */
    private boolean isBle = false;
    /**
     * Last known link state, queried only when isBle is true. It also decides whether the stop
     * button shows and what waterNowAvailable returns.
     */
    private boolean isBleConnect = false;

    //View Elements
    TextView top_cell_name;
    ImageButton zone_time_minus;
    ImageButton zone_time_plus;
    TextView zones_time_text;
    LinearLayout btn_view;
    GridView item_zone_list;
    ImageView start_water_btn;
    Button stop_water_btn;
    CardView zones_control_view;

    /**
     * Views are bound first because every later step touches them. The progress dialog is built
     * before initDataView, which may show it. isBle is read before initDataView and initListener,
     * since both branch on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_now);
        bindView();
        EventBus.getDefault().register(this);

        mContext = WaterNowActivity.this;

        progressDialog = new MaterialDialog.Builder(mContext)
                .content(R.string.zoneWaternowCommunicating)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .build();

        isBle = getIntent().getBooleanExtra("isBle", false);
        if (isBle) {
            isBleConnect = BleAPI.isConnect();
        }
        initDataView();
        initListener();
        bindExit();
    }

    /**
     * Stopping the timer keeps a pending timeout from dismissing the dialog and toasting after the
     * page is gone. Unregistering pairs with the register call in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Device changes arrive as EventBus messages on the main thread. A schedule-reload message
     * ends the timeout and reloads the schedule, and reloadView's callbacks close the progress
     * dialog. Device-status and BLE-home messages only redraw from data already held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent messageEvent) {
        String msg = messageEvent.getMessage();
        Log.i(TAG, "receive msg: " + msg);
        if (getString(R.string.intent_need_load_schedule_view).equals(msg)) {
            stopTimer();
            Device device = CurrentDeviceGroup.getCurrent().getMasterDevice();
            long delayTime = 0;
            // For a Zigbee master device the reload waits 5000 ms; every other case reloads with
            // zero delay.
            if (device != null && device.isZigbeeDevice(device.model)) {
                delayTime = 5000;
            }
            // This Handler is created on the main thread, so the reload runs on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadView();
                }
            }, delayTime);
        } else if (getString(R.string.intent_key_device_status).equals(msg) ||
                getString(R.string.intent_need_load_home_with_ble_view).equals(msg)) {
            stopTimer();
            initView();
        }
    }

    /**
     * Bluetooth link events matter only on the BLE path. Each handled event refreshes the cached
     * link state from BleAPI before redrawing, so the stop and start buttons follow the link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(BluetoothEvent messageEvent) {
        int eventType = messageEvent.getEventType();
        switch (eventType) {
            // A connect event is acted on only while the page holds the link as down, and Bluetooth
            // off or disconnect only while it holds it as up. Repeated events of one kind therefore
            // do not redraw the page again.
            case BluetoothEvent.DEVICE_CONNECTED:
                if (isBle && !isBleConnect) {
                    isBleConnect = BleAPI.isConnect();
                    initBLEDeviceView();
                }
                break;
            case BluetoothEvent.STATE_OFF:
            case BluetoothEvent.DEVICE_DISCONNECTED:
                if (isBle && isBleConnect) {
                    isBleConnect = BleAPI.isConnect();
                    initBLEDeviceView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when a TimerTextView1 countdown stops. Marking the schedule cache invalid makes the
     * next initDataView reload it, while the page is redrawn now from current data.
     */
    @Override
    public void setDate() {
        Cache.validSchedule = false;
        initView();
    }

    private void bindView() {
        fitBothBars();
        top_cell_name = (TextView) findViewById(R.id.top_cell_name);
        zone_time_minus = (ImageButton)findViewById(R.id.zones_time_minus);
        zone_time_plus = (ImageButton)findViewById(R.id.zones_time_plus);
        zones_time_text = (TextView)findViewById(R.id.zones_time_text);
        item_zone_list = (GridView) findViewById(R.id.item_zone_list);
        btn_view = (LinearLayout) findViewById(R.id.btn_view);
        start_water_btn = (ImageView) findViewById(R.id.start_water_icon);
        stop_water_btn = (Button) findViewById(R.id.stop_water_btn);
        zones_control_view = (CardView)findViewById(R.id.zones_control_view);
    }

    /**
     * With a valid cached schedule the page draws at once. Otherwise the loading dialog shows and
     * the view is drawn only after Schedule.load succeeds. On failure the dialog closes, the error
     * is shown and the page is left undrawn.
     */
    public void initDataView() {
        if (!Cache.validSchedule) {
            progressDialog.setContent(getString(R.string.homeLoading));
            progressDialog.show();
            // initial schedule information
            Schedule.load(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    initView();
                    progressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    ToastUtil.showException(mContext, error);
                }
            });
        } else {
            initView();
        }
    }

    /**
     * Unlike initDataView, this ignores the cache and does not show the dialog itself. Its
     * callbacks dismiss whichever dialog a start or stop request left open.
     */
    public void reloadView() {
        Schedule.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                initView();
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ToastUtil.showException(mContext, error);
            }
        });
    }

    /**
     * Both paths recompute waterStatus before drawing, so code that reads it sees the state from
     * the latest initView.
     */
    public void initView() {
        if (isBle) {
            initBLEDeviceView();
        } else {
            initWiFiDeviceView();
        }
    }

    /**
     * Redraws the page for a server-connected group using CurrentDeviceGroup.
     */
    private void initWiFiDeviceView() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        getWaterStatus();

        // When idle, the stop button is hidden and focus moves to the time label. The all-zones
        // control appears only with two or more enabled zones: 2 zones show it, 1 zone hides it.
        if (waterStatus == CurrentDeviceGroup.WaterStatus.IDLE) {
            setTitle(getString(R.string.homeCellWaterNow));
            btn_view.setVisibility(View.GONE);
            zones_time_text.setFocusable(true);
            zones_time_text.setFocusableInTouchMode(true);
            zones_time_text.requestFocus();

            int selectedZonesNum = currentDeviceGroup.getEnabledZones().size();
            if (selectedZonesNum > 1) {
                zones_control_view.setVisibility(View.VISIBLE);
            } else {
                zones_control_view.setVisibility(View.GONE);
            }
        } else {
            // While watering, the title names what is running: the smart header, or the fixed
            // program found by schedule.reason. When no program matches, the title is left
            // unchanged. Any other source, or no schedule, gives the water-now title.
            Schedule schedule = currentDeviceGroup.getWateringSchedule();
            if (schedule != null) {
                if (schedule.source == Schedule.ScheduleType.SMART) {
                    setTitle(getString(R.string.scheduleSmartHeader));
                } else if (schedule.source == Schedule.ScheduleType.FIX) {
                    Program program = Program.get(schedule.reason);
                    if (program != null) {
                        setTitle(program.name);
                    }
                } else {
                    setTitle(getString(R.string.homeCellWaterNow));
                }
            } else {
                setTitle(getString(R.string.homeCellWaterNow));
            }

            btn_view.setVisibility(View.VISIBLE);
            // A pending water-now run can be cancelled before it starts, so the button reads
            // cancel instead of stop.
            if (waterStatus == CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING) {
                stop_water_btn.setText(getString(R.string.manualRunCancelWatering));
            } else {
                stop_water_btn.setText(getString(R.string.scheduleStopWatering));
            }
            zones_control_view.setVisibility(View.GONE);
        }
        zones_time_text.setText("--:--");
        // The first draw builds the adapter. Later draws reset the all-zones time to the
        // placeholder and zero, refresh the existing adapter and recompute the grid height from
        // its children.
        if (zoneAdapter == null) {
            setAllZonesWaterTime();
        } else {
            setTopCell(false);
            zoneAdapter.notifyDataSetChanged();
            ViewUtil.setGridViewHeightBasedOnChildren(item_zone_list);
        }
    }

    /**
     * Follows the same layout rules as initWiFiDeviceView, with three differences. Status and the
     * running schedule come from WateringTaskManager, there is no pending state, and the stop
     * button shows only while the Bluetooth link is up.
     */
    private void initBLEDeviceView() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        getWaterStatusForBle();

        if (waterStatus == CurrentDeviceGroup.WaterStatus.IDLE) {
            setTitle(getString(R.string.homeCellWaterNow));
            btn_view.setVisibility(View.GONE);
            zones_time_text.setFocusable(true);
            zones_time_text.setFocusableInTouchMode(true);
            zones_time_text.requestFocus();

            int selectedZonesNum = currentDeviceGroup.getEnabledZones().size();
            if (selectedZonesNum > 1) {
                zones_control_view.setVisibility(View.VISIBLE);
            } else {
                zones_control_view.setVisibility(View.GONE);
            }
        } else {
            Schedule schedule = WateringTaskManager.getInstance().getWateringSchedule();
            if (schedule != null) {
                if (schedule.source == Schedule.ScheduleType.SMART) {
                    setTitle(getString(R.string.scheduleSmartHeader));
                } else if (schedule.source == Schedule.ScheduleType.FIX) {
                    Program program = Program.get(schedule.reason);
                    if (program != null) {
                        setTitle(program.name);
                    }
                } else {
                    setTitle(getString(R.string.homeCellWaterNow));
                }
            } else {
                setTitle(getString(R.string.homeCellWaterNow));
            }

            btn_view.setVisibility(isBleConnect ? View.VISIBLE : View.GONE);
            stop_water_btn.setText(getString(R.string.scheduleStopWatering));
            zones_control_view.setVisibility(View.GONE);
        }
        zones_time_text.setText("--:--");
        if (zoneAdapter == null) {
            setAllZonesWaterTime();
        } else {
            setTopCell(false);
            zoneAdapter.notifyDataSetChanged();
            ViewUtil.setGridViewHeightBasedOnChildren(item_zone_list);
        }
    }

    private void initListener() {
        zone_time_minus.setOnClickListener(this);
        zone_time_plus.setOnClickListener(this);
        zones_time_text.setOnClickListener(this);
        start_water_btn.setOnClickListener(this);
        stop_water_btn.setOnClickListener(this);
        // waterNowAvailable is checked once, here. When water now is unavailable, the time label
        // is struck through, the start icon is hidden and the time controls stop taking clicks.
        if (waterNowAvailable()) {
            zones_time_text.setPaintFlags(0);
            zones_time_text.setClickable(true);
            zone_time_plus.setClickable(true);
            zone_time_minus.setClickable(true);
        } else {
            zones_time_text.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            start_water_btn.setVisibility(View.GONE);
            zones_time_text.setClickable(false);
            zone_time_plus.setClickable(false);
            zone_time_minus.setClickable(false);
        }
    }

    /**
     * Dispatches by view id: the start icon, the stop button, the minus and plus steppers, and the
     * time label, which opens the wheel dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_water_icon: {
                startWateringForAllZones();
                break;
            }
            case R.id.stop_water_btn: {
                stopWatering();
                break;
            }
            case R.id.zones_time_minus: {
                isUseTopCellTimerButton = true;
                // While the label shows the placeholder and time is zero, a press leaves time at
                // zero but still switches the page into top-cell mode.
                if(zones_time_text.getText().equals("--:--") && time==0){
                    time = 0.0;
                } else {
                    //check water time
                    if (time <= 0) {
                        time = 60;
                    } else if (time > 1
                            || currentDeviceGroup.device_type != DeviceGroup.GroupSerial.PUMP){
                        time -= 1;
                    } else {
                        //pump device when < 1min water now duration
                        double totalSecond = Math.round(time * 60);
                        double nextSecond = totalSecond - 5;
                        time = AppData.findApproximation((nextSecond)/60);
                    }
                }
                zones_time_text.setText(ViewUtil.getTimeText(time));
                // isUseTopCellTimerButton was just set, so this also copies time into every zone
                // and rebuilds the grid.
                setAllZonesWaterTime();
                break;
            }
            case R.id.zones_time_plus: {
                isUseTopCellTimerButton = true;
                if(zones_time_text.getText().equals("--:--") && time==0) {
                    time = 0.0;
                } else {
                    //check water time
                    if (time >= 60.0) {
                        time = 0.0;
                    } else if (time < 1
                            && currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP) {
                        // Pump groups under one minute step in seconds: 10 s up from zero, 5 s
                        // otherwise. For example, 0.5 min is 30 s, the next value is 35 s, and
                        // 35/60 is passed through AppData.findApproximation. At one minute or
                        // more, and on non-pump groups, plus adds one minute.
                        double totalSecond = Math.round(time * 60);
                        double nextSecond = totalSecond + (time == 0.0 ? 10 : 5);
                        time = AppData.findApproximation((nextSecond)/60);
                    } else {
                        time += 1;
                    }
                }
                zones_time_text.setText(ViewUtil.getTimeText(time));
                setAllZonesWaterTime();
                break;
            }
            case R.id.zones_time_text: {
                showWateringTimeView();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The timeout timer starts before the request, so an unanswered request still closes the
     * dialog after SpriteConfig.mqttTimeout seconds. initTask must run first because stopTimer
     * leaves waterTimer null.
     */
    private void stopWatering() {
        Log.i(TAG, "stop water");
        initTask();
        waterTimer.schedule(task, 10, 1000);

        progressDialog.setContent(getString(R.string.zoneWaternowCommunicating));
        progressDialog.show();
        if (!isBle) {
            stopWiFiWatering();
        } else {
            stopBleWatering();
        }
    }

    private void stopWiFiWatering() {
        // Water-now runs, pending or active, are stopped, while a running schedule is skipped.
        // Both success callbacks are empty, so the EventBus path in onMoonEvent or the timeout
        // ends the dialog and timer. Errors end both at once and show the error.
        if (waterStatus == CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING ||
                waterStatus == CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE) {
            Schedule.stopWaterNow(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    stopTimer();
                    ToastUtil.showException(mContext, error);
                }
            });
        } else if (waterStatus == CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE) {
            currentDeviceGroup.getWateringSchedule().skip(Schedule.ScheduleSkipType.SCHEDULE,
                    new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            stopTimer();
                            ToastUtil.showException(mContext, error);
                        }
                    });
        }
    }

    private void stopBleWatering() {
        Schedule schedule = WateringTaskManager.getInstance().getWateringSchedule();
        // isManual records the source of the schedule running when stop is pressed.
        boolean isManual = schedule != null && schedule.source == Schedule.ScheduleType.MANUAL;
        BleAPI.notifyStopWatering(result -> {
            // When the stop succeeds on a manual run, the manual program is also disabled and
            // saved. Every outcome, including a failed stop or a failed save, ends the dialog and
            // timer and redraws the page.
            if (result) {
                if (isManual) {
                    Program manualProgram = Program.getManualProgram();
                    manualProgram.enabled = false;
                    manualProgram.update(isBle, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            progressDialog.dismiss();
                            stopTimer();
                            initView();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.showException(mContext, error);
                            progressDialog.dismiss();
                            stopTimer();
                            initView();
                        }
                    });
                } else {
                    progressDialog.dismiss();
                    stopTimer();
                    initView();
                }
            } else {
                progressDialog.dismiss();
                stopTimer();
                initView();
            }
        });
    }

    /**
     * Reads each zone's duration back from the grid rows, matching row index to the enabled-zone
     * list by position. Only zones with a positive time are kept.
     */
    private void startWateringForAllZones() {
        List<Long> zoneIds = new ArrayList<Long>();
        List<Double> durations = new ArrayList<Double>();
        List<Zone> zones = Zone.getEnabledZones();
        double allDurationTime = 0d;
        for (int index=0; index < zones.size(); index++) {
            View childView = item_zone_list.getChildAt(index);
            WaterNowZoneAdapter.ViewHolder holder = (WaterNowZoneAdapter.ViewHolder) childView.getTag();
            // Row text has the form "minutes:seconds". When the seconds part is "00", the minutes
            // part is the duration: "5:00" gives 5.0. Otherwise only the seconds part is used:
            // "0:30" gives 0.5 before AppData.findApproximation.
            String timeText = holder.timeText.getText().toString().trim();
            String[] times = timeText.split(":");
            double waterTime;
            if(times[1].equals("00")) {
                waterTime = Double.parseDouble(times[0]);
            } else {
                waterTime = Double.parseDouble(times[1])/60;
                waterTime =  AppData.findApproximation(waterTime);
            }
            if(waterTime > 0.0) {
                zoneIds.add(zones.get(index).id);
                durations.add(waterTime);
                allDurationTime+= waterTime;
            }
        }
        startWatering(zoneIds, durations, allDurationTime);
    }

    /**
     * Nothing is sent when the total is zero or below. The lists become index-aligned primitive
     * arrays, so zone zids[i] runs for runningTimes[i] minutes.
     */
    public void startWatering(List<Long> zoneIds, List<Double> durations, double allDurationTime) {
        Log.i(TAG, "start water");
        if(allDurationTime > 0) {
            long [] zids = new long[zoneIds.size()];
            for (int i = 0; i < zoneIds.size(); i++) {
                zids[i] = zoneIds.get(i);
            }
            double [] runningTimes = new double[durations.size()];
            for (int i = 0; i < durations.size(); i++) {
                runningTimes[i] = durations.get(i);
            }

            if (isBle) {
                Program manualProgram = Program.getManualProgram();
                // On Bluetooth the run is carried by the manual program; without one, pressing
                // start does nothing.
                if (manualProgram == null) {
                    return;
                }
                progressDialog.setContent(R.string.zoneWaternowCommunicating);
                progressDialog.show();
                // The program is set to start now, enabled, with an end date one day later from
                // SpriteUtils.addDays, then saved. Programs are pushed to the device through
                // BleAPI only after the save succeeds, and a failed push shows a dialog.
                manualProgram.start_time = new Date();
                manualProgram.durations = runningTimes;
                manualProgram.start_on = new Date();
                manualProgram.end_on = SpriteUtils.addDays(manualProgram.start_on, 1);
                manualProgram.enabled = true;
                manualProgram.update(
                        isBle,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                BleAPI.updatePrograms(result -> {
                                    if (!result) {
                                        progressDialog.dismiss();
                                        // prompt programs update failed
                                        new MaterialDialog.Builder(mContext)
                                                .content(getString(R.string.bleUpdateFailed))
                                                .positiveText(R.string.okay)
                                                .show();
                                    } else {
                                        progressDialog.dismiss();
                                        initBLEDeviceView();
                                    }
                                });
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.showException(mContext, error);
                                progressDialog.dismiss();
                                stopTimer();
                            }
                        }
                );
            } else {
                // Minutes the server should delay the run. Only a sleeping PIXIE group gets a
                // delay: the minutes until its next sync, clamped to zero when negative, plus one
                // when SpriteConfig.safeDelayedWaternow is set. For example, a difference of 4
                // gives 5.
                int approxDelayTimeMin = 0;
                // delay water now duration
                if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE) {
                    if (currentDeviceGroup.status() == Device.DeviceStatus.SLEEPING) {
                        Date nowDate = new Date();
                        approxDelayTimeMin = SpriteUtils.timeDiffInMinutes(DateStringUtil.getUtcTime(currentDeviceGroup.next_sync().utc),
                                nowDate);
                        if (approxDelayTimeMin < 0) {
                            approxDelayTimeMin = 0;
                        } else if (SpriteConfig.safeDelayedWaternow) {
                            approxDelayTimeMin+=1;
                        }
                    }
                }
                // The dialog names the delay, with the singular unit only for 1, e.g. "5 minutes".
                if (approxDelayTimeMin > 0) {
                    String timeText;
                    if (approxDelayTimeMin <= 1) {
                        timeText = approxDelayTimeMin + " " + mContext.getString(R.string.minuteLowerCase);
                    } else {
                        timeText = approxDelayTimeMin + " " + mContext.getString(R.string.minutesLowerCase);
                    }
                    progressDialog.setContent(R.string.dialogStartWaterNowDelay, timeText);
                } else {
                    progressDialog.setContent(R.string.zoneWaternowCommunicating);
                }
                progressDialog.show();

                // The success callback below is empty, so the dialog stays until the EventBus
                // reload path or this timeout closes it.
                initTask();
                waterTimer.schedule(task, 10, 1000);

                Schedule.startWaterNow(zids, runningTimes, approxDelayTimeMin, new Response.Listener<Schedule[]>() {
                    @Override
                    public void onResponse(Schedule[] response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(mContext, error);
                        progressDialog.dismiss();
                        stopTimer();
                    }
                });
            }
        }
    }

    /**
     * Gives each request a fresh Timer and countdown task; any existing timer is cancelled first,
     * since a cancelled java.util.Timer cannot take new tasks. The task ticks every 1000 ms after
     * a 10 ms start. With an mqttTimeout of 30 it gives up on the 31st tick, when recLen drops
     * below zero.
     */
    private void initTask(){
        if(waterTimer != null) {
            stopTimer();
        }
        waterTimer = new Timer();
        recLen = SpriteConfig.mqttTimeout;
        task = new TimerTask() {
            @Override
            public void run() {
                recLen--;
                if(recLen < 0) {
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                    stopTimer();
                    // Toasts must run on the UI thread, while this task runs on the Timer's own
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Show(mContext, getString(R.string.zoneWaternowMqttError));
                        }
                    });
                }
            }
        };
    }

    /**
     * Can be called repeatedly, since the null checks make later calls do nothing. It clears both
     * fields, so initTask must run before anything is scheduled again.
     */
    private void stopTimer() {
        if (waterTimer != null) {
            waterTimer.cancel();
            waterTimer.purge();
            waterTimer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    //Create a dialog for selecting watering time
    private void showWateringTimeView() {
        // The wheel's entries depend on the group type, and the chosen entry is applied by
        // selectSetWaterTime when the dialog is confirmed.
        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.commonAllZones))
                .customView(R.layout.list_sel_with_check, true)
                .positiveText(R.string.okay)
                .negativeText(R.string.cancel)
                .onPositive((dialog1, which) -> selectSetWaterTime())
                .build();
        wheelView = (WheelView) dialog.getCustomView().findViewById(R.id.list_sel_wheel_view);
        wheelView.setOffset(1);
        List<String> items = null;
        int selIndex = 0;
        // Pump groups first list every entry of AppData.waterNowSecondsOptions except the last,
        // labelled in seconds, then 60 minute entries from 1 to 60. With 6 options that gives 5 +
        // 60 = 65 items.
        if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP) {
            int waterNowSecondsOptionLength = AppData.waterNowSecondsOptions.length - 1;
            items = new ArrayList<>(waterNowSecondsOptionLength + 60);
            for(int index=0; index < waterNowSecondsOptionLength + 60; index++) {
                if (index < waterNowSecondsOptionLength) {
                    if (AppData.waterNowSecondsOptions[index] == time) {
                        selIndex = index;
                    }
                    items.add(Math.round(AppData.waterNowSecondsOptions[index] * 60) + " " + mContext.getString(R.string.seconds));
                } else {
                    // tempIndex counts minute entries from 0, and the increment shifts them to 1
                    // through 60. Only the first uses the singular unit.
                    int tempIndex = index - waterNowSecondsOptionLength;
                    if (tempIndex == 0) {
                        tempIndex++;
                        if (tempIndex == time) {
                            selIndex = index;
                        }
                        items.add(tempIndex + " " + mContext.getString(R.string.minute));
                    } else {
                        tempIndex++;
                        if (tempIndex == time) {
                            selIndex = index;
                        }
                        items.add(tempIndex + " " + mContext.getString(R.string.minutes));
                    }

                }
            }
        } else {
            // Other groups list 0 through 60 minutes, 61 items, with the singular unit for 0 and
            // 1.
            items = new ArrayList<>(60);
            for (int index = 0; index < 61; index++) {
                if (index < 2) {
                    items.add(index + " " + mContext.getString(R.string.minute));
                } else {
                    items.add(index + " " + mContext.getString(R.string.minutes));
                }
                // The entry equal to the current time is preselected; when none matches, the first
                // entry stays selected.
                if (index == time) {
                    selIndex = index;
                }
            }
        }
        wheelView.setItems(items);
        wheelView.setSeletion(selIndex);
        dialog.show();
    }

    /**
     * Parses the chosen "<number> <unit>" entry. Seconds are converted to minutes and passed
     * through AppData.findApproximation, so "30 seconds" gives 0.5 before that call; minute
     * entries are used as they are. An empty selection keeps the old time but still reapplies it.
     */
    private void selectSetWaterTime() {
        isUseTopCellTimerButton = true;
        // get water time
        if(!wheelView.getSeletedItem().equals("")){
            String[] selTime = wheelView.getSeletedItem().split(" ");
            if (selTime[1].equals(getString(R.string.seconds))) {
                time = Double.parseDouble(selTime[0]) /60;
                time = AppData.findApproximation(time);
            } else {
                time = Double.parseDouble(selTime[0]);
            }
        }
        setAllZonesWaterTime();
    }

    /**
     * Rebuilds the zone grid. In top-cell mode, the all-zones time is written to the label and to
     * every zone's next duration before the new adapter is created.
     */
    private void setAllZonesWaterTime() {
        initTopCell();
        if(isUseTopCellTimerButton) {
            zones_time_text.setText(ViewUtil.getTimeText(time));
            Zone.setAllZonesNextWaterNowDuration(time);
        }

        // Server groups pass this activity, so a stopped row countdown runs setDate and
        // invalidates the schedule cache. Bluetooth groups pass a callback that only redraws the
        // Bluetooth view.
        if (!isBle) {
            zoneAdapter = new WaterNowZoneAdapter(mContext, this, isBle);
        } else {
            zoneAdapter = new WaterNowZoneAdapter(mContext, new TimerTextView1.TimeStop() {
                @Override
                public void setDate() {
                    initBLEDeviceView();
                }
            }, isBle);
        }
        item_zone_list.setAdapter(zoneAdapter);
        ViewUtil.setGridViewHeightBasedOnChildren(item_zone_list);
    }

    /**
     * Watering is checked before pending, so a group that is both watering and pending reads as
     * active. The manual flag separates water-now runs from schedule runs.
     */
    private void getWaterStatus()
    {
        if (currentDeviceGroup.isWatering()) {
            if (currentDeviceGroup.isManualWatering()) {
                waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
            } else {
                waterStatus = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
            }
        } else if (currentDeviceGroup.isManualPending()) {
            waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING;
        } else {
            waterStatus = CurrentDeviceGroup.WaterStatus.IDLE;
        }
    }

    /**
     * The Bluetooth path never yields WATER_NOW_PENDING, and any current schedule whose source is
     * not MANUAL counts as a schedule run.
     */
    private void getWaterStatusForBle() {
        CurrentWateringSchedule currentWateringSchedule = WateringTaskManager.getInstance().getCurrentWateringSchedule();
        if (currentWateringSchedule != null) {
            if (currentWateringSchedule.source == Schedule.ScheduleType.MANUAL) {
                waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
            } else {
                waterStatus = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
            }
        } else {
            waterStatus = CurrentDeviceGroup.WaterStatus.IDLE;
        }
    }

    /**
     * Switches top-cell mode on or off. Turning it off resets the label to the placeholder and
     * time to zero, so each zone falls back to its own duration.
     */
    public void setTopCell(boolean isTopCell) {
        if (!isTopCell) {
            zones_time_text.setText("--:--");
            time =0.0;
        }

        isUseTopCellTimerButton = isTopCell;
        initTopCell();
    }

    /**
     * The label and start button are reset here on every call and then set again from the current
     * durations.
     */
    private void initTopCell() {
        // set the all zones
        top_cell_name.setText(getString(R.string.commonAllZones));
        start_water_btn.setVisibility(View.GONE);

        // In per-zone mode, any zone with zero duration switches the label to the selected-zones
        // text. Any zone with a duration shows the start button when water now is available, so
        // durations 5 and 0 give both.
        if (!isUseTopCellTimerButton) {
            List<Zone> enabledZones = currentDeviceGroup.getEnabledZones();
            for (Zone zone: enabledZones) {
                double waterDuration = zone.getNextWaterNowDuration(zone.id);
                if (waterDuration == 0.0) {
                    top_cell_name.setText(getString(R.string.commonAllSelectedZones));
                } else {
                    // show water button when a zone has a duration
                    if (waterNowAvailable()) {
                        start_water_btn.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // In top-cell mode only time counts: zero shows the selected-zones text, and any other
            // value shows the start button if water now is available.
            if (time == 0.0) {
                top_cell_name.setText(getString(R.string.commonAllSelectedZones));
            } else {
                if (waterNowAvailable()) {
                    start_water_btn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Server groups depend on the group's own availability check; Bluetooth groups need only a
     * live link.
     */
    private boolean waterNowAvailable() {
        return (!isBle && CurrentDeviceGroup.getCurrent().waterNowAvailable()) || (isBle && isBleConnect);
    }
}
