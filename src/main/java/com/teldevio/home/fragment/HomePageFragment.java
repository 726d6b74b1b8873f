/*
 * Drives the home screen for the currently selected device group: it builds the header, weather,
 * status menu, zone grid and "watering now" card from cached group data, and keeps them current.
 * Changes arrive as EventBus MessageEvent and BluetoothEvent posts, an MQTT callback,
 * pull-to-refresh and user clicks, and each one routes to a partial or full rebuild (initView,
 * loadDeviceStatusUi, updateScheduleInfo, initZoneWateringView). While the fragment is hidden,
 * rebuilds are not run; an UpdateLevel is recorded instead and replayed in onHiddenChanged. Two
 * java.util.Timer countdowns bound the waits for a device-status reply and for a stop-watering
 * reply. Wi-Fi groups talk through MqttAPI and WebAPI, and BLE groups through BleAPI and a
 * BluetoothManagerService.
 */
package com.teldevio.home.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.DeviceGroupListActivity;
import com.teldevio.home.activity.NotificationActivity;
import com.teldevio.home.activity.SelectItemViewControllerActivity;
import com.teldevio.home.activity.SetupDeviceActivity;
import com.teldevio.home.activity.UserManualActivity;
import com.teldevio.home.activity.WaterNowActivity;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.adapter.HomeTopAdapter;
import com.teldevio.home.adapter.HomeWeatherAdapter;
import com.teldevio.home.adapter.MyGardenAdapter;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.DBTypes;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.CurrentWateringSchedule;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Weather;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.ReloadAllUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.WateringTaskManager;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.BluetoothEvent;
import com.teldevio.home.utils.ble.BluetoothManagerService;
import com.teldevio.home.utils.ble.originV2.BluetoothLeConnector;
import com.teldevio.home.view.HomeInfoDialog;
import com.teldevio.home.view.PromptDialog;
import com.teldevio.home.view.TimerTextView1;
import com.teldevio.home.view.WrapContentGridView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen fragment; it is also the TimeStop listener that the watering countdown view calls
 * back into, and the click and item-click listener for most of its own controls.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, TimerTextView1.TimeStop {

    private static final String TAG = "HomePageFragment";
    /**
     * Views inside the rain-delay dialog. They are looked up again each time showRainDelayDialog
     * builds a new dialog, so they always refer to the dialog that is currently shown.
     */
    private View rainDelayAction;
    private CheckBox rainDelayCheck;
    private MaterialDialog rainDelayDialog;
    private EditText rainDelayEdit;
    private TextView delayEndDate;
    private TextView rainDelayUnit;
    private TextView rainDelayWarn;


    // bluetooth connection state
    private boolean isBle = false;
    /**
     * Last known BLE link state. It is seeded from BleAPI.isConnect and then flipped by the
     * BluetoothEvent handler. The connected and disconnected branches only act when this flag
     * changes, so repeated events of the same kind post at most one UI refresh.
     */
    private boolean isBleConnect = false;
    /**
     * TimeStop callback. setupWaternowDisplay registers this fragment on the countdown only while
     * a Wi-Fi group is really watering, so the callback rebuilds the watering card with fresh
     * schedule data.
     */
    @Override
    public void setDate() {
        //回调去设置时间
        initZoneWateringView();
    }

    /**
     * Pending-refresh depth for a hidden fragment, ordered so that a larger value covers more of
     * the screen. Hidden event handlers only ever raise it (or set LEVEL4 outright), so the
     * deepest request wins. For example, LEVEL1 followed by LEVEL3 leaves LEVEL3, which
     * onHiddenChanged replays as initView plus loadDeviceStatusUi.
     */
    enum UpdateLevel {
        NONE(0),
        LEVEL1(1),
        LEVEL2(2),
        LEVEL3(3),
        LEVEL4(4);

        private int val;
        UpdateLevel(int val) {
            this.val = val;
        }

        public int toValue() {
            return this.val;
        }
    }
    /**
     * Refresh owed to the UI since the fragment was last shown. Event handlers set it while
     * hidden, and onHiddenChanged applies it and resets it to NONE.
     */
    private UpdateLevel updateLevel = UpdateLevel.NONE;

    /* controls */
    ImageView status_icon,battery_icon,home_help,home_notify,home_weather_img,water_now_icon,home_device_img;
    ListView home_title_list;
    LinearLayout home_support_view,home_device_info,home_menu_layout;
    RelativeLayout home_title_layout,rain_delay_view,water_now_view,battery_standby_view,home_help_rl,home_weather_layout,status_view,home_schedule_rl;
    TextView home_title_text,next_run_text,next_run_value,home_weather_name,home_city,home_temp_high,home_temp_low,
            next_water_zone, watering_type, water_now_text, watering_zone, status_text, battery_standy_text,
            home_precip_prob,home_humidity_wind, rain_delay_text, home_last_run;
    View statusBarView;
    Button stop_watering;
    ImageButton home_back,home_addDevices;
    CardView home_zone_watering_layout,home_support_setup,home_setup_zone,home_support_video,home_support_guide,home_support_feature,home_support_add;
    GridView home_zone_list;
    Switch enabled_switch;
    WrapContentGridView home_weather_list;
    TimerTextView1 watering_time;
    ProgressBar status_progress_bar;
    /**
     * Full-screen and title-list loading overlays. initListener clears their click and touch
     * listeners.
     */
    View home_loading, home_list_loading;
    PtrFrameLayout mPtrFrameLayout;
    MaterialDialog progressDialog;

    /**
     * Set while a pull-to-refresh load is in flight so that a network-status event arriving
     * meanwhile skips its own initView; the refresh callback rebuilds the views itself. It is
     * cleared by that event handler or by initDeviceView.
     */
    private boolean pullToRefresh = false;
    /* local data */
    HomeTopAdapter homeTopAdapter;
    HomeWeatherAdapter homeWeatherAdapter;
    MyGardenAdapter myGardenAdapter;
    ImageView home_title_image;

    /* private data */
    Context context;

    /**
     * Snapshot of CurrentDeviceGroup.getCurrent(). It is re-read at the start of most rebuild
     * paths because the shared current group can be replaced by reloads elsewhere.
     */
    private CurrentDeviceGroup currentDeviceGroup;
    /**
     * Master device of the current group. loadDeviceStatusUi(false) deliberately keeps this
     * object, so that a status forced by the timeout task is what gets drawn.
     */
    private Device masterDevice;

    /**
     * Timer for the device-status wait. It is non-null until stopHomeTimer runs, and
     * onHiddenChanged and topOff read "non-null" as "a status wait may be running".
     */
    private Timer deviceStatusTimer = new Timer();
    /**
     * Countdown task that initWiFiDeviceStatusTask or initBleDeviceStatusTask creates; it is
     * scheduled on deviceStatusTimer.
     */
    private TimerTask task;
    /**
     * Seconds left in the device-status wait. The stop-water wait counts down its own field.
     */
    public int recLen = SpriteConfig.mqttTimeout;
    /**
     * Static handle to the most recently created view of this fragment, assigned in onCreateView.
     */
    public static HomePageFragment instance;

    /**
     * Main-thread handler used to defer setupView out of onCreateView.
     */
    private Handler mHandler = new Handler();
    private Runnable mLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            setupView();
        }
    };

    /* lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the home layout and resolves every view reference before anything else touches
        // them. The data-driven setup is deferred, so onCreateView only binds views, reads the
        // current group, starts the BLE link if needed and registers for events.
        View view =  inflater.inflate(R.layout.fragment_homepage,container,false);
        bindView(view);
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // A missing current group is treated as Wi-Fi, which means no BLE service is started.
        isBle = (currentDeviceGroup != null) ? currentDeviceGroup.isBle() : false;
        // The container supplies the Context, so this fragment expects to be added into a parent
        // view.
        context = container.getContext();
        instance = this;

        // For a BLE group the adapter is initialised, the background BLE service is started and
        // its running state is saved to preferences before a reconnect to the master device's MAC
        // is requested.
        if (isBle) {
            // Initial bluetooth
            BleAPI.init(context);

            // start BLE services
            context.startService(new Intent(context, BluetoothManagerService.class));
            // flag
            ServerConnection.UserPF.saveServiceStatus(true);
            // wait for bluetooth connection
            isBleConnect = BleAPI.isConnect();
            // The reconnect is requested even when isConnect already reported true.
            BleAPI.reConnect(currentDeviceGroup.getMasterDeviceMac());
        }

        // The guard avoids double registration, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Posting to the decor view and then to the handler defers setupView until after the view
        // has been returned and attached, so the listeners, pull-to-refresh header and first data
        // pass run against a laid-out screen.
        final View tempView = getActivity().getWindow().getDecorView();
        tempView.post(new Runnable() {
            @Override
            public void run() {
                // set up
                mHandler.post(mLoadingRunnable);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replays deferred work when the fragment becomes visible again. Event handlers skip rebuilds
     * while hidden and record an UpdateLevel instead.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG,"fragment hidden: " + hidden);
        // The status-bar placeholder colour is set again on every show.
        if (!hidden) {
            statusBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            Log.i(TAG,"update level: " + updateLevel);
            // LEVEL1 refreshes the schedule text and zone grid, LEVEL2 also redraws the device
            // status, LEVEL3 rebuilds the page and redraws status, and LEVEL4 rebuilds the page
            // and restarts the device-status flow through initDeviceView.
            if(updateLevel != UpdateLevel.NONE) {
                switch (updateLevel) {
                    case LEVEL1:
                        updateScheduleInfo();
                        break;
                    case LEVEL3:
                        initView();
                        loadDeviceStatusUi(true);
                        break;
                    case LEVEL2:
                        updateScheduleInfo();
                        loadDeviceStatusUi(true);
                        break;
                    case LEVEL4:
                        initView();
                        initDeviceView();
                        break;
                }
            }

            // A single-device, non-virtual group that is neither ONLINE nor STANDBY gets a fresh
            // status wait when MQTT is up and no status timer exists. LEVEL4 is excluded because
            // initDeviceView above already made that choice. The timer field starts as a new
            // Timer, so this check can only pass after stopHomeTimer has run at least once.
            if(currentDeviceGroup != null && currentDeviceGroup.device_num == 1
                    && updateLevel.toValue() <= UpdateLevel.LEVEL3.toValue()
                    && deviceStatusTimer == null && MqttAPI.isReady()
                    && (currentDeviceGroup.status() != Device.DeviceStatus.ONLINE && currentDeviceGroup.status() != Device.DeviceStatus.STANDBY)
                    && !currentDeviceGroup.isVirtual()) {
                initDeviceStatus();
            }
            // The level is reset only here, after the switch and the status check have both read
            // it.
            updateLevel = UpdateLevel.NONE;
        }
    }

    /**
     * Unregisters from EventBus and stops the status countdown so that neither touches this
     * fragment's views after they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        stopHomeTimer();
    }

    /**
     * The MQTT message callback is installed on every start for Wi-Fi groups; BLE groups get their
     * updates from BluetoothEvent posts instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isBle) {
            // set mqtt callback
            setMqttCallback();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 answered with result code 2 triggers a status redraw from freshly
        // loaded group data; other results are ignored.
        if(requestCode==1 && resultCode==2){
            loadDeviceStatusUi(true);
        }
    }

    /**
     * Central dispatcher for app-wide MessageEvent strings, matched against string resources. Each
     * branch either rebuilds part of the screen now or, when the fragment is hidden, raises
     * updateLevel so that onHiddenChanged does it later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event){
        String msg = event.getMessage();
        Log.i(TAG,"receive msg: " + msg + " is hidden: " + isHidden());
        // Full reload request: while hidden it sets LEVEL4 outright; otherwise it rebuilds the
        // page and restarts device status.
        if(msg.equals(getString(R.string.intent_need_load_all_view))) {
            if(isHidden()) {
                updateLevel = UpdateLevel.LEVEL4;
            } else {
                initView();
                // reset the watering timer, forbidden background timer
                initDeviceView();
            }

        } else if(msg.equals(getString(R.string.intent_key_delete_device)) || msg.equals(getString(R.string.intent_key_add_device))) {

            // After a device is added or deleted, the zone adapter is dropped so that initZoneList
            // creates a new one rather than notifying the old one.
            myGardenAdapter = null;
            if(isHidden()) {
                updateLevel = UpdateLevel.LEVEL4;
            } else {
                initView();
                // reset the watering timer, forbidden background timer
                initDeviceView();
            }


        } else if (msg.equals(getString(R.string.intent_key_network_status))) {
            // The group is re-read before the hidden check, so the snapshot stays current even
            // when the redraw is postponed. While hidden, the level is raised to LEVEL3 only if it
            // is lower.
            currentDeviceGroup = CurrentDeviceGroup.getCurrent();
            if(isHidden()) {
                if(updateLevel.toValue() < UpdateLevel.LEVEL3.toValue()) {
                    updateLevel = UpdateLevel.LEVEL3;
                }
                return;
            }

            // Valve (PIXIE) groups show connectivity on their zone cells, so the grid is refreshed
            // and re-measured.
            if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE && myGardenAdapter != null) {
                myGardenAdapter.notifyDataSetChanged();
                ViewUtil.setGridViewHeightBasedOnChildren(home_zone_list);
            }

            loadDeviceStatusUi(true);
            // During a pull-to-refresh the refresh callback does its own initView, so this event
            // only clears the flag. Either way loadDeviceStatusUi above has already stopped any
            // status wait.
            if(!pullToRefresh) {
                initView();
            } else {
                pullToRefresh = false;
            }
        } else if (msg.equals(getString(R.string.intent_key_device_status)) || msg.equals(getString(R.string.intent_need_load_home_with_ble_view))) {
            // Device-status and BLE-view reloads are LEVEL2 work: schedule text plus status
            // drawing.
            if(isHidden()) {
                if(updateLevel.toValue() < UpdateLevel.LEVEL2.toValue()) {
                    updateLevel = UpdateLevel.LEVEL2;
                }
                return;
            }

            updateScheduleInfo();
            loadDeviceStatusUi(true);
            // This is also how the stop-watering progress dialog normally closes on Wi-Fi, since
            // the stop request's success listener leaves it open until a status update arrives.
            if(progressDialog != null && progressDialog.isShowing()) {
                SpriteUtils.hideDialog(progressDialog);
            }
        } else if(msg.equals(getString(R.string.intent_need_load_schedule_view)) || msg.equals(getString(R.string.key_zone_update))) {
            // Schedule or zone changes only need LEVEL1 (schedule text and grid), but when visible
            // the watering card is rebuilt too.
            if(isHidden()) {
                if(updateLevel.toValue() < UpdateLevel.LEVEL1.toValue()) {
                    updateLevel = UpdateLevel.LEVEL1;
                }
                return;
            }
            // update display
            updateScheduleInfo();
            // refresh waternow display
            initZoneWateringView();
        } else if(msg.equals(getString(R.string.key_notify_receive)) || msg.equals(getString(R.string.key_notify_all_read))) {
            // Notification changes reload the whole current group and then recolour the bell icon.
            // A load failure is ignored.
            CurrentDeviceGroup.load(v -> {
                // reset the current schedule of the device
                currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                setupNotificationBar();
            }, e -> {});
        } else if(msg.equals(getString(R.string.key_recalculate_watering_task))) {
                // put schedule in task manager
                WateringTaskManager.getInstance().produceTasks();


            // The watering tasks are regenerated before the hidden check, so WateringTaskManager
            // stays current even when only the grid redraw is deferred.
            if(isHidden()) {
                if (updateLevel.toValue() < UpdateLevel.LEVEL1.toValue()) {
                    updateLevel = UpdateLevel.LEVEL1;
                }
                return;
            }

                // set ui
                initZoneList();

        } else if (msg.equals(getString(R.string.intent_need_restart_ble_service)) && isBle) {
                // restart service
                context.stopService(new Intent(context, BluetoothManagerService.class));
                // The BLE service is restarted by a stop and a start, and a reconnect is requested
                // only when the link is reported down.
                context.startService(new Intent(context, BluetoothManagerService.class));
                // wait for device connection
                isBleConnect = BleAPI.isConnect();
                if(!isBleConnect) {
                    BleAPI.reConnect(currentDeviceGroup.getMasterDeviceMac());
                }
        }
    }

    /**
     * Reacts to BLE link changes by updating isBleConnect, closing the rain-delay dialog (whose
     * buttons depend on the link) and posting a MessageEvent so that the normal refresh path
     * redraws the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(BluetoothEvent event) {

        // Bluetooth events only matter for BLE groups.
        if(!isBle) {
            return;
        }
        switch (event.getEventType()) {
            case BluetoothEvent.STATE_ON:
                Log.d(TAG,"Bluetooth is on");
                // connect to device when ble context is on
                if(!isBleConnect && currentDeviceGroup != null) {
                    BleAPI.reConnect(currentDeviceGroup.getMasterDeviceMac());
                }
                break;
            case BluetoothEvent.DEVICE_CONNECTED:
                Log.d(TAG, "Device is connected");
                // update master ble device
                BleAPI.updateBleDeviceAfterReconnect(masterDevice);
                if(!isBleConnect) {
                    isBleConnect = true;
                    if(!isHidden()) {
                        // An open rain-delay dialog was built for the old link state, so it is
                        // closed rather than left with stale button states.
                        hideRainDelayDialog();
                    }
                    // update ui
                    EventBus.getDefault().post(new MessageEvent(context.getString(R.string.intent_key_network_status)));
                }
                break;
            case BluetoothEvent.STATE_OFF:
            case BluetoothEvent.DEVICE_DISCONNECTED:
                if(isBleConnect) {
                    Log.d(TAG, "Device is disconnected: " + event.getDeviceName() + " [" + event.getDeviceAddress() + "]");
                    // reset the flag
                    BluetoothClientBLEV2Adapter.connectMac = "";
                    isBleConnect = false;
                    if(!isHidden()) {
                        hideRainDelayDialog();
                    }
                    // update ui
                    EventBus.getDefault().post(new MessageEvent(context.getString(R.string.intent_need_load_home_with_ble_view)));
                }
                break;
            case BluetoothEvent.DEVICE_PHYSICAL_CONNECTED:
                Log.d(TAG, "Device is connected: " + event.getDeviceName() + " [" + event.getDeviceAddress() + "]");
                if (isBle) {
                    // update service connection
                    BluetoothClientBLEV2Adapter.connectMac = event.getDeviceAddress();
                    // close the dialog
                    BleDialogFragment dialog = (BleDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("check_ble_dialog");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                break;
            default:
        }
    }

    /* initialization */
    private void bindView(View v){
        //init control
        home_notify = v.findViewById(R.id.home_notification);
        home_back = v.findViewById(R.id.home_back);
        home_addDevices = v.findViewById(R.id.home_addDevices);
        home_title_text = v.findViewById(R.id.home_title_text);
        home_title_image = v.findViewById(R.id.home_title_image);
        home_title_layout = v.findViewById(R.id.home_title_layout);
        home_title_list = v.findViewById(R.id.home_title_list);
        home_list_loading = v.findViewById(R.id.home_list_loading);
        mPtrFrameLayout = v.findViewById(R.id.material_style_ptr_frame);
        home_device_info = v.findViewById(R.id.home_device_info);
        home_device_img = v.findViewById(R.id.home_device_img);
        status_progress_bar = v.findViewById(R.id.status_progress_bar);
        home_schedule_rl = v.findViewById(R.id.home_schedule_rl);
        next_run_text = v.findViewById(R.id.home_next_run_text);
        next_run_value = v.findViewById(R.id.home_next_run_value);
        home_last_run = v.findViewById(R.id.home_last_run);
        home_help_rl = v.findViewById(R.id.home_help_rl);
        home_help = v.findViewById(R.id.home_help);
        home_menu_layout = v.findViewById(R.id.home_menu_layout);
        status_view = v.findViewById(R.id.status_view);
        status_text = v.findViewById(R.id.status_text);
        status_icon = v.findViewById(R.id.status_icon);
        battery_standby_view = v.findViewById(R.id.battery_standby_view);
        battery_standy_text = v.findViewById(R.id.battery_standy_text);
        battery_icon = v.findViewById(R.id.battery_icon);
        enabled_switch = v.findViewById(R.id.enabled_switch);
        water_now_view = v.findViewById(R.id.water_now_view);
        water_now_icon = v.findViewById(R.id.water_now_icon);
        water_now_text = v.findViewById(R.id.water_now_text);
        rain_delay_view = v.findViewById(R.id.rain_delay_view);
        rain_delay_text = v.findViewById(R.id.rain_delay_text);
        home_zone_watering_layout = v.findViewById(R.id.home_zone_watering_layout);
        watering_type = v.findViewById(R.id.watering_type);
        watering_zone = v.findViewById(R.id.watering_zone);
        watering_time = v.findViewById(R.id.watering_time);
        stop_watering = v.findViewById(R.id.stop_watering);
        next_water_zone = v.findViewById(R.id.next_water_zone);
        home_weather_layout = v.findViewById(R.id.home_weather_layout);
        home_city = v.findViewById(R.id.home_city);
        home_precip_prob = v.findViewById(R.id.home_precip_prob);
        home_humidity_wind = v.findViewById(R.id.home_humidity_wind);
        home_temp_high = v.findViewById(R.id.home_temp_high);
        home_temp_low = v.findViewById(R.id.home_temp_low);
        home_weather_img = v.findViewById(R.id.home_weather_img);
        home_weather_name = v.findViewById(R.id.home_weather_name);
        home_weather_list = v.findViewById(R.id.home_weather_list);

        home_zone_list = v.findViewById(R.id.home_zone_list);

        home_loading = v.findViewById(R.id.home_loading);

        home_support_view = v.findViewById(R.id.home_support_view);
        home_support_add = v.findViewById(R.id.home_support_add);
        home_support_guide = v.findViewById(R.id.home_support_guide);
        home_support_feature = v.findViewById(R.id.home_support_feature);
        home_support_setup = v.findViewById(R.id.home_support_setup);
        home_support_video = v.findViewById(R.id.home_support_video);
        home_setup_zone = v.findViewById(R.id.home_setup_zone);

        statusBarView = v.findViewById(R.id.status_bar_placeholder);
        // The status-bar placeholder is sized to the system status-bar inset each time insets are
        // applied, so the coloured header sits under the status bar on any device.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView,(view, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = statusBarInsets.top;
            view.setLayoutParams(params);
            view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            return insets;
        });


    }


    /**
     * Installs the MQTT message callback for Wi-Fi groups. Only ReportNetworkStatus messages are
     * acted on; the other callbacks are empty.
     */
    private void setMqttCallback() {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void connectComplete(boolean reconnect, String serverUri) {

            }

            @Override
            public void onSuccess(String topic, String actionName, String productSerial, String payload) {
                // The payload is JSON with an optional "rssi" string. An empty payload, a missing
                // key or an empty value leaves the stored signal strength unchanged.
                if(actionName.equals(MqttAPI.Actions.ReportNetworkStatus.name())) {
                    if (!TextUtils.isEmpty(payload)) {
                        try {
                            JSONObject jo = new JSONObject(payload);
                            if (jo.has("rssi")) {
                                String rssi = jo.getString("rssi");
                                if (!rssi.isEmpty()) {
                                    // The RSSI is stored against the current group's master
                                    // device. initMenuWiFiStatusView reads it back the next time
                                    // the status menu is drawn, so the icon updates only when a
                                    // later redraw happens.
                                    currentDeviceGroup.setMasterDeviceRssi(currentDeviceGroup.id, Integer.parseInt(rssi));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(String productSerial, Throwable cause) {

            }

            @Override
            public void onFailNetwork(VolleyError error) {

            }
        });

    }

    /*
     * Connect API
     */
    private void setupView() {
        // Listeners and the refresh header are installed once, after which the first page build
        // and the device-status flow run in the same order that every later full rebuild uses.
        initUpdate();
        initListener();
        initView();
        // reset the watering timer, forbidden background timer
        initDeviceView();
    }

    /**
     * Configures pull-to-refresh. Pulling reloads the whole index from the server for the current
     * group, then rebuilds the page, restarts device status and tells other screens to reload
     * their data.
     */
    private void initUpdate() {
        MaterialHeader header = new MaterialHeader(context);
        int colors[] = {
                0xff41bc55,
        };
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        // The header stays at least one second while loading and takes one second to close, so
        // very fast reloads still give visible feedback.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1000);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                ViewGroup viewGroup = (ViewGroup) content;

                // A ScrollView content only allows a pull when it is scrolled to the very top; any
                // other content type always allows it.
                if (viewGroup instanceof ScrollView) {
                    return viewGroup.getScrollY() == 0;
                }

                return true;

            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                home_loading.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new MessageEvent(getString(R.string.key_show_loading)));
                // Set before the request so that a network-status event arriving during the reload
                // skips its own initView.
                pullToRefresh = true;

                // Id -1 is sent when no group is selected.
                WebAPI.loadIndex(currentDeviceGroup != null ? currentDeviceGroup.id : -1,v -> {
                    initView();

                    if(isBle) {
                        // reconnect to device after pull to refresh
                        isBleConnect = BleAPI.isConnect();
                        BleAPI.reConnect(currentDeviceGroup.getMasterDeviceMac());
                    }
                    mPtrFrameLayout.refreshComplete();
                    setupNotificationBar();
                    initDeviceView();
                    home_loading.setVisibility(View.GONE);
                    // Marks the cached schedules and events as invalid so that the screens using
                    // them fetch again, then asks every listener to reload.
                    Cache.validSchedule = false;
                    Cache.validEvent = false;
                    EventBus.getDefault().post(new MessageEvent(getString(R.string.key_hidden_loading)));
                    EventBus.getDefault().post(new MessageEvent(getString(R.string.key_all_data_reload)));
                },error -> {
                    ToastUtil.showException(context, error);
                    if(home_loading != null) {
                        home_loading.setVisibility(View.GONE);
                    }
                    EventBus.getDefault().post(new MessageEvent(getString(R.string.key_hidden_loading)));
                    mPtrFrameLayout.refreshComplete();
                });
            }
        });
    }

    /**
     * The bell turns red when the group's info reports at least one new notification, and white
     * otherwise, including when no group is selected.
     */
    private void setupNotificationBar() {
        if((currentDeviceGroup != null && currentDeviceGroup.getInfo().new_notification_num > 0)) {
            home_notify.setImageResource(R.drawable.notification_red);
        }
        else {
            home_notify.setImageResource(R.drawable.notification_white);
        }
    }

    /**
     * Clearing the overlays' click and touch listeners happens before the controls below receive
     * this fragment as their handler. The title dropdown's click listener is managed separately in
     * setupTopView.
     */
    private void initListener(){
        home_loading.setOnClickListener(null);
        home_loading.setOnTouchListener(null);

        home_list_loading.setOnClickListener(null);
        home_list_loading.setOnTouchListener(null);

        home_notify.setOnClickListener(this);
        home_help.setOnClickListener(this);
        home_addDevices.setOnClickListener(this);
        home_support_add.setOnClickListener(this);
        home_support_feature.setOnClickListener(this);
        home_support_guide.setOnClickListener(this);
        home_support_video.setOnClickListener(this);
        home_support_setup.setOnClickListener(this);
        home_setup_zone.setOnClickListener(this);
        home_title_list.setOnItemClickListener(this);

        status_view.setOnClickListener(this);
        battery_icon.setOnClickListener(this);
        water_now_view.setOnClickListener(this);
        rain_delay_view.setOnClickListener(this);
        enabled_switch.setOnClickListener(this);
        stop_watering.setOnClickListener(this);
    }

    /**
     * Rebuilds the whole page from cached data. ReloadAllUtil refreshes base data, and the group,
     * BLE mode and master device are re-read. The layout branch is chosen as follows: a virtual
     * group with no sensors shows the support cards, a group in SETUP shows only the setup card,
     * and any other group shows weather (except pumps and BLE) and the zone grid.
     */
    public void initView(){
        Log.i(TAG,"initView");
        // reload base data
        ReloadAllUtil.getInstance().reload();

        // load raw data
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        isBle = (currentDeviceGroup == null) ? false : currentDeviceGroup.isBle();
        // Focus is moved to the device image each time the page is rebuilt.
        home_device_img.setFocusable(true);
        home_device_img.setFocusableInTouchMode(true);
        home_device_img.requestFocus();

        setupTopView();

        if(currentDeviceGroup != null) {
            // init view when there is a device
            masterDevice = currentDeviceGroup.getMasterDevice();
            setupGroupInfo();
            initMenuView();
            initSupportView();

            // check to show support view or plant list
            if(currentDeviceGroup.isVirtual() && currentDeviceGroup.getSensors().size() < 1) {
                home_zone_list.setVisibility(View.GONE);
                home_support_view.setVisibility(View.VISIBLE);
                home_support_feature.setVisibility(View.GONE);
            } else if(currentDeviceGroup.status() == Device.DeviceStatus.SETUP) {
                home_menu_layout.setVisibility(View.GONE);
                home_zone_list.setVisibility(View.GONE);
                home_support_view.setVisibility(View.VISIBLE);
                home_support_add.setVisibility(View.GONE);
                home_support_guide.setVisibility(View.GONE);
                home_support_feature.setVisibility(View.GONE);
                // The re-setup card is offered only for devices that are not Zigbee models.
                home_support_setup.setVisibility(masterDevice.isZigbeeDevice(masterDevice.model)?View.GONE : View.VISIBLE);
                // hide weather info
                home_weather_layout.setVisibility(View.GONE);
                home_weather_list.setVisibility(View.GONE);
            }
            else {
                // Pump groups and BLE groups never show weather.
                if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP || currentDeviceGroup.isBle()) {
                    home_weather_layout.setVisibility(View.GONE);
                    home_weather_list.setVisibility(View.GONE);
                } else {
                    home_weather_layout.setVisibility(View.VISIBLE);
                    home_weather_list.setVisibility(View.VISIBLE);
                }
                initZoneList();
            }
        }
    }

    /**
     * Chooses the header. On the Google flavour for a corporate user it becomes a fixed title with
     * a back button. Otherwise the dropdown arrow and title clicks depend on how many groups
     * exist: none hides the device area, one shows a plain title, and several make the title open
     * the group list.
     */
    private void setupTopView() {
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            home_back.setVisibility(View.VISIBLE);
            home_notify.setVisibility(View.GONE);
            home_addDevices.setVisibility(View.GONE);
            home_title_image.setVisibility(View.GONE);
            home_title_layout.setOnClickListener(null);

            if (currentDeviceGroup != null) {
                home_title_text.setText(currentDeviceGroup.name);
            }

            home_back.setOnClickListener(this);
        } else {
            home_notify.setVisibility(View.VISIBLE);
            List<DeviceGroup> groups = DeviceGroup.get();
            // With no groups and no logged-in user name the method returns before the support
            // cards are shown, so the page stays blank.
            if(groups.size() == 0) {
                // hide devie information
                home_title_layout.setVisibility(View.GONE);
                home_device_info.setVisibility(View.GONE);
                home_zone_list.setVisibility(View.GONE);

                if(User.get() == null || TextUtils.isEmpty(User.get().name)) {
                    return;
                }
                // Show support view
                home_support_view.setVisibility(View.VISIBLE);
                initSupportView();
            }
            else {
                // hide support view and show device information
                home_device_info.setVisibility(View.VISIBLE);
                home_zone_list.setVisibility(View.VISIBLE);
                home_support_view.setVisibility(View.GONE);
                home_title_layout.setVisibility(View.VISIBLE);
                if(currentDeviceGroup != null) {
                    home_title_text.setText(currentDeviceGroup.name);
                }

                // With exactly one group there is nothing to switch to, so the arrow is hidden,
                // any running rotation is cleared and title clicks are removed.
                if(groups.size() == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            home_title_image.clearAnimation();
                            home_title_image.setVisibility(View.GONE);
                            home_title_layout.setOnClickListener(null);
                        }
                    });
                } else {
                    home_title_image.setVisibility(View.VISIBLE);
                    home_title_layout.setOnClickListener(this);
                }
            }
        }
    }

    private void setupGroupInfo() {
        // show notification icon
        setupNotificationBar();

        // Wi-Fi valve groups, and pump groups that are sleeping, show sync times; other Wi-Fi
        // groups show run times; BLE groups show the last BLE sync.
        if(!isBle) {
            // init sync date or next date and last sync date or last date
            if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE || (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP && currentDeviceGroup.status() == Device.DeviceStatus.SLEEPING)) {
                setupNextAndLastSync();
            } else {
                setupNextAndLastRun();
            }
        } else {
            setupLastSyncWithBleDevice();
        }

        // The city falls back to the zip code when the city is empty.
        if (TextUtils.isEmpty(currentDeviceGroup.setting.address.city)) {
            home_city.setText(currentDeviceGroup.setting.address.zipcode);
        } else {
            home_city.setText(currentDeviceGroup.setting.address.city);
        }

        final List<Weather> weatherList = Weather.get();
        // With no cached weather the method returns here, so the cards keep whatever text they
        // already had.
        if (weatherList == null || weatherList.size() < 1) {
            return;
        }
        // set today weather info
        Date today = Info.get().now.local_date;
        Weather todayWeather = getDayWeather(today);
        // Fractions become whole percentages by truncation, so a precipitation probability of
        // 0.347 shows as "34%" and a humidity of 0.999 shows as "99%".
        String precipProb = (int) (todayWeather.precip_prob * 100.0) + "%" ;
        home_precip_prob.setText(precipProb);
        home_precip_prob.setContentDescription(String.format("precipitation rate: %s", precipProb));
        String precip = (int) (todayWeather.humidity * 100.0) + "%" ;
        String humidity_wind = String.format(getString(R.string.homeHumidityWind),precip,(int) todayWeather.wind_speed);
        User.Unit unit = User.get().unit;

        home_humidity_wind.setText(humidity_wind + UnitManager.getSpeed(unit));
        home_temp_high.setText("H" + Math.round(todayWeather.Tmax) + UnitManager.getTemperature(unit));
        home_temp_low.setText("L" + Math.round(todayWeather.Tmin) + UnitManager.getTemperature(unit));

        home_temp_high.setContentDescription("highest temperature" + Math.round(todayWeather.Tmax) + UnitManager.getTemperature(unit));
        home_temp_low.setContentDescription("lowest temperature" + Math.round(todayWeather.Tmin) + UnitManager.getTemperature(unit));
        home_weather_img.setImageResource(todayWeather.getWeatherIcon());
        home_weather_name.setText(todayWeather.icon.toString(context));

        // A single cached day shows today's card only; otherwise the strip shows the five days
        // after today.
        if(weatherList.size() <= 1) {
            home_weather_list.setVisibility(View.GONE);
            return;
        }
        // show 5 day weather information except the today
        List<Weather> tempList = new ArrayList<>();
        // Days 1 to 5 after today are requested one by one. A date with no cached entry still gets
        // a zero-temperature placeholder, so the strip always holds five items.
        for(int i = 1; i < 6; ++i) {
            Date date = SpriteUtils.addDays(today,i);
            tempList.add(getDayWeather(date));
        }

        homeWeatherAdapter = new HomeWeatherAdapter(context,tempList);
        home_weather_list.setAdapter(homeWeatherAdapter);
    }

    /**
     * Finds the cached Weather for an exact Date match. The loop does not stop at the first hit,
     * so with duplicate dates the last one wins.
     */
    private Weather getDayWeather(Date date) {
        Weather weather = new Weather();
        // The placeholder returned when nothing matches is dated with the same day and has zero
        // highs and lows.
        weather.date = SpriteUtils.addDays(date, 0);
        weather.Tmax = 0.0;
        weather.Tmin = 0.0;
        for ( Weather item : Weather.get()) {
            if (item.date.equals(date))
                weather = item;
        }

        return weather;
    }

    /**
     * Fills the status menu row. Virtual groups hide it entirely. Groups that can sleep show a
     * battery percentage in place of the enable switch, and others show the switch, checked unless
     * the master device is in STANDBY.
     */
    private  void initMenuView() {
        rain_delay_text.setText(getString(R.string.delaySettingTitle));
        if(currentDeviceGroup.isVirtual()) {
            home_menu_layout.setVisibility(View.GONE);
        }
        else {
            home_menu_layout.setVisibility(View.VISIBLE);

            // The battery text passes the raw battery_level through
            // SpriteUtils.getRealBatteryLevel before appending "%".
            if(currentDeviceGroup.isSupportSleeping()) {
                battery_icon.setVisibility(View.VISIBLE);
                enabled_switch.setVisibility(View.GONE);
                battery_standy_text.setText(SpriteUtils.getRealBatteryLevel(currentDeviceGroup.getMasterDevice().battery_level) + "%");
            } else {
                battery_icon.setVisibility(View.GONE);
                enabled_switch.setVisibility(View.VISIBLE);
                if(currentDeviceGroup.getMasterDevice().status == Device.DeviceStatus.STANDBY) {
                    enabled_switch.setChecked(false);
                } else {
                    enabled_switch.setChecked(true);
                }
                battery_standy_text.setText(getString(R.string.commonEnabled));
            }

                // A group shared to this user as PLAYER cannot toggle the switch; every other
                // relationship can.
                if(currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
                    enabled_switch.setClickable(false);
                } else {
                    enabled_switch.setClickable(true);
                }


        }
    }

    /**
     * Replaces the loading spinner with the status icon and draws Wi-Fi or BLE status, using the
     * single device's status for one-device groups.
     */
    private void initMenuStatusView() {
        Device.DeviceStatus status = getGroupStatus();
        status_progress_bar.setVisibility(View.GONE);
        status_icon.setVisibility(View.VISIBLE);
        if(isBle){
            initMenuBleStatusView(status);
        } else {
            initMenuWiFiStatusView(status);
        }
    }

    /**
     * Offline and power-off show a disconnected icon, sleeping shows a sleeping icon, and any
     * other status shows signal bars from the stored RSSI. The water-now tile turns blue with
     * "watering" text only when the status is WATERING.
     */
    private void initMenuWiFiStatusView(Device.DeviceStatus status) {
        if(status == Device.DeviceStatus.OFFLINE || status == Device.DeviceStatus.POWEROFF) {
            status_icon.setImageResource(R.drawable.wifi_disconnected);
        } else if(status == Device.DeviceStatus.SLEEPING) {
            status_icon.setImageResource(R.drawable.wifi_sleeping);
        } else {
            // Bars are strict thresholds: -35 shows three bars, -45 two, -55 one, and -60 or lower
            // none, because -60 is not greater than -60.
            int rssi = currentDeviceGroup.getMasterDeviceRssi(currentDeviceGroup.id);
            if (rssi > -40) {
                status_icon.setImageResource(R.drawable.wifi_connected_rssi3);
            } else if (rssi > -50){
                status_icon.setImageResource(R.drawable.wifi_connected_rssi2);
            } else if (rssi > -60) {
                status_icon.setImageResource(R.drawable.wifi_connected_rssi1);
            } else {
                status_icon.setImageResource(R.drawable.wifi_connected_rssi0);
            }
        }
        status_text.setText(currentDeviceGroup.getWifiStatusString(status));
        if(status == Device.DeviceStatus.WATERING) {
            water_now_icon.setImageResource(R.drawable.watering_can_blue);
            water_now_text.setText(R.string.homeWatering);
        } else {
            water_now_icon.setImageResource(R.drawable.watering_can_green);
            water_now_text.setText(R.string.homeCellWaterNow);
        }
    }

    /**
     * BLE status ignores the device status for the icon and text and uses only the link flag; the
     * status still picks the water-now tile style.
     */
    private void initMenuBleStatusView(Device.DeviceStatus status) {
        if(isBleConnect) {
            status_icon.setImageResource(R.drawable.bluetooth_connected);
        } else {
            status_icon.setImageResource(R.drawable.bluetooth_disconnected);
        }
        status_text.setText(currentDeviceGroup.getBLEStatusString(isBleConnect,context));
        if(status == Device.DeviceStatus.WATERING) {
            water_now_icon.setImageResource(R.drawable.watering_can_blue);
            water_now_text.setText(R.string.homeWatering);
        } else {
            water_now_icon.setImageResource(R.drawable.watering_can_green);
            water_now_text.setText(R.string.homeCellWaterNow);
        }
    }

    /**
     * Shows the "watering now" card when the group has an active watering schedule or a pending
     * manual run. The Wi-Fi or BLE path first fills the shared waterStatus and schedule fields,
     * then the countdown, zone names and watering-type label are derived from that schedule.
     */
    private void initZoneWateringView() {
            // check to show zone watering layout
            if (!currentDeviceGroup.haveWateringSchedule() && !currentDeviceGroup.haveManualPending() ) {
                home_zone_watering_layout.setVisibility(View.GONE);
            } else {
                home_zone_watering_layout.setVisibility(View.VISIBLE);
                if(isBle){
                    getWaterStatusForBle();
                    setupBleWaternowDisplay();
                } else {
                    getWaterStatus();
                    setupWaternowDisplay();
                }

                // A single-zone master device hides both zone labels, because the card needs no
                // zone name.
                if (masterDevice.zone_num == 1) {
                    watering_zone.setVisibility(View.GONE);
                    next_water_zone.setVisibility(View.GONE);
                } else {
                    watering_zone.setVisibility(View.VISIBLE);
                    next_water_zone.setVisibility(View.VISIBLE);
                    setWateringZoneAndNextZone();
                }
                // set the water type
                if(schedule != null) {
                    // Smart schedules show the smart header, fixed schedules show "program: name"
                    // when Program.get finds the program named by schedule.reason (and otherwise
                    // leave the old text), and anything else, including no schedule, is labelled
                    // water now.
                    if (schedule.source == Schedule.ScheduleType.SMART) {
                        watering_type.setText(getString(R.string.scheduleSmartHeader));
                    } else if (schedule.source == Schedule.ScheduleType.FIX) {
                        Program program = Program.get(schedule.reason);
                        if(program != null) {
                            watering_type.setText(getString(R.string.homeZoneProgramWateringTitle) + ": " + program.name);
                        }
                    }
                    else {
                        watering_type.setText(getString(R.string.homeCellWaterNow));
                    }
                } else {
                    watering_type.setText(getString(R.string.homeCellWaterNow));
                }
            }
    }

    /**
     * Resets the support cards to the default "no device yet" set: add, guide and features shown,
     * setup and zone setup hidden. Callers then hide the cards that do not apply.
     */
    private void initSupportView() {
        home_support_add.setVisibility(View.VISIBLE);
        home_support_guide.setVisibility(View.VISIBLE);
        home_support_feature.setVisibility(View.VISIBLE);
        home_support_setup.setVisibility(View.GONE);
        home_setup_zone.setVisibility(View.GONE);
    }

    /**
     * Shows the zone grid when at least one zone is enabled; otherwise it shows only the
     * zone-setup support card. The adapter is created once and afterwards only notified.
     */
    private void initZoneList() {
        // check to show support layout or enabled zones
        if(currentDeviceGroup.getEnabledZones().size() > 0) {
            home_zone_list.setVisibility(View.VISIBLE);
            home_support_view.setVisibility(View.GONE);

            // A null adapter, for example after an add or delete device event, forces a new
            // adapter to be attached to the grid.
            if(myGardenAdapter == null) {
                myGardenAdapter = new MyGardenAdapter(context);
                home_zone_list.setAdapter(myGardenAdapter);
            }
            else {
                myGardenAdapter.notifyDataSetChanged();
            }
            // The grid is re-measured after every data change so that its height fits all cells
            // inside the scrolling page.
            ViewUtil.setGridViewHeightBasedOnChildren(home_zone_list);
        } else {
            // show support view
            home_zone_list.setVisibility(View.GONE);
            home_support_view.setVisibility(View.VISIBLE);
            home_support_add.setVisibility(View.GONE);
            home_support_guide.setVisibility(View.GONE);
            home_setup_zone.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lighter refresh than initView: it re-reads the current group, redraws the next or last run
     * and sync lines and the zone grid, and does nothing when no group is selected.
     */
    private void updateScheduleInfo() {

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        if(!isBle) {
            // init sync date or next date and last sync date or last date
            if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE ||(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP && currentDeviceGroup.status() == Device.DeviceStatus.SLEEPING)) {
                setupNextAndLastSync();
            } else {
                setupNextAndLastRun();
            }
        } else {
            // update next display
            setupLastSyncWithBleDevice();
        }

        // update zone list and watering time
        initZoneList();

    }


    /**
     * Fills the "next run" and "last run" lines for Wi-Fi controllers. The epoch date in ge is
     * used as the sentinel for "never ran".
     */
    private void setupNextAndLastRun() {
        Date ge = new Date(0);
        // update next and last run
        if (currentDeviceGroup.isVirtual()) {
            next_run_text.setText(getString(R.string.deviceCellNextWatering));
        } else {
            next_run_text.setText(getString(R.string.deviceCellNextRun));
        }

        // A next run is shown only if its UTC time is not in the past and the group is not in
        // STANDBY; otherwise a "no schedule" text matching the virtual or real group is shown.
        if (!DateStringUtil.getUtcTime(currentDeviceGroup.next_run().utc).before(new Date()) && currentDeviceGroup.status() != Device.DeviceStatus.STANDBY) {
            // Virtual groups show only the date, for example "06/03/24", while real devices append
            // the local time as "06/03/24 07:30 AM".
            String nextRun = currentDeviceGroup.isVirtual()?
                    DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.next_run().local_date)
                    :
                    DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.next_run().local_date) + ' ' + DateStringUtil.getDateString("hh:mm a", currentDeviceGroup.next_run().local_time);
            next_run_value.setText(nextRun);
        } else {
            if (currentDeviceGroup.isVirtual()) {
                next_run_value.setText(R.string.homeCellNoScheduleStandalone);
            } else {
                next_run_value.setText(R.string.homeCellNoSchedule);
            }
        }

        // A last run at the epoch, or a group in STANDBY, clears the line.
        if (!currentDeviceGroup.last_run().utc.equals(ge) && currentDeviceGroup.status() != Device.DeviceStatus.STANDBY) {
            String lastRun = DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.last_run().local_date) + ' ' + DateStringUtil.getDateString("hh:mm a", currentDeviceGroup.last_run().local_time);
            home_last_run.setText(getString(R.string.deviceCellLastRun) + ' ' + lastRun);
        } else {
            home_last_run.setText("");
        }
    }

    /**
     * Used for valve groups and sleeping pumps, which report syncs rather than runs. Last sync
     * follows the same epoch and STANDBY rule as last run.
     */
    private void setupNextAndLastSync() {
        Date ge = new Date(0);

        if (!currentDeviceGroup.last_sync().utc.equals(ge) && currentDeviceGroup.status() != Device.DeviceStatus.STANDBY) {
            String lastSync = DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.last_sync().local_date) + ' ' + DateStringUtil.getDateString("hh:mm a", currentDeviceGroup.last_sync().local_time);
            home_last_run.setText(getString(R.string.deviceCellLastSynced) + ' ' + lastSync);
        } else {
            home_last_run.setText("");
        }

        // Only a sleeping device shows a next sync time, and only when that time is still in the
        // future; any other status puts the status text in the value slot with an empty label.
        if (currentDeviceGroup.status() == Device.DeviceStatus.SLEEPING) {
            //update sync
            next_run_text.setText(getString(R.string.deviceCellNextSync));
            if (DateStringUtil.getUtcTime(currentDeviceGroup.next_sync().utc).after(new Date())) {
                String nextSync = DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.next_sync().local_date) + ' ' + DateStringUtil.getDateString("hh:mm a", currentDeviceGroup.next_sync().local_time);
                next_run_value.setText(nextSync);
            } else {
                next_run_value.setText("");
            }
        } else {
            next_run_text.setText("");
            next_run_value.setText(currentDeviceGroup.getStatusString(currentDeviceGroup.status()));
        }
    }

    /**
     * BLE groups have no last-run line. The last sync is written into the next-run slots when the
     * group's next_sync time is after the epoch; otherwise both slots are cleared.
     */
    private void setupLastSyncWithBleDevice() {
        home_last_run.setText("");
        if(DateStringUtil.getUtcTime(currentDeviceGroup.next_sync().utc).after(new Date(0))) {
            next_run_text.setText(getString(R.string.deviceCellLastSynced));
            String lastSync = DateStringUtil.getDateString("MM/dd/yy", currentDeviceGroup.last_sync().local_date) + ' ' + DateStringUtil.getDateString("hh:mm a", currentDeviceGroup.last_sync().local_time);
            next_run_value.setText(lastSync);
        } else {
            next_run_text.setText("");
            next_run_value.setText("");
        }
    }



    /**
     * Chooses how device status is obtained. Virtual or multi-device groups register every device
     * serial with MQTT (Wi-Fi only) and draw status at once from cached data. A single real device
     * starts a timed wait for a fresh status instead.
     */
    public void initDeviceView() {
        if(currentDeviceGroup != null) {
            // device_num values other than 1 take this branch, including zero.
            if (currentDeviceGroup.isVirtual() || currentDeviceGroup.device_num != 1) {
                if (!isBle) {
                    for (Device item : currentDeviceGroup.getDevices()) {
                        MqttAPI.setDeviceUser(item.serial);
                    }
                }
                loadDeviceStatusUi(true);
            }
            else {
                initDeviceStatus();
            }

        }
        // Ends any pull-to-refresh suppression, since the rebuild it guarded has now happened.
        pullToRefresh = false;
    }

    /**
     * Starts a status wait for the single master device: Wi-Fi asks over MQTT, and BLE waits for
     * the link.
     */
    public void initDeviceStatus() {
        if (currentDeviceGroup == null) return;
        if(!isBle) {
            initWiFiDeviceStatus();
        } else {
            initBleDeviceStatus();
        }
    }

    /**
     * Shows the spinner and a loading image for the product family, then announces the master
     * device and its current status to MqttAPI and starts the timeout countdown. A status reply
     * arrives as a device-status event, whose loadDeviceStatusUi call stops the countdown.
     */
    private void initWiFiDeviceStatus() {
        status_progress_bar.setVisibility(View.VISIBLE);
        status_text.setText(getString(R.string.homeLoading));
        status_icon.setVisibility(View.GONE);

        // set device loading img
        Log.i(TAG, "request mqtt to update device status");

        if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.SPARK) {
            home_device_img.setImageResource(R.drawable.spark_loading);
        } else if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.SPRITE) {
            home_device_img.setImageResource(R.drawable.irc_loading);
        } else if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE) {
            if(masterDevice.isZigbeeDevice(masterDevice.model)) {
                home_device_img.setImageResource(R.drawable.zigbee_hft_loading);
            } else {
                home_device_img.setImageResource(R.drawable.hft_loading);
            }

        } else if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP) {
            home_device_img.setImageResource(masterDevice.model.contains("Eco")? R.drawable.stream_eco_loading : R.drawable.stream_loading);
        }
        // The status passed is the cached one; the timeout task decides what to show if no reply
        // arrives.
        MqttAPI.setDevice(masterDevice.serial,masterDevice.status.toString());
        // update device status
        initWiFiDeviceStatusTask();
        // initWiFiDeviceStatusTask must run first, because it replaces deviceStatusTimer and
        // creates task. The countdown first ticks after 100 ms and then every second.
        deviceStatusTimer.schedule(task, (long)100, (long)1000);
    }

    /**
     * When the link is already up, status is drawn at once from the current master device.
     * Otherwise a spinner is shown and the same countdown runs as a wait for the BLE connection.
     */
    private void initBleDeviceStatus() {

        // check device status
        if(isBleConnect) {
            // update connected device information
            loadDeviceStatusUi(false);
        } else {
            status_progress_bar.setVisibility(View.VISIBLE);
            status_text.setText(getString(R.string.homeLoading));
            status_icon.setVisibility(View.GONE);

            // set device loading img
            Log.i(TAG, "wait for the bluetooth connection to update device status");
            if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE) {
                home_device_img.setImageResource(R.drawable.bluetooth_hft_loading);
            }

            // update device status
            initBleDeviceStatusTask();
            // Scheduled on the timer that initBleDeviceStatusTask just created, on the same 100 ms
            // then 1 s cadence as the Wi-Fi wait.
            deviceStatusTimer.schedule(task, (long)100, (long)1000);
        }

    }

    /**
     * Builds the Wi-Fi status countdown. It stops any running countdown, creates a new Timer and
     * resets recLen, then builds a task that decrements recLen each second and, once recLen
     * reaches zero, infers the master device status and redraws it on the UI thread.
     */
    private void initWiFiDeviceStatusTask() {
        masterDevice = currentDeviceGroup.getMasterDevice();
        // stopHomeTimer resets recLen and refreshes the zone grid, and it also runs when the
        // previous timer had already finished.
        if(deviceStatusTimer != null) {
            stopHomeTimer();
        }
        // start timer
        deviceStatusTimer = new Timer();
        // With a timeout of 10, the task's tenth run (about 9.1 s after scheduling) sees recLen 0
        // and fires.
        recLen = SpriteConfig.mqttTimeout;
        task = new TimerTask() {

            public void run() {
                // lower the timeout
                recLen--;
                Log.e("HomeFragment", "recLen: " + recLen);
                // The timeout branch runs once: it posts the UI work and then cancels its own
                // timer, so later ticks never happen.
                if (recLen <= 0) {
                    getActivity().runOnUiThread(() -> {
                        if(masterDevice != null) {
                            // Zigbee devices keep their cached status. Valve timers that are not
                            // asleep or off become OFFLINE when they support sleep mode; otherwise
                            // they become OFFLINE if their next sync is already past and SLEEPING
                            // if it is still ahead. Devices already asleep or off only refresh the
                            // zone grid.
                            if (!masterDevice.isZigbeeDevice(masterDevice.model)) {
                                if(masterDevice.category == Device.DeviceCategory.VALVE_TIMER) {
                                    if (!masterDevice.isSleepingOrPowerOff()) {
                                        if (masterDevice.supportSleepMode()) {
                                            masterDevice.status = Device.DeviceStatus.OFFLINE;
                                        } else {
                                            // Example: a valve timer whose next sync was five
                                            // minutes ago is shown OFFLINE, while one due to sync
                                            // in five minutes is shown SLEEPING.
                                            if (DateStringUtil.getUtcTime(masterDevice.next_sync.utc).before(new Date())) {
                                                masterDevice.status = Device.DeviceStatus.OFFLINE;
                                            } else {
                                                masterDevice.status = Device.DeviceStatus.SLEEPING;
                                            }
                                        }
                                    } else if(myGardenAdapter != null) {
                                        myGardenAdapter.notifyDataSetChanged();
                                        ViewUtil.setGridViewHeightBasedOnChildren(home_zone_list);
                                    }
                                } else if(masterDevice.category == Device.DeviceCategory.PUMP) {
                                    if (masterDevice.isSupportSleeping()) {
                                        if (!masterDevice.isSleepingOrPowerOff()) {
                                            masterDevice.status = Device.DeviceStatus.OFFLINE;
                                        } else if(myGardenAdapter != null) {
                                            myGardenAdapter.notifyDataSetChanged();
                                            ViewUtil.setGridViewHeightBasedOnChildren(home_zone_list);
                                        }
                                    } else {
                                        // Pumps that cannot sleep, and every other category, are
                                        // marked OFFLINE only while MQTT is ready, so a broken
                                        // MQTT link does not by itself turn the device offline.
                                        if(MqttAPI.isReady()) {
                                            masterDevice.status = Device.DeviceStatus.OFFLINE;
                                        }
                                    }
                                } else {
                                    if(MqttAPI.isReady()) {
                                        masterDevice.status = Device.DeviceStatus.OFFLINE;
                                    }
                                }
                            }

                            // false keeps the masterDevice just edited instead of re-reading it
                            // from the group, so the forced status is what gets drawn.
                            loadDeviceStatusUi(false);
                        }
                    });

                    // Called from the timer thread; stopHomeTimer is synchronized and posts its
                    // own UI work.
                    stopHomeTimer();
                }
            }
        };

    }

    /**
     * BLE variant of the countdown. On timeout it only redraws status from the current master
     * device, and the BLE connection flag decides what is shown.
     */
    private void initBleDeviceStatusTask() {
        masterDevice = currentDeviceGroup.getMasterDevice();
        if(deviceStatusTimer != null) {
            stopHomeTimer();
        }
        // start timer
        deviceStatusTimer = new Timer();
        recLen = SpriteConfig.mqttTimeout;
        task = new TimerTask() {

            public void run() {
                // lower the timeout
                recLen--;
                Log.e("HomeFragment", "recLen: " + recLen);
                if (recLen <= 0) {
                    getActivity().runOnUiThread(() -> {
                        if(masterDevice != null) {
                            loadDeviceStatusUi(false);
                        }
                    });

                    stopHomeTimer();
                }
            }
        };

    }


    /**
     * @param isStatus true: reload the master device from the current group || false: use the current master device status to update ui
     */
    public void loadDeviceStatusUi(boolean isStatus) {
        // Any status redraw ends a running status wait, so a reply that arrives before the timeout
        // stops the countdown here.
        if(deviceStatusTimer != null) {
            stopHomeTimer();
        }

        // load ui with the up to date information
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // With no current group, BLE mode is switched off and nothing is drawn.
        if(currentDeviceGroup == null) {
            isBle = false;
            return;
        }
        isBle = currentDeviceGroup.isBle();
        // true re-reads the master device from the group; false keeps the in-memory one, whose
        // status may have been set by the timeout task.
        if(isStatus) {
            masterDevice = currentDeviceGroup.getMasterDevice();
        }

        Device.DeviceStatus status = getGroupStatus();
        Log.e("HomePageFragment","device status " + status);
        if(masterDevice != null) {
            // For Wi-Fi, OFFLINE or SETUP replaces the schedule block with the reconnect-help
            // block. For BLE, the live link state, not the device status, makes that choice, and
            // the device image reflects the link.
            if(!isBle) {
                // handler device type
                home_device_img.setImageResource(ViewUtil.getImageRes(currentDeviceGroup.device_type ,status, masterDevice.model));

                // handler schedule view
                if(status == Device.DeviceStatus.OFFLINE || status == Device.DeviceStatus.SETUP) {
                    home_schedule_rl.setVisibility(View.GONE);
                    home_help_rl.setVisibility(View.VISIBLE);
                }
                else {
                    home_schedule_rl.setVisibility(View.VISIBLE);
                    home_help_rl.setVisibility(View.GONE);
                }
            }
            else {
                // check bluetooth connect status
                isBleConnect = BleAPI.isConnect();
                // isBleConnect is refreshed from BleAPI here, so every status redraw also
                // resynchronises the link flag.
                home_device_img.setImageResource(ViewUtil.getBleImageRes(currentDeviceGroup.device_type,isBleConnect));

                // handler
                if(!isBleConnect) {
                    home_schedule_rl.setVisibility(View.GONE);
                    home_help_rl.setVisibility(View.VISIBLE);
                }
                else {
                    home_schedule_rl.setVisibility(View.VISIBLE);
                    home_help_rl.setVisibility(View.GONE);
                }
            }
        }


        // The status menu and the watering card are redrawn even when masterDevice is null,
        // because they depend on the group status.
        initMenuStatusView();
        // handler the water now zone display
        initZoneWateringView();
    }

    /**
     * Groups with exactly one device use that device's own status, which the timeout task may have
     * overridden; other groups use the status the group reports.
     */
    private Device.DeviceStatus getGroupStatus() {
        Device.DeviceStatus status = currentDeviceGroup.status();
        if(currentDeviceGroup.device_num == 1) {
            status = masterDevice.status;
        }
        return status;
    }

    /**
     * Watering state and schedule shared between the getWaterStatus methods, the display setup,
     * the zone labels and stopWiFiWatering. They are left unchanged on paths that do not assign
     * them, so they can hold values from an earlier pass.
     */
    private CurrentDeviceGroup.WaterStatus waterStatus;
    private CurrentWateringSchedule schedule = null;
    /**
     * An active watering schedule is WATER_NOW_ACTIVE when it is manual and SCHEDULE_ACTIVE
     * otherwise, and its schedule is taken. With nothing active, a pending manual run gives
     * WATER_NOW_PENDING with the next manual schedule, and otherwise the state is IDLE and the
     * previous schedule value stays.
     */
    private void getWaterStatus() {
        if(currentDeviceGroup.haveWateringSchedule()) {
            if(currentDeviceGroup.haveManualWatering()) {
                waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
            }
            else {
                waterStatus = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
            }
            schedule = currentDeviceGroup.getCurrentWateringSchedule();
        }
        else {
            if(currentDeviceGroup.haveManualPending()) {
                waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING;
                schedule = currentDeviceGroup.getNextManualScheduleInWateringSchedules();
            }
            else {
                waterStatus = CurrentDeviceGroup.WaterStatus.IDLE;
            }
        }
    }

    /**
     * BLE groups take the running task from WateringTaskManager rather than from server data. A
     * MANUAL source means water-now, any other source means a scheduled run, and no task means
     * IDLE with schedule set to null.
     */
    private void getWaterStatusForBle() {

        schedule = WateringTaskManager.getInstance().getCurrentWateringSchedule();
        if(schedule != null) {
            if(schedule.source == Schedule.ScheduleType.MANUAL) {
                waterStatus = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
            }
            else {
                waterStatus = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
            }

        }
        else {
            waterStatus = CurrentDeviceGroup.WaterStatus.IDLE;
        }
    }

    /**
     * Configures the countdown and stop button from waterStatus. The button is shown first and
     * hidden again only for IDLE.
     */
    private void setupWaternowDisplay() {
        stop_watering.setVisibility(View.VISIBLE);
        switch (waterStatus) {
            case WATER_NOW_ACTIVE:
            case SCHEDULE_ACTIVE:
                // If the server reports an active run but the group is not yet WATERING, the
                // countdown stops and shows a "communicating" message instead of a time.
                if(currentDeviceGroup.status() != Device.DeviceStatus.WATERING) {
                    watering_time.setTimeStopOncli(null);
                    watering_time.stopRun();
                    watering_time.setText(context.getString(R.string.zoneWaternowCommunicating));
                }
                else {
                    // reset listener
                    watering_time.setTimeStopOncli(this);
                    // The countdown starts from the seconds the schedule reports as remaining at
                    // this moment, and this fragment's setDate runs when it finishes.
                    watering_time.setTime(schedule.getSeconds(new Date()));
                }
                break;

            case WATER_NOW_PENDING:
                watering_time.setTimeStopOncli(null);
                watering_time.stopRun();
                watering_time.setText(context.getString(R.string.pending));
                break;

            case IDLE:
                watering_time.setTimeStopOncli(null);
                watering_time.stopRun();
                stop_watering.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * BLE version. The stop button appears only while linked, and only active states touch the
     * countdown, so pending and idle leave it as it was.
     */
    private void setupBleWaternowDisplay() {
        stop_watering.setVisibility(isBleConnect ? View.VISIBLE : View.GONE);
        // When the countdown ends, a BLE-view reload is posted so that the watering task and
        // status are recalculated.
        switch (waterStatus) {
            case WATER_NOW_ACTIVE:
            case SCHEDULE_ACTIVE:
                // reset listener for the circle
                watering_time.setTimeStopOncli(new TimerTextView1.TimeStop() {
                    @Override
                    public void setDate() {
                        // reload home view
                        EventBus.getDefault().post(new MessageEvent(context.getString(R.string.intent_need_load_home_with_ble_view)));
                    }
                });
                watering_time.setTime(schedule.getSeconds(new Date()));
                break;
        }
    }

    /**
     * Looks up the current zone named by the schedule; if the zone no longer exists, the whole
     * watering card is hidden.
     */
    private void setWateringZoneAndNextZone() {
            Zone currentZone = Zone.get(schedule.zone_id);
            if(currentZone == null) {
                home_zone_watering_layout.setVisibility(View.GONE);
                return;
            }
            watering_zone.setText(currentZone.name);

            // -1 in next_watering_zone_id means the run has no next zone, so the next-zone line is
            // hidden.
            if(schedule.next_watering_zone_id != -1) {
                next_water_zone.setText(getString(R.string.homeZoneWateringNextZone) + ": " + Zone.get(schedule.next_watering_zone_id).name);
                next_water_zone.setVisibility(View.VISIBLE);
            }
            else {
                next_water_zone.setVisibility(View.GONE);
            }
    }

    /**
     * Timeout for the stop-watering request. It is separate from the device-status countdown, so
     * both can run at once.
     */
    private Timer stopWaterTimer = new Timer();
    private TimerTask stopWaterTask;
    private int stopWaterRecLen = SpriteConfig.mqttTimeout;
    /**
     * Starts the stop-water timeout, shows a modal progress dialog and sends the stop. The dialog
     * is closed by a failure, by a device-status event, or by the timeout.
     */
    private void stopWatering() {

        // The task is scheduled 10 ms after creation and then ticks every second. Because the
        // check is recLen < 0, a timeout of 10 fires on the eleventh tick, about 10 s later.
        initStopWaterTask();
        stopWaterTimer.schedule(stopWaterTask, (long)10, (long)1000);
        progressDialog = new MaterialDialog.Builder(getContext())
                .content(getString(R.string.homeLoading))
                .progress(true,0)
                .canceledOnTouchOutside(false)
                .show();

        // The protocol follows the current BLE mode rather than how the running schedule was
        // created.
        if(!isBle) {
            stopWiFiWatering();
        } else {
            stopBleWatering();
        }

    }

    /**
     * Water-now runs, pending or active, are cancelled as water-now. A scheduled run is skipped as
     * a schedule skip on the current watering schedule. With IDLE nothing is sent, and the dialog
     * closes only on timeout.
     */
    private void stopWiFiWatering() {
        if(waterStatus == CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING || waterStatus == CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE) {
            Schedule.stopWaterNow(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    // Success deliberately does nothing; the dialog stays until the device-status
                    // event confirms the stop, or until the timeout.
                    return;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SpriteUtils.hideDialog(progressDialog);
                    stopWaterTimer();
                    ToastUtil.showException(context,error);
                }
            });
        }
        else if(waterStatus == CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE) {
            currentDeviceGroup.getCurrentWateringSchedule().skip(Schedule.ScheduleSkipType.SCHEDULE, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    return;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SpriteUtils.hideDialog(progressDialog);
                    stopWaterTimer();
                    ToastUtil.showException(context,error);
                }
            });
        }
    }

    /**
     * The current schedule type is captured before the stop is sent, so the manual check reflects
     * what was running. On success a manual run also disables the manual program; for a programmed
     * run the dialog waits for a status event or the timeout.
     */
    private void stopBleWatering() {
        // get watering task and check the type. Program or Manual
        Schedule currentSchedule = WateringTaskManager.getInstance().getWateringSchedule();
        boolean isManual = currentSchedule != null && currentSchedule.source == Schedule.ScheduleType.MANUAL;

        BleAPI.notifyStopWatering(success -> {
            if(success) {
                // Disabling the manual program keeps it from restarting the run; its update goes
                // through BLE because isBle is passed.
                if(isManual) {
                    Program manual = Program.getManualProgram();
                    manual.enabled = false;
                    manual.update(isBle, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            SpriteUtils.hideDialog(progressDialog);
                            stopWaterTimer();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            SpriteUtils.hideDialog(progressDialog);
                            stopWaterTimer();
                            ToastUtil.showException(context,error);
                        }
                    });

                }
            } else {
                // A failed BLE stop closes the dialog without a message.
                SpriteUtils.hideDialog(progressDialog);
                stopWaterTimer();
            }
        });
    }

    /**
     * Rebuilds the stop-water timeout: it cancels any earlier one, creates a new Timer and resets
     * the counter, so repeated stop presses do not stack countdowns.
     */
    private void initStopWaterTask() {
        if(stopWaterTimer != null) {
            stopWaterTimer();
        }
        // start timer
        stopWaterTimer = new Timer();
        stopWaterRecLen = SpriteConfig.mqttTimeout;
        stopWaterTask = new TimerTask() {

            public void run() {
                // lower the timeout
                stopWaterRecLen--;
                // On expiry the timer is cancelled from inside its own task and the progress
                // dialog is dismissed if it is still open.
                if (stopWaterRecLen < 0) {
                    stopWaterTimer();
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
    }


    /**
     * Ends the device-status wait. It cancels the Timer, clears the field so that the "no wait
     * running" checks pass, resets recLen and refreshes the zone grid. It is synchronized because
     * both the UI thread and the countdown thread call it.
     */
    private synchronized void stopHomeTimer() {
        Log.e("HomeFragment", "stop_timer");
        if (deviceStatusTimer != null) {
            deviceStatusTimer.cancel();
            deviceStatusTimer = null;
            recLen = SpriteConfig.mqttTimeout;
            // The adapter refresh is posted to the UI thread because this method can run on the
            // Timer thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(myGardenAdapter != null) {
                        myGardenAdapter.notifyDataSetChanged();
                    }
                }
            });

            if (task != null) {
                task.cancel();
                task = null;
            }

        }
    }

    /**
     * Cancels and purges the stop-water timer and cancels its task; both fields are cleared so the
     * next stop creates fresh ones.
     */
    private void stopWaterTimer() {
        if (stopWaterTimer != null) {
            stopWaterTimer.cancel();
            stopWaterTimer.purge();
            stopWaterTimer = null;
        }
        if(stopWaterTask != null) {
            stopWaterTask.cancel();
            stopWaterTask = null;
        }
    }

    /**
     * Opens the per-device information dialog. isUpdate is passed through unchanged: true from the
     * status row and false from the battery icon.
     */
    private void showDeviceInfos(Boolean isUpdate) {
        HomeInfoDialog allInfoDialog = new HomeInfoDialog(getContext(), currentDeviceGroup.getDevices(), isUpdate, new PromptDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });

        allInfoDialog.show();
    }

    /* call back */
    @Override
    public void onClick(View v) {
        // Single click handler for all the controls registered in initListener and setupTopView,
        // dispatched by view id.
        switch (v.getId()) {
            case R.id.stop_watering:
                stopWatering();
                break;
            // A valve group with several devices opens the device info dialog. There is no break,
            // so control continues into the enable-switch case, which returns at once for groups
            // that support sleeping.
            case R.id.battery_icon:
                if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE
                        && currentDeviceGroup.getDevices().size() > 1) {
                    showDeviceInfos(false);
                }
            case R.id.enabled_switch:

                // Sleeping-capable groups show a battery icon instead of the switch, so their
                // enable state is not changed here.
                if(currentDeviceGroup.isSupportSleeping())
                    return;
                Device.DeviceStatus defaultStatus = currentDeviceGroup.getMasterDevice().status;
                Device.DeviceStatus newStatus = currentDeviceGroup.getMasterDevice().status;
                // The Switch has already toggled when onClick runs, so isChecked is the new
                // position. From STANDBY, turning it on requests ONLINE.
                if(defaultStatus == Device.DeviceStatus.STANDBY && enabled_switch.isChecked()) {
                    deviceEnabled(Device.DeviceStatus.ONLINE, defaultStatus);

                }
                else {
                    // Turning it off asks for confirmation. Cancel restores the checked state.
                    if(!enabled_switch.isChecked()) {
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setMessage(getString(R.string.deviceDisableConfirm))
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        enabled_switch.setChecked(true);
                                    }
                                })
                                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Device.DeviceStatus newStatus = currentDeviceGroup.getMasterDevice().status;
                                        // A group that is watering cannot be disabled: a notice is
                                        // shown and the switch is put back on.
                                        if(currentDeviceGroup.status() == Device.DeviceStatus.WATERING) {
                                            new MaterialDialog.Builder(context)
                                                    .content(R.string.zoneCellDeviceWatering)
                                                    .positiveText(R.string.okay)
                                                    .show();
                                            enabled_switch.setChecked(true);
                                            return;
                                        }

                                        // A group that is not offline goes to STANDBY. An offline
                                        // group keeps its current status and the switch snaps
                                        // back, so deviceEnabled normally sees no change and
                                        // returns without a request.
                                        if(currentDeviceGroup.status() != Device.DeviceStatus.OFFLINE) {
                                            newStatus = Device.DeviceStatus.STANDBY;
                                        } else {
                                            enabled_switch.setChecked(true);
                                        }
                                        deviceEnabled(newStatus, defaultStatus);
                                    }
                                })
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        // The switch is on but the device is not in STANDBY: both arguments are
                        // the same status, so deviceEnabled returns at once.
                        deviceEnabled(newStatus,defaultStatus);
                    }

                }
                break;

            case R.id.home_help:

                if(currentDeviceGroup != null)
                    ViewUtil.showProductReconnectHelp(currentDeviceGroup,context);
                break;
            case R.id.home_notification:
                startActivity(new Intent(context, NotificationActivity.class));
                getActivity().overridePendingTransition(R.anim.in_from_top,R.anim.in_from_center);
                break;

            case R.id.home_back:
                Intent intent = new Intent(getActivity(), DeviceGroupListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.home_addDevices:
                startActivity(new Intent(context, SelectItemViewControllerActivity.class));
                getActivity().overridePendingTransition(R.anim.in_from_top,R.anim.in_from_center);
                break;

            // The visible list means it is open, so topON closes it; otherwise topOff opens it.
            case R.id.home_title_layout:
                if(home_title_list.getVisibility() == View.VISIBLE) {
                    topON();
                } else {
                    topOff();
                }
                break;
            case R.id.status_view:
                // Only multi-device groups open the per-device info dialog from the status row.
                if(currentDeviceGroup.device_num > 1) {
                    showDeviceInfos(true);
                }

                break;
            case R.id.water_now_view:
                Intent waterNow = new Intent();
                waterNow.setClass(context, WaterNowActivity.class);
                // The water-now screen receives the BLE flag so that it uses the same protocol as
                // this page.
                waterNow.putExtra("isBle", isBle);
                context.startActivity(waterNow);
                break;

            case R.id.rain_delay_view:
                showRainDelayDialog();
                break;

            case R.id.home_support_add:
                startActivity(new Intent(getContext(), SelectItemViewControllerActivity.class));
                getActivity().overridePendingTransition(R.anim.in_from_top,R.anim.in_from_center);
                break;

            case R.id.home_support_guide:
                // The installation guide URL is built by formatting SpriteConfig.domain into a
                // string resource.
                String url = String.format(getString(R.string.support_url_installation), SpriteConfig.domain);
                intent = new Intent(context, WebSupportActivity.class);
                intent.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingInstallationCell));
                intent.putExtra(getString(R.string.support_intent_key_url), url);
                startActivity(intent);
                break;
            case R.id.home_support_feature:
                intent = new Intent(context, UserManualActivity.class);
                ProductType productType = ProductType.CONTROLLER;

                if(currentDeviceGroup != null) {
                    // The manual category is SENSOR, VALVE for PIXIE, PUMP, and CONTROLLER for
                    // every other type, also when no group is selected; the model extra is added
                    // only when a group exists.
                    productType = currentDeviceGroup.device_type == DeviceGroup.GroupSerial.SENSOR?
                            ProductType.SENSOR
                            :
                            (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE?
                                        ProductType.VALVE
                                        :
                                        (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP ? ProductType.PUMP : ProductType.CONTROLLER)
                                    );
                    intent.putExtra(getString(R.string.support_intent_product_model),masterDevice.model);
                }
                intent.putExtra(getString(R.string.support_intent_product_category), productType.index);
                startActivity(intent);
                break;
            case R.id.home_support_setup:
                intent = new Intent(context, SetupDeviceActivity.class);
                // The re-setup flow always uses the "change product Wi-Fi" step. The product type
                // and the BLE or Wi-Fi connect method follow the group type: valves use Wi-Fi,
                // pumps and SPARK controllers use BLE, and other controllers use Wi-Fi.
                InstallControllerData.InstallationType installationType = InstallControllerData.InstallationType.changeProductWifi;
                ProductType type;
                InstallControllerData.InstallationConnectType connectType;

                if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PIXIE) {
                    type = ProductType.VALVE;
                    connectType = InstallControllerData.InstallationConnectType.wifiConnect;
                }
                else if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP) {
                    type = ProductType.PUMP;
                    connectType = InstallControllerData.InstallationConnectType.bleConnect;
                }
                else if(currentDeviceGroup.device_type == DeviceGroup.GroupSerial.SPARK) {
                    type = ProductType.CONTROLLER;
                    connectType = InstallControllerData.InstallationConnectType.bleConnect;
                }
                else {
                    type = ProductType.CONTROLLER;
                    connectType = InstallControllerData.InstallationConnectType.wifiConnect;
                }

                intent.putExtra(getString(R.string.intent_key_step_type),installationType.name());
                intent.putExtra(getString(R.string.intent_key_product_type),type.name());
                intent.putExtra(getString(R.string.intent_key_connect_type),connectType.name());
                intent.putExtra(getString(R.string.intent_key_product_model),masterDevice.model);
                intent.putExtra(getString(R.string.intent_key_device),currentDeviceGroup.getMasterDevice());

                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_top,R.anim.in_from_center);
                break;

            case R.id.home_support_video:
                intent = new Intent(context, WebSupportActivity.class);
                intent.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingDemoCell));
                if (FlavorUtils.isChina()) {
                    intent.putExtra(getString(R.string.support_intent_key_url), getString(R.string.support_url_video_cn));
                } else {
                    intent.putExtra(getString(R.string.support_intent_key_url), getString(R.string.support_url_video));
                }

                startActivity(intent);
                break;
            case R.id.home_setup_zone:
                intent = new Intent(context, ZonesActivity.class);
                // A single-zone group opens that zone's details directly instead of the zone list.
                if (currentDeviceGroup.zone_num == 1) {
                    intent = new Intent(context, ZoneDetailsActivity.class);
                    intent.putExtra("zone_id", currentDeviceGroup.getZones().get(0).id);
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_top,R.anim.in_from_center);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a status change for the whole group. Identical statuses return without a request. On
     * success it notifies MQTT, reloads the group and redraws status whether that reload succeeds
     * or fails; on failure it shows the error. The progress dialog is local, so it cannot be
     * closed by the stop-watering paths.
     */
    public void deviceEnabled(Device.DeviceStatus newStatus,Device.DeviceStatus defaultStatus) {
        if(newStatus == defaultStatus)
            return;

        MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .canceledOnTouchOutside(false)
                .progress(true,0)
                .show();

        currentDeviceGroup.updateStatus(
                newStatus,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // MQTT is told about the change before the group is reloaded.
                        MqttAPI.notifyDeviceUpdate();
                        CurrentDeviceGroup.load(v -> {
                            // reset the current schedule of the device
                            currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                            loadDeviceStatusUi(true);
                            SpriteUtils.hideDialog(progressDialog);
                        }, e -> {
                            // A reload failure still redraws status from the cached group so that
                            // the switch and icons are not left mid-change.
                            loadDeviceStatusUi(true);
                            SpriteUtils.hideDialog(progressDialog);
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        SpriteUtils.hideDialog(progressDialog);
                        ToastUtil.showException(context,error);
                    }
                }
        );
    }

    /**
     * Opens the group dropdown: the arrow rotates, a new list adapter is attached and the list
     * fades in, becoming visible only when the fade ends.
     */
    public void topOff() {

        // BLE groups cannot switch while a status wait is running or a scan is active; the list is
        // closed instead and a wait message is shown.
        if(isBle && (deviceStatusTimer != null || BleAPI.isSearching())) {
            topON();
            ToastUtil.Show(context, getString(R.string.searchBleDeviceWait));
            return;
        }

        // setFillAfter keeps the arrow in its rotated position after the animation.
        Animation ro = AnimationUtils.loadAnimation(context,R.anim.home_view_rotate_off);
        ro.setFillAfter(true);
        home_title_image.startAnimation(ro);

        homeTopAdapter = new HomeTopAdapter();
        home_title_list.setAdapter(homeTopAdapter);
        homeTopAdapter.notifyDataSetChanged();

        Animation la = AnimationUtils.loadAnimation(context,R.anim.home_view_alpha_on);
        home_title_list.setAnimation(la);

        la.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list and its loading overlay are made visible at the end of the fade-in, so
                // they appear only once the animation has finished.
                home_list_loading.setVisibility(View.VISIBLE);
                home_title_list.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Closes the group dropdown, rotating the arrow back and hiding the list and its overlay once
     * the fade-out ends.
     */
    public void topON() {
        Animation ro = AnimationUtils.loadAnimation(context,R.anim.home_view_rotate_on);
        ro.setFillAfter(true);
        home_title_image.startAnimation(ro);

        Animation la = AnimationUtils.loadAnimation(context,R.anim.home_view_alpha_off);
        home_title_list.startAnimation(la);
        la.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                home_title_list.setVisibility(View.GONE);
                home_list_loading.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked group comes from the adapter that topOff created, so this handler needs the
        // dropdown to have been opened.
        DeviceGroup newGroup = (DeviceGroup) homeTopAdapter.getItem(position);
        // avoid messages when loading the info
        EventBus.getDefault().unregister(this);

        // Picking the group already shown just closes the list and re-registers for events.
        // Otherwise the old group's link is released: Wi-Fi devices are unsubscribed from MQTT, or
        // the BLE service is stopped and its saved status cleared.
        if(currentDeviceGroup != null && newGroup != null) {
            DeviceGroup currentGroup = newGroup;
            // if the same group, do no thing
            if (currentGroup.id == currentDeviceGroup.id) {
                topON();
                EventBus.getDefault().register(this);
                return;
            }else {
                progressDialog = new MaterialDialog.Builder(getContext())
                        .content(getString(R.string.homeLoading))
                        .progress(true,0)
                        .canceledOnTouchOutside(false)
                        .show();
                if (!isBle) {
                    // unsubscribe current device
                    for (Device device : currentDeviceGroup.getDevices()) {
                        MqttAPI.unSubscribe(device.serial);
                    }
                } else {
                    context.stopService(new Intent(context, BluetoothManagerService.class));
                    ServerConnection.UserPF.saveServiceStatus(false);
                }
            }
        }

        // set current group
        newGroup.setAsCurrent(newGroup.id, v -> {
            // For BLE the switch completes only after the old device disconnects. Then the link
            // flag and the status wait are cleared and a change-device event is posted. Wi-Fi does
            // the same at once.
            if(isBle) {
                BleAPI.disconnect(new BluetoothLeConnector.OnConnectListener() {
                    @Override
                    public void onDisconnect() {
                        isBleConnect = false;
                        stopHomeTimer();
                        progressDialog.dismiss();
                        topON();
                        EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_key_change_device)));
                    }

                    @Override
                    public void onConnect() {

                    }

                    @Override
                    public void onServiceDiscover(BluetoothGatt gatt) {

                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            } else {
                stopHomeTimer();
                progressDialog.dismiss();
                topON();
                EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_key_change_device)));
            }
        }, e -> {
            // If switching fails, the old group's link is restored: the BLE service restarts or
            // the Wi-Fi devices are subscribed again, and events are registered again.
            progressDialog.dismiss();
            if(isBle) {
                context.startService(new Intent(context, BluetoothManagerService.class));
                ServerConnection.UserPF.saveServiceStatus(true);
                EventBus.getDefault().register(this);
            } else {
                // subscribe current device information again
                for(Device device : currentDeviceGroup.getDevices()) {
                    MqttAPI.setDeviceUser(device.serial);
                }
                EventBus.getDefault().register(this);
            }
            topON();
        });
    }

    /**
     * Opens one of two rain-delay dialogs. An active delay gets a dialog that shows its end date
     * and offers cancellation; otherwise a day-count dialog creates a new delay. BLE groups that
     * are not linked cannot send either change.
     */
    private void showRainDelayDialog() {
        Info info = Info.get();
        // A delay counts as active when the cached info says one exists and, according to
        // SpriteUtils.isAfterByDate, today is not after its end date.
        if (info.is_rain_delay_exists && !SpriteUtils.isAfterByDate(SpriteUtils.getTodayDate(), info.rain_delay_end_on)) {

            rainDelayDialog =  new MaterialDialog.Builder(context)
                    .title(R.string.delayedUntilSettingTitle)
                    .customView(R.layout.dialog_cancel_delay, true)
                    .positiveText(R.string.okay)
                    .negativeText(R.string.delayCancelTitle)
                    .onNegative((dialog, which) -> cancelDelayRestriction(info.rain_delay_cid))
                    .build();

                // Cancelling needs a working link, so for BLE the cancel button is enabled only
                // while connected.
                rainDelayDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(!isBle || (isBle && isBleConnect));
                rainDelayDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // Get view in dialog
                delayEndDate = (TextView) rainDelayDialog.getCustomView().findViewById(R.id.delay_end_on);
                delayEndDate.setText(DateStringUtil.getDateString("MM   /   dd   /   yyyy", info.rain_delay_end_on));


        } else {
            // check Ble when ble is enable and device is not connect
            if (isBle && !isBleConnect) {
                // Creating a delay on an unlinked BLE device is refused with a message that names
                // the master device.
                new AlertDialog.Builder(context)
                        .setMessage(getString(R.string.rainDelayBleConnect) + masterDevice.name)
                        .setPositiveButton(getString(R.string.okay),null)
                        // show alert dialog
                        .show();
                return;
            }

            rainDelayDialog =  new MaterialDialog.Builder(context)
                    .title(R.string.delaySettingTitle)
                    .customView(R.layout.dialog_rain_delay, true)
                    .positiveText(R.string.okay)
                    .negativeText(R.string.cancel)
                    .onPositive((dialog, which) -> addRainDelayRestriction())
                    .build();
            rainDelayAction = rainDelayDialog.getActionButton(DialogAction.POSITIVE);
            // get views in dialog
            rainDelayEdit = (EditText) rainDelayDialog.getCustomView().findViewById(R.id.delay_days);
            rainDelayUnit = (TextView) rainDelayDialog.getCustomView().findViewById(R.id.delay_days_unit);
            rainDelayUnit.setText(getString(R.string.days));

            rainDelayCheck = (CheckBox) rainDelayDialog.getCustomView().findViewById(R.id.include_today);
            // The "include today" option is hidden while the group is watering or has a manual
            // watering.
            rainDelayCheck.setVisibility(currentDeviceGroup.haveWateringSchedule() || currentDeviceGroup.haveManualWatering() ? View.GONE : View.VISIBLE);

            rainDelayWarn = (TextView) rainDelayDialog.getCustomView().findViewById(R.id.rain_delay_warn);

            rainDelayEdit.setFocusable(true);
            rainDelayEdit.setFocusableInTouchMode(true);
            rainDelayEdit.requestFocus();

            rainDelayDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            rainDelayEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String input = s.toString().trim();
                    // Empty input, or a BLE group without a link, disables the confirm button and
                    // hides the range warning.
                    if (!(input.length() > 0 && (!isBle || (isBle && isBleConnect)))) {
                        rainDelayWarn.setVisibility(View.GONE);
                        rainDelayAction.setEnabled(false);
                        return;
                    }
                    try {
                        int val = Integer.parseInt(input);
                        // Only whole numbers from 1 to 14 enable confirm. For example "0" and "15"
                        // show the warning, and "2.5" fails to parse and shows the warning as
                        // well.
                        if (val >=1 && val <= 14) {
                            rainDelayWarn.setVisibility(View.GONE);
                            rainDelayAction.setEnabled(true);
                        } else {
                            rainDelayWarn.setVisibility(View.VISIBLE);
                            rainDelayAction.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        rainDelayWarn.setVisibility(View.VISIBLE);
                        rainDelayAction.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Confirm starts disabled until valid input is typed.
            rainDelayAction.setEnabled(false);
        }

        rainDelayDialog.show();
    }

    /**
     * Closes the rain-delay dialog only if one exists and is showing, so it can be called on any
     * link change.
     */
    private void hideRainDelayDialog() {
        if(rainDelayDialog != null && rainDelayDialog.isShowing()) {
            rainDelayDialog.dismiss();
        }
    }

    /**
     * Creates a delay from the dialog's day count. The positive button is enabled only for 1 to
     * 14, which the parse relies on.
     */
    private void addRainDelayRestriction() {
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .show();
        String input = rainDelayEdit.getText().toString().trim();
        int rainDays = Integer.parseInt(input);
        boolean includeToday = rainDelayCheck.isChecked();

        Date startDate = new Date();
        // The API takes the extra days after the start, so n days becomes n - 1. For example, 3
        // days without "include today" start tomorrow with value 2, which covers tomorrow and the
        // following two days.
        int rainDayValue = rainDays - 1;
        if (!includeToday) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            startDate = calendar.getTime();
        }
        progress.show();
        // On success the device is updated (for BLE) before the progress dialog closes; on failure
        // the error is shown.
        WebAPI.rainDelay(startDate, rainDayValue, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // Update
                notifyDelayInfo();
                progress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showException(context, error);
                progress.dismiss();
            }
        });
    }


    /**
     * Cancel the Rain Delay
     */
    private void cancelDelayRestriction(final int cid) {
        // Cancels the delay identified by cid on the server, then updates the cached info and, for
        // BLE, the device.
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .show();
        progress.show();
        WebAPI.cancelSkipSchedule(cid, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // update info
                Info delayInfo = Cache.getInfo();
                // The cached info is cleared so that showRainDelayDialog offers "add" next time:
                // the flag is false, the cid is -1 and the end date is now.
                delayInfo.is_rain_delay_exists = false;
                delayInfo.rain_delay_cid = -1;
                delayInfo.rain_delay_end_on = new Date();
                Cache.update(DBTypes.INFO, delayInfo);

                // Update to device
                cancelDelay();
                progress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showException(context, error);
                progress.dismiss();
            }
        });
    }

    /**
     * Pushes the new delay to a BLE device. On success it posts a recalculation message and shows
     * success; on failure it shows a "BLE update failed" dialog. Wi-Fi only shows success, since
     * the server already holds the delay.
     */
    private void notifyDelayInfo() {
        if(isBle) {
            BleAPI.notifyDelayInfo(success -> {
                if(success) {
                    // The message is a literal string; it reaches the recalculation branch only if
                    // it equals the key_recalculate_watering_task resource.
                    EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                } else {
                    // show reset message
                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.bleUpdateFailed))
                            .positiveText(R.string.okay)
                            .show();
                }
            });
        } else {
            ToastUtil.Show(context, getString(R.string.commonSuccess));
        }
    }

    /**
     * Mirror of notifyDelayInfo for a cancellation: BLE devices are told the delay is gone and the
     * watering tasks are recalculated, while Wi-Fi only shows success.
     */
    private void cancelDelay() {
        if(isBle) {
            BleAPI.notifyCancelDelay(success -> {
                if(success) {
                    EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                } else {
                    // show reset message
                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.bleUpdateFailed))
                            .positiveText(R.string.okay)
                            .show();
                }
            });
        } else {
            ToastUtil.Show(context, getString(R.string.commonSuccess));
        }
    }
}
