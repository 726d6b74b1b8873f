/*
 * Runs one page of a product install or Wi-Fi change wizard; each page is a new instance of this
 * activity, started with the page number, the install, connect and product types and the model as
 * extras. initShow sets up each page, and the setup button and onClick route by page, product and
 * install type. On the device Wi-Fi page a presenter and, for Bluetooth, a BLE client are created;
 * the client scans and connects, then the presenter reads the product and calls back into the view
 * methods here. The confirm page waits about a minute for an MQTT network status report from the
 * new serial, and the hub Ethernet path saves the hub with delayed retries.
 */
package com.teldevio.home.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.presenterimpl.InstallationControllerPM;
import com.teldevio.home.presenterimpl.InstallationControllerView;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.CustomAlertDialog;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.MyExecutorService;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.ble.originV2.BluetoothLeInitialization;
import com.teldevio.home.view.InstallGroupDialog;
import com.teldevio.home.view.PromptDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the presenter's view, taking its alerts, loading and navigation calls, and as the
 * single click handler for every button the page wires up in initListener.
 */
public class InstallationControllerActivity extends InstallBaseActivity implements InstallationControllerView, View.OnClickListener {
    /**
     * Created only in initShow on the device Wi-Fi page, so it is null on every other page and may
     * be used only from that page's flows.
     */
    private InstallationControllerPM installationControllerPM;
    /**
     * Parsed from the step-type extra, but it can be reassigned: a failed first install becomes
     * repeatInstallProduct, and later intents carry the changed value.
     */
    private InstallControllerData.InstallationType installationType;
    /**
     * Also reassigned during the flow: a hub is switched to Bluetooth on the Wi-Fi page or on
     * retry, and to Ethernet when that option is picked in the connect-type dialog.
     */
    private InstallControllerData.InstallationConnectType installationConnectType;
    private Button button_setup;
    private Button noButton;
    private TextView installText;
    private TextView numPage;
    private RelativeLayout re_button_setup;
    private ImageView installImage;
    private TextView backText;
    private ImageButton back;
    private ProductType productType;
    private String productModel;
    /**
     * Log tag for this activity's Log.e calls; the status worker uses its own literal tag instead.
     */
    private String TGA = "installControllerACT";
    /**
     * Replaced in onCreate by the sensor extra whenever the product is a sensor, on any page, and
     * can then be null if that extra is absent.
     */
    private Sensor newSensorInfo = new Sensor();
    /**
     * Overwritten from the device extra for controllers, valves and pumps on pages after the
     * first; it can become null then, which is why gotoDeviceWifiControlAct tests it before
     * comparing serials.
     */
    private Device newDeviceInfo = new Device();
    /**
     * Unlike the device, a missing hub extra is replaced with a new empty Hub, so the hub code
     * below can read and write its fields without a null check.
     */
    private Hub newHubInfo = new Hub();
    /**
     * Compared against InstallStep.toValue() throughout; defaults to 1 when the extra is absent,
     * and forward navigation passes pageNo + 1, or the fixed page numbers 3 and 5.
     */
    private int pageNo;
    private ImageView errorHelp;
    /**
     * Each ProgressDialog.show stores a new dialog here, replacing the previous reference;
     * showLoading calls show on whatever is stored, so a dialog must have been created earlier on
     * the page.
     */
    ProgressDialog pd;
    /**
     * Serial of the product being confirmed, read from extras on the confirm page; the status
     * worker polls it over MQTT and the message callback matches the sender against it.
     */
    private String newSerial;
    /**
     * Null until the confirm page has an outcome: successForAddProduct sets true and the timed-out
     * worker sets false. setupButtonClicked unboxes it, which works because the setup button stays
     * hidden on that page until one of them has run.
     */
    private Boolean isSuccessAddProduct;
    private ImageButton finish;
    Context context;
    /**
     * Read with getLong on the confirm page, so it is 0 when the extra is absent; forwarded to
     * sensor details and to the next page.
     */
    private long sensorId;
    /**
     * Set only for a first install of a controller, valve, hub, pump or virtual sensor; otherwise
     * it stays null and is forwarded as null.
     */
    private String mLocationInfoStr;
    /**
     * Static handle set in initShow on the device Wi-Fi page; the Ethernet configure page reads
     * its bleClient, so that page depends on a Wi-Fi page having been shown earlier in the same
     * process.
     */
    public static InstallationControllerActivity instance;
    /**
     * Created only on the device Wi-Fi page for Bluetooth setup; the Ethernet page copies the
     * reference from instance rather than making its own.
     */
    public BluetoothClient bleClient;
    /**
     * Countdown used as a connect watchdog; initConnectTask replaces it on each connect attempt,
     * since a cancelled Timer cannot be scheduled again.
     */
    public Timer bleConnectTimer;
    public TimerTask bleConnectTimerTask;
    /**
     * Seconds left on the connect watchdog; initConnectTask sets it to 30 before any tick, so the
     * 60 here is never counted down.
     */
    public int recLen = 60;
    /**
     * Must equal the literal request code passed to requestPermissions, because
     * onRequestPermissionsResult only reacts to this value.
     */
    private static final int REQUEST_CODE_BLUETOOTH_SCAN = 1001;
    /**
     * Reference to this page used from observer, timer and worker callbacks to get back onto the
     * UI thread with runOnUiThread.
     */
    private InstallationControllerActivity installationControllerActivity;
    /**
     * Last MQTT message text; written by the MQTT callback and read each second by the status
     * worker thread, hence volatile so the worker sees new values.
     */
    private volatile String strMessageFromProduct = "";
    private TextView addDeviceText;
    private ImageButton help;
    /**
     * Number of extra scans already made without a match; reset in setupButtonClicked before each
     * new search and in the search observer when retries run out.
     */
    private int searchBleCount=0;
    /**
     * Set true once a scanned name matches the product type, which stops further scans; reset
     * before each new search.
     */
    private Boolean isConnectTeldevioBle=false;
    /**
     * Boolean.valueOf on the string extra, so only a case-insensitive "true" gives true and a
     * missing extra gives false; it is passed on to later pages with toString.
     */
    private Boolean isSensorVirtual=false;
    /**
     * Rebuilt by checkPermission; requestBluetoothPermission iterates and requests this list, so
     * checkPermission has to run before it.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Kept so onRequestPermissionsResult can dismiss the top overlay once the system permission
     * prompt returns.
     */
    AlertDialog explanationDialog;

    /**
     * The step, connect and product type extras are required here: Enum.valueOf throws when the
     * string is null or not a constant name. Extras are read before the views are built because
     * initShow depends on them and may start a Bluetooth connection at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_controller);


        context = this;
        installationControllerActivity = this;

        pageNo = getIntent().getIntExtra(getString(R.string.intent_key_page_num),1);
        installationType = Enum.valueOf(InstallControllerData.InstallationType.class, getIntent().getStringExtra(getString(R.string.intent_key_step_type)));
        installationConnectType = Enum.valueOf(InstallControllerData.InstallationConnectType.class, getIntent().getStringExtra(getString(R.string.intent_key_connect_type)));
        productType = Enum.valueOf(ProductType.class, getIntent().getStringExtra(getString(R.string.intent_key_product_type)));
        productModel = getIntent().getStringExtra(getString(R.string.intent_key_product_model));

        // On the first page the product objects stay the empty defaults; later pages receive the
        // object filled in by an earlier page.
        if (pageNo > 1) {
            switch (productType) {
                case CONTROLLER:
                case VALVE:
                case PUMP:
                    newDeviceInfo = (Device)getIntent().getSerializableExtra(getString(R.string.intent_key_device));
                    break;
                case HUB:
                    newHubInfo = (Hub)getIntent().getSerializableExtra(getString(R.string.intent_key_hub));
                    if (newHubInfo == null) {
                        newHubInfo = new Hub();
                    }
                    break;
            }
        }
        // The sensor object is read on every page, unlike devices and hubs which are only read
        // after page one.
        if (productType == ProductType.SENSOR) {
            newSensorInfo = (Sensor)getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
            isSensorVirtual= Boolean.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_sensor_virtual)));
        }
        // The location chosen earlier is forwarded only during a first install; change-Wi-Fi and
        // repeat flows send it as null.
        if (installationType == InstallControllerData.InstallationType.installProduct) {
            if (productType == ProductType.CONTROLLER || productType == ProductType.VALVE ||
                    productType == ProductType.HUB || productType == ProductType.PUMP || isSensorVirtual){
                mLocationInfoStr = getIntent().getStringExtra(getString(R.string.intent_key_location));
            }
        }

        // Asks for the Bluetooth runtime permissions up front only on page 4 with a Bluetooth
        // connection; the setup button checks them again before scanning.
        if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect&&pageNo==4) {
            // Check Bluetooth permission
            if (!checkPermission()) {
                requestBluetoothPermission();
            }
        }

        fitBothBars();

        // Views must be looked up before initShow, which sets their images, text and visibility.
        initView();

        initShow();

        // Listeners are attached last, after initShow may already have started a Bluetooth
        // connection through setupButtonClicked.
        initListener();
    }

    /**
     * On the device Wi-Fi page the configuring flag is cleared on every resume; the no button sets
     * it just before opening system settings, so it is cleared when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()) {
            ServerConnection.UserPF.saveConfiguring(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets the default page chrome: help and the add-device label hidden, finish and back visible.
     * initShow later hides the navigation on the confirm page.
     */
    private void initView() {
        button_setup = findViewById(R.id.button_setup);
        noButton = findViewById(R.id.noButton);
        installText = findViewById(R.id.install_text);
        numPage = findViewById(R.id.page_num);
        re_button_setup = findViewById(R.id.re_button_setup);
        installImage = findViewById(R.id.install_image);
        backText = findViewById(R.id.top_back_text);
        back = findViewById(R.id.top_back);
        errorHelp = findViewById(R.id.install_error_help);
        help = findViewById(R.id.add_device_help);
        finish = findViewById(R.id.top_finish_all);
        addDeviceText = findViewById(R.id.add_device_text);
        help.setVisibility(View.GONE);
        finish.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        backText.setText(getString(R.string.commonBack));
        addDeviceText.setVisibility(View.GONE);
    }

    private void initListener() {
        button_setup.setOnClickListener(this);
        noButton.setOnClickListener(this);
        errorHelp.setOnClickListener(this);
        finish.setOnClickListener(this);
        back.setOnClickListener(this);
        backText.setOnClickListener(this);

    }

    /**
     * Returns whether every Bluetooth runtime permission is granted. Only Android 12 (S) and later
     * need them; below that the list is empty and the result is true. Example: scan and advertise
     * granted but connect denied gives false.
     */
    private boolean checkPermission() {
        mPermissionList.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(android.Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(android.Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (mPermissionList.isEmpty()) {
            return true;
        } else {
            // Check whether any permission is still missing
            boolean hasPermissionDismiss = false;
            // Stops at the first permission that is not granted, since one missing permission is
            // enough for a false result.
            for (String permission : mPermissionList) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
            return !hasPermissionDismiss;
        }
    }

    /**
     * Chooses between asking and sending the user to settings. If the system says any permission
     * should show a rationale, the overlay is shown and the request made. Otherwise a stored
     * first-request flag decides: still true means a first ask, so the overlay is shown and the
     * request made; false means an earlier ask with no rationale now, so the settings dialog is
     * shown instead.
     */
    private void requestBluetoothPermission() {
        boolean status = PermissionPF.getInstance().isBluetoothFirstRequest();

        // A rationale is offered after the user denied once without blocking further prompts, so
        // asking again can still show the system dialog.
        for (String per : mPermissionList) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, per)) {
                showPermissionExplanationOverlay();
                // The first-request flag is cleared before requesting so a later call with no
                // rationale goes to the settings dialog.
                PermissionPF.getInstance().setBluetoothFirstRequest(false);
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
                return;
            }
        }

        if (!status) {
            showGoToSettingsDialog();
            return;
        }

        if (status) {
            showPermissionExplanationOverlay();
            PermissionPF.getInstance().setBluetoothFirstRequest(false);
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
        }
    }

    /**
     * Shows a non-cancelable explanation at the top of the screen while the system permission
     * prompt is up; it is skipped entirely when the FlavorUtils flavor check returns true.
     */
    private void showPermissionExplanationOverlay() {
        if (FlavorUtils.isGoogle()) return;

            View overlay = LayoutInflater.from(context).inflate(R.layout.dialog_permission_explanation, null);

            TextView tvContent = overlay.findViewById(R.id.tv_content);
            tvContent.setText(getString(R.string.bluetoothPermissionDescription));

            explanationDialog = new AlertDialog.Builder(context)
                    .setView(overlay)
                    .setCancelable(false)
                    .create();

            // The window is made full width, transparent and undimmed so the overlay reads as a
            // banner above the permission prompt rather than a modal box.
            Window window = explanationDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.TOP);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0f);
                WindowManager.LayoutParams params = window.getAttributes();
                params.y = 100; // offset from top
            }
            explanationDialog.show();

    }

    /**
     * Offered when the permission can no longer be requested in-app; the positive button opens
     * this app's details page in system settings, found by a package URI built from
     * getPackageName.
     */
    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bluetoothPermissionDisabled))
                .setMessage(getString(R.string.nearbyDevicesDisabledToSettings))
                .setPositiveButton(getString(R.string.done), (d, w) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * The overlay is dismissed first whatever the result; the outcome is then re-read with
     * checkPermission instead of grantResults, and any missing permission leads to the settings
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Dismiss explanation overlay if showing
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }

        if (requestCode == REQUEST_CODE_BLUETOOTH_SCAN) {
            if (!checkPermission()) {
                System.out.println("user refused to grant permission");
                showGoToSettingsDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_setup:
                setupButtonClicked();
                break;
            case R.id.top_back: // back
                // Back and its text both finish this page with the same slide-out animation,
                // returning to the previous wizard page on the stack.
                InstallationControllerActivity.this.finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;
            case R.id.top_back_text:
                InstallationControllerActivity.this.finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;
            case R.id.top_finish_all: // finish
                // Finish-all leaves the wizard: during an install, controllers, valves, pumps and
                // sensors go home on the begin, Wi-Fi and confirm-has-Wi-Fi pages and to their
                // follow-up screen on later pages, while a hub always goes home.
                if (installationType == InstallControllerData.InstallationType.installProduct ||
                        installationType == InstallControllerData.InstallationType.repeatInstallProduct) {
                    switch (productType) {
                        case CONTROLLER:
                        case VALVE:
                        case PUMP:
                            if (pageNo == InstallControllerData.InstallStep.beginToAddDevice.toValue()
                                    || pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()
                                    || pageNo == InstallControllerData.InstallStep.confirmHasDeviceWifi.toValue()) {
                                backHomeFragment();
                            } else {
                                gotoUserManual();
                            }
                            break;
                        case HUB:
                            backHomeFragment();
                            break;
                        case SENSOR:
                            if (pageNo == InstallControllerData.InstallStep.beginToAddDevice.toValue()
                                    || pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()
                                    || pageNo == InstallControllerData.InstallStep.confirmHasDeviceWifi.toValue()) {
                                backHomeFragment();
                            } else {
                                installSensorBack();
                            }
                            break;
                    }
                } else if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                    switch (productType) {
                        case CONTROLLER:
                        case VALVE:
                        case PUMP:
                            backToControllerAct();
                            break;
                        case HUB:
                            backToHubAct();
                            break;
                        case SENSOR:
                            backToSensorAct();
                            break;
                    }
                }
                break;
            case R.id.add_device_help:
                Intent it = new Intent(InstallationControllerActivity.this, WebActivity.class);

                startActivity(it);
                break;
            case R.id.noButton:
                // On the Wi-Fi page this button opens the system Bluetooth or Wi-Fi settings so
                // the user can turn the radio on; the configuring flag is saved first and cleared
                // again in onResume.
                if (pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()) {
                    ServerConnection.UserPF.saveConfiguring(true);

                    // Move to System Setting
                    if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }else{
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                } else if (pageNo == InstallControllerData.InstallStep.beginToAddDevice.toValue()) {
                    // With no current device group the tap is ignored.
                    CurrentDeviceGroup curgrp = CurrentDeviceGroup.getCurrent();
                    if (null == curgrp) {
                        return;
                    }
                    // When the group has more than one device, the expand flag is false for an
                    // ORGANIZE group and true for any other type; the new-group flag is false in
                    // every case.
                    if (curgrp.device_num > 1) { // Has more than one controller
                        Intent intent = new Intent(InstallationControllerActivity.this, InformationFromControllerActivity.class);
                        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
                        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
                        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
                        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
                        intent.putExtra(getString(R.string.intent_key_page_num), pageNo+1);
                        intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
                        if (curgrp.group_type == DeviceGroup.GroupType.ORGANIZE) {
                            intent.putExtra(getString(R.string.intent_key_is_expand), false);
                            intent.putExtra(getString(R.string.intent_key_is_new_group), false);
                        } else {
                            intent.putExtra(getString(R.string.intent_key_is_expand), true);
                            intent.putExtra(getString(R.string.intent_key_is_new_group), false);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    } else {    // Only has one controller
                        // With a single device the user picks in a dialog: the first listener
                        // starts the next page with expand true, the second with expand false; the
                        // extras are otherwise the same.
                        new InstallGroupDialog(context, new PromptDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                Intent intent = new Intent(InstallationControllerActivity.this, InformationFromControllerActivity.class);
                                intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
                                intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
                                intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
                                intent.putExtra(getString(R.string.intent_key_product_model), productModel);
                                intent.putExtra(getString(R.string.intent_key_page_num), pageNo+1);
                                intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
                                intent.putExtra(getString(R.string.intent_key_is_expand), true);
                                intent.putExtra(getString(R.string.intent_key_is_new_group), false);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }, new PromptDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                Intent intent = new Intent(InstallationControllerActivity.this, InformationFromControllerActivity.class);
                                intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
                                intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
                                intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
                                intent.putExtra(getString(R.string.intent_key_product_model), productModel);
                                intent.putExtra(getString(R.string.intent_key_page_num), pageNo + 1);
                                intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
                                intent.putExtra(getString(R.string.intent_key_is_expand), false);
                                intent.putExtra(getString(R.string.intent_key_is_new_group), false);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }).show();
                    }
                }
                break;
            case R.id.install_error_help:
                // The help text switches to the Ethernet variant when the connect type is
                // Ethernet.
                PromptDialog dialog = new PromptDialog(context, R.style.dialog, -1,
                        getString(R.string.dialogHowToFix),
                        getString(installationConnectType == InstallControllerData.InstallationConnectType.ethConnect ?
                                R.string.installationConfirmHelpForEthernet : R.string.installationConfirmHelp),
                        new PromptDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                break;
        }
    }

    /**
     * Starts the 30-second watchdog, then connects to the MAC. Connect errors show the Bluetooth
     * error dialog; on completion, if the client reports connected, the watchdog is stopped and
     * the presenter reads the Wi-Fi list over the fixed service and characteristic UUIDs. If it
     * completes without being connected nothing else happens here, and the watchdog shows the
     * error after it runs out.
     */
    private void connectBluetooth(String mac) {
        // Connect bluetooth
         initConnectTask();

        bleClient.connect(mac)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String message) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The observer is not moved to the main thread, so the dialog is posted to
                        // the UI thread.
                        installationControllerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogShowBleError();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // Check is connected
                        if (bleClient.isConnect()) {
                            // Stopping the watchdog before handing over keeps its timeout dialog
                            // from appearing while the presenter is working.
                            stopConnectTimer();

                            // Get List of WiFi
                            installationControllerPM.getListBluetooth(bleClient, BluetoothClientBLEV2Adapter.SERVICE_UUID, BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID,BluetoothClientBLEV2Adapter.connectMac,productType);
                        }
                    }
                });
    }

    /**
     * Dispatches the setup button by page. Begin goes to the information page. The Wi-Fi page
     * either scans and connects over Bluetooth, or shows progress and asks the presenter for the
     * Wi-Fi list. Confirm retries or moves on after success. Confirm-has-Wi-Fi with Bluetooth
     * checks location first, and the Ethernet page saves the hub; any other page goes to the next
     * page.
     */
    private void setupButtonClicked() {
        if (pageNo == InstallControllerData.InstallStep.beginToAddDevice.toValue()) {
            // VIEW - Information controller setting
            gotoInformationController();
        } else if (pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()) {
            // Check is hub model and connect type
            if (installationConnectType == InstallControllerData.InstallationConnectType.ethConnect && productType == ProductType.HUB) {
                // A hub chosen for Ethernet is still set up over Bluetooth on this page; the field
                // keeps the new value for the intents that follow.
                installationConnectType = InstallControllerData.InstallationConnectType.bleConnect;
            }

            if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                // Check bluetooth power
                if(!checkPermission()){
                    requestBluetoothPermission();
                    return;
                }
                // openBluetooth returning false is treated as Bluetooth being off, and nothing is
                // scanned.
                if (!bleClient.openBluetooth()) {
                    // Bluetooth is off
                    alertDialogShowBleEnable();
                    return;
                }
                // A sensor gets its own progress prompt and a press image, which the search
                // observer swaps for another image if no sensor is found.
                if(productType == ProductType.SENSOR) {
                    pd = ProgressDialog.show(this, "", getString(R.string.installationTurnOnBleSensor));
                    installImage.setImageResource(R.drawable.install_sensor_press);
                }else{
                    pd = ProgressDialog.show(this, "", getString(R.string.progressDialogConnecting));
                }

                // Any earlier connection is dropped and the shared MAC cleared before searching,
                // so a stale MAC is not passed to later pages.
                if(BluetoothClientBLEV2Adapter.connectMac!=""){
                    bleClient.disconnect(BluetoothClientBLEV2Adapter.connectMac);
                    bleClient.cleanAll();
                    BluetoothClientBLEV2Adapter.connectMac="";
                }
                // Flags reset before searching so the retry count starts at zero and a match from
                // an earlier search does not stop the new one.
                isConnectTeldevioBle=false;
                searchBleCount=0;
                SearchAndConnectProduct();



            } else if (installationConnectType == InstallControllerData.InstallationConnectType.wifiConnect) {
                // WiFi Setup
                pd = ProgressDialog.show(this, "", getString(R.string.progressDialogConnecting));

                // Get List of WiFi
                installationControllerPM.getListNetWork(productType);
            }
        } else if (pageNo == InstallControllerData.InstallStep.confirmAddDevice.toValue()) {
            // On failure a first install is marked as a repeat install, so later pages and the
            // finish button treat it that way, and the flow goes back to page 3.
            if (!isSuccessAddProduct) {
                // Set to Repeat Install
                if (installationType == InstallControllerData.InstallationType.installProduct)
                    installationType = InstallControllerData.InstallationType.repeatInstallProduct;

                // Fail
                tryAgainConnectToWifi();
            } else {
                if (installationType == InstallControllerData.InstallationType.installProduct ||
                        installationType == InstallControllerData.InstallationType.repeatInstallProduct) {
                    // Success - Add controller
                    switch (productType) {
                        case CONTROLLER:
                        case VALVE:
                            gotoUpdateControllerSetup();

                            break;
                        case PUMP:
                            // A pump in a group with exactly one zone goes straight to the
                            // follow-up screen; with any other zone count the user is first asked
                            // about zone setup.
                            if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
                                gotoUserManual();
                            } else {
                                gotoUpdateControllerSetup();
                            }
                            break;
                        case HUB:
                            backHomeFragment();
                            break;
                        case SENSOR:
                            gotoUpdateSensorSetup();
                            break;
                        default:
                            backHomeFragment();
                            break;
                    }
                } else if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                    switch (productType) {
                        case CONTROLLER:
                        case VALVE:
                        case PUMP:
                            backToControllerAct();
                            break;
                        case HUB:
                            backToHubAct();
                            break;
                        case SENSOR:
                            backToSensorAct();
                            break;
                        default:
                            backHomeFragment();
                            break;
                    }
                }
            }
        }else if(pageNo == InstallControllerData.InstallStep.confirmHasDeviceWifi.toValue() && installationConnectType == InstallControllerData.InstallationConnectType.bleConnect){
            // Bluetooth discovery here needs both the GPS provider on and fine or coarse location
            // granted; before API 23 location counts as granted.
            Boolean isGPSEnable = false;
            Boolean hasLocationPermission = false;

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //Check is Gps was opened.
            if(Build.VERSION.SDK_INT >= 23) {
                //Check runtime permission on Android 6.0
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                } else {
                    hasLocationPermission = false;
                }
            }else{
                hasLocationPermission = true;
            }
            isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnable && hasLocationPermission) {
                    gotoNextSetup();
            } else {
                // Otherwise a dialog offers the system location settings; nothing advances until
                // the user taps the setup button again.
                new MaterialDialog.Builder(this)
                        .content(R.string.locationDisabled)
                        .positiveText(R.string.okay)
                        .negativeText(R.string.commonCancelUpper)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 100);
                            }
                        }).show();
            }

        } else if(pageNo == InstallControllerData.InstallStep.configureEthernetController.toValue() && installationConnectType == InstallControllerData.InstallationConnectType.ethConnect){
            // The Bluetooth client is taken from the static instance; when it is null the tap does
            // nothing and no progress is shown.
            if (installationConnectType == InstallControllerData.InstallationConnectType.ethConnect) {
                // Reuse the bluetooth client of the page that started the setup
                if((bleClient = instance.bleClient)!=null) {
                    pd = ProgressDialog.show(this, "", getString(R.string.progressDialogConnecting1m));

                    // The hub work is delayed 15 seconds on the main looper before saving or
                    // moving on.
                    prepareAddHubOrChangeHubWifi(newHubInfo);
                }
            }

        } else {
            // Pages without a special case simply go to the next page with the same extras.
            gotoNextSetup();
        }
    }

    /**
     * InstallControllerData supplies the default image, text and page label from the types and
     * page number; the page-specific branches below then override buttons and images.
     */
    private void initShow() {
        InstallControllerData installData = new InstallControllerData();
        if (installationType != null) {
            installData.init(productType, installationConnectType, installationType, pageNo, context, productModel);
            installImage.setImageResource(installData.getInstallImage());
            installText.setText(installData.getViewText());
            numPage.setText(installData.getDvPage());
        }

        if (pageNo == InstallControllerData.InstallStep.beginToAddDevice.toValue()) {
            button_setup.setText(getString(R.string.commonBegin));
            backText.setText(getString(R.string.installationListItemNav));
        } else if (pageNo == InstallControllerData.InstallStep.deviceWifiController.toValue()) {
            // The static handle, the presenter and, for Bluetooth, the client are all created on
            // this page only, and the Ethernet page relies on them.
            instance = this;
            // Initialize installationControllerPM
            installationControllerPM = new InstallationControllerPM(this, getApplicationContext());

            noButton.setVisibility(View.VISIBLE);
            if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                bleClient = new BluetoothClientBLEV2Adapter(BluetoothLeInitialization.getInstance(this));

                // Before Android 12 no scan permission exists, so it counts as granted; without
                // the permission openBluetooth is not called and no auto-connect happens.
                Boolean hasBluetoothPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED : true;
                Boolean isBleOpen = false;

                if (hasBluetoothPermission) {
                    isBleOpen = bleClient.openBluetooth();
                }

                // The no button becomes the shortcut to Bluetooth settings on this page, or to
                // Wi-Fi settings in the Wi-Fi branch.
                noButton.setText(getString(R.string.installationStepEnableBT));

                // When Bluetooth is already on, the scan starts from here during onCreate without
                // a tap.
                if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                    // Directly connect bluetooth
                    if (isBleOpen) {
                        setupButtonClicked();
                    }
                }
            } else {
                noButton.setText(getString(R.string.installationStepSetupWifi));
            }
        } else if (pageNo == InstallControllerData.InstallStep.confirmHasDeviceWifi.toValue()) {
            if (installationType == InstallControllerData.InstallationType.installProduct ||
                    installationType == InstallControllerData.InstallationType.repeatInstallProduct) {
                switch (productType) {
                    case CONTROLLER:
                        // Each product shows an animation-list drawable that is started at once;
                        // the cast to AnimationDrawable depends on these drawables being
                        // animations.
                        if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                            installImage.setImageResource(R.drawable.install_spark_transition);
                            ((AnimationDrawable) installImage.getDrawable()).start();
                        }else if (installationConnectType == InstallControllerData.InstallationConnectType.wifiConnect) {
                            installImage.setImageResource(R.drawable.remote_recording_transition);
                            ((AnimationDrawable) installImage.getDrawable()).start();
                        }

                        break;
                    case VALVE:
                        installImage.setImageResource(R.drawable.install_valve_transition);
                        ((AnimationDrawable) installImage.getDrawable()).start();
                        break;
                    case PUMP:
                        // productModel has to be non-null for pumps, since contains is called on
                        // it to pick the image variant.
                        installImage.setImageResource(productModel.contains("Eco") ? R.drawable.install_stream_eco_transition :
                                R.drawable.install_stream_transition);
                        ((AnimationDrawable) installImage.getDrawable()).start();
                        break;
                    case HUB:
                        installImage.setImageResource(R.drawable.install_hub_transition);
                        ((AnimationDrawable) installImage.getDrawable()).start();
                        break;
                    case SENSOR:
                        if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                            // A Bluetooth sensor gets a still image with no animation here.
                            installImage.setImageResource(R.drawable.install_sensor_distance_1);

                        } else if(installationConnectType == InstallControllerData.InstallationConnectType.wifiConnect){
                            installImage.setImageResource(R.drawable.setup_sensor_ranstition);
                            ((AnimationDrawable) installImage.getDrawable()).start();
                        }
                        break;
                }
            } else if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                switch (productType) {
                    case CONTROLLER:
                        // For a Wi-Fi change the page shows the product's reset image instead of
                        // the install animation.
                        if(installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                            installImage.setImageResource(R.drawable.install_spark_reset);
                        }else{
                            installImage.setImageResource(R.drawable.rst);
                        }
                        break;
                    case VALVE:
                        installImage.setImageResource(R.drawable.install_valve_reset);
                        break;
                    case PUMP:
                        installImage.setImageResource(productModel.contains("Eco") ? R.drawable.install_stream_eco_reset :
                                R.drawable.install_stream_reset);
                        break;
                    case HUB:
                        installImage.setImageResource(R.drawable.install_hub_reset);
                        break;
                    case SENSOR:
                        if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                            installImage.setImageResource(R.drawable.install_sensor_distance_1);
                        }else if(installationConnectType == InstallControllerData.InstallationConnectType.wifiConnect){
                            installImage.setImageResource(R.drawable.setup_sensor_ranstition);
                            ((AnimationDrawable) installImage.getDrawable()).start();
                        }
                        break;
                }
            }
        } else if (pageNo == InstallControllerData.InstallStep.confirmAddDevice.toValue()) {
            // Every button and the back navigation are hidden while the product is being
            // confirmed; the result callbacks reveal the setup button later.
            button_setup.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            re_button_setup.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);

            // The serial and sensor id come from the extras of the page that started the
            // confirmation.
            Bundle extras = getIntent().getExtras();
            newSerial = extras.getString(getString(R.string.intent_key_common_serial));
            sensorId = extras.getLong(getString(R.string.intent_key_common_sensor_id));

            pd = ProgressDialog.show(this, "", getString(R.string.progressDialogConnecting1m));
            // The MQTT callback is registered before the worker starts polling, so a status report
            // arriving right after the first request is not missed.
            setMqttCallbackConfirmInstallation();
            MyExecutorService.getInstance().execute(new GetProductStatusThread());
        }
    }

    /**
     * Scans for 3000 ms and connects to every advertiser whose name contains the Bluetooth name
     * for the current product type; names are matched by substring. When a scan completes with no
     * match, it scans again while searchBleCount is below 10. That is up to 11 scans, about 33 s,
     * before the "no device found" dialog. The counter goes back to 0 when the retries run out
     * and before each new search.
     */
    private void SearchAndConnectProduct(){
        bleClient.search(3000, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BLEDevice>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BLEDevice bleDevice) {
                        // Advertisements without a name are ignored; a named one is matched by
                        // substring against the Bluetooth name for its product type.
                        if (bleDevice.getDeviceName() != null) {

                            if(productType == ProductType.CONTROLLER) {
                                if(bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleControllerName)){
                                    connectBluetooth(bleDevice.getMac());
                                    // The shared MAC is set right after the connection starts; the
                                    // connect completion, gotoDeviceWifiControlAct and
                                    // gotoNextPageForHub read it.
                                    BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    isConnectTeldevioBle=true;
                                }
                            }else if(productType == ProductType.HUB) {
                                if(bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleHubName)){
                                    connectBluetooth(bleDevice.getMac());
                                    BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    isConnectTeldevioBle=true;
                                }
                            }else if(productType == ProductType.SENSOR) {
                                if(bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleSensorName)){
                                    connectBluetooth(bleDevice.getMac());
                                    BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    isConnectTeldevioBle=true;
                                }
                            }else if(productType == ProductType.PUMP) {
                                if(bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBlePumpName)){
                                    connectBluetooth(bleDevice.getMac());
                                    BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    isConnectTeldevioBle=true;
                                }
                            }else if(productType == ProductType.VALVE) {
                                if(bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleValveName)){
                                    connectBluetooth(bleDevice.getMac());
                                    BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    isConnectTeldevioBle=true;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        installationControllerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogShowBleError();
                            }
                        });

                        Log.e(TGA, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                        // Logs each scan end with the retry count and whether a device matched.
                        Log.e(TGA, "onComplete: search"+ searchBleCount+ String.valueOf(isConnectTeldevioBle));
                        if(searchBleCount<10 && !isConnectTeldevioBle){
                            searchBleCount+=1;
                            SearchAndConnectProduct();
                        }else if(searchBleCount>=10 && !isConnectTeldevioBle){
                            searchBleCount=0;
                            // For a sensor the press image shown while searching is replaced
                            // before the not-found dialog.
                            if(productType == ProductType.SENSOR)
                                installImage.setImageResource(R.drawable.install_spark_host);

                            alertDialogShowNoBtDeviceFound();
                        }
                    }


                });

    }

    /**
     * Runs on a pooled thread from MyExecutorService and ends either when a network status report
     * arrives or after its 60 one-second steps, then shows the failure UI if no success was
     * recorded.
     */
    private class GetProductStatusThread implements Runnable {

        public GetProductStatusThread() {
        }

        @Override
        public void run() {
            // Looper.prepare gives this worker thread a message queue, so code run from it may
            // create Handlers. A pooled thread may already have one from an earlier run. The looper
            // is told to quit before Looper.loop, which then handles what is queued and returns.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            try {
                Log.e("installControlActivity", "enter to loop");
                // Gives the product about 60 seconds. At i = 0, 10, 20, 30, 40 and 50 the MQTT
                // request is sent again, six requests in all unless a report stops the loop first.
                for (int i = 0; i < 60; i++) {

                    // The loop stops on any message equal to the status action whatever its
                    // sender; the sender test is made only in the MQTT callback.
                    if (!strMessageFromProduct.equals(MqttAPI.Actions.ReportNetworkStatus.toString())) {
                        // Every 10 seconds
                        if (i % 10 == 0) {
                            // Controllers, valves and pumps use setDevice with a null second
                            // argument, a hub uses setHub, and every other type, a sensor here,
                            // uses setSensor.
                            if (productType == ProductType.CONTROLLER ||
                                    productType == ProductType.VALVE ||
                                    productType == ProductType.PUMP) {
                                MqttAPI.setDevice(newSerial, null);
                            } else if (productType == ProductType.HUB) {
                                MqttAPI.setHub(newSerial);
                            } else {
                                MqttAPI.setSensor(newSerial);
                            }
                        }
                        Log.e("installControlActivity", "contown" + i);
                        SpriteUtils.sleep(1000);

                    } else {
                        break;
                    }
                }
                // The failure UI is shown when no network status report from the new product
                // arrived before the loop ended. It is checked on the UI thread, where the MQTT
                // callback marks the success.
                installationControllerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Boolean.TRUE.equals treats null as not yet successful, so the failure UI
                        // is shown unless success was already set.
                        if (Boolean.TRUE.equals(isSuccessAddProduct)) return;
                        isSuccessAddProduct = false;

                        button_setup.setVisibility(View.VISIBLE);
                        re_button_setup.setVisibility(View.VISIBLE);

                        button_setup.setText(getString(R.string.installationStepTryAgain));
                        errorAddDevice();
                        hideLoading();
                    }
                });
            }catch (Exception ex){
                // An exception inside the loop skips the failure UI as well, since that post is
                // inside the same try.
                ex.printStackTrace();
            }

            Looper.myLooper().quitSafely();
            Looper.loop();
        }

    }

    /**
     * Registers the listener for the confirm page. Every incoming message is stored for the
     * worker; success needs both the status action as message text and a sender containing the new
     * serial. On an automatic reconnect the serial's topic is subscribed again.
     */
    private void setMqttCallbackConfirmInstallation() {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String topic, String message, String from, String qos) {
                // Stored before the sender test, so the worker's loop ends on a status message
                // even when it came from another sender.
                strMessageFromProduct=message;
                Log.e(TGA, "=success getMessage callback===" + message);

                if (message.equals(MqttAPI.Actions.ReportNetworkStatus.toString()) && from.contains(newSerial)) {
                    // Change View
                    successForAddProduct();
                }
            }

            @Override
            public void onFailure(String topic, Throwable cause) {
                Log.e(TGA, "mqtt failure: " + topic);
            }

            @Override
            public void onFailNetwork(VolleyError e) {
                Log.e(TGA, "mqtt onFailNetwork: " + e);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    Log.e(TGA, "reconnect");

                    // Only reconnects resubscribe; a first connection is not handled in this
                    // callback.
                    MqttAPI.subscribeToTopic(newSerial);
                }
            }
        });
    }


    /**
     * The MQTT callback thread is not the UI thread, so the result is switched on the UI thread,
     * which also orders it against the worker's failure check.
     */
    private void successForAddProduct() {
        installationControllerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TGA, "=success callback success change ui==");
                // Set before the UI changes so the worker's failure runnable, queued later on the
                // same thread, sees true and returns.
                isSuccessAddProduct = true;
                noButton.setVisibility(View.GONE);
                button_setup.setVisibility(View.VISIBLE);
                re_button_setup.setVisibility(View.VISIBLE);
                button_setup.setText(getString(R.string.done));
                successAddProduction();
            }
        });
    }

    /**
     * Restarts at page 3 as a new page. The product object goes along as the type needs; a hub is
     * reset to Bluetooth; a sensor gets its virtual flag but no sensor id.
     */
    private void tryAgainConnectToWifi() {
        Intent intent = new Intent();
        switch (productType) {
            case CONTROLLER:
            case VALVE:
            case PUMP:
                intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
                break;
            case HUB:
                intent.putExtra(getString(R.string.intent_key_hub), newHubInfo);
                installationConnectType = InstallControllerData.InstallationConnectType.bleConnect;
                break;
            case SENSOR:
                intent.putExtra(getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString() );
                intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
                break;
        }
        // The page number is fixed at 3 rather than derived from pageNo.
        intent.putExtra(getString(R.string.intent_key_page_num), 3);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);

        intent.setClass(this, InstallationControllerActivity.class);
        startActivity(intent);
        // Uses the backward slide animation although a new page is started.
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);

    }

    /**
     * Moves from the begin page to the information page with pageNo + 1; a sensor also takes its
     * object and virtual flag, and the location is forwarded.
     */
    private void gotoInformationController() {
        Intent intent = new Intent(InstallationControllerActivity.this, InformationFromControllerActivity.class);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);

        if(productType == ProductType.SENSOR){
            intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
            intent.putExtra(getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString() );
        }

        intent.putExtra(getString(R.string.intent_key_page_num), pageNo+1);
        intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Starts this activity again one page on, carrying the types, model and the product object for
     * the product type; a sensor also takes its id and virtual flag.
     */
    private void gotoNextSetup() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_page_num), pageNo+1);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);

        switch (productType) {
            case CONTROLLER:
            case VALVE:
            case PUMP:
                intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
                break;
            case HUB:
                intent.putExtra(getString(R.string.intent_key_hub), newHubInfo);
                break;
            case SENSOR:
                intent.putExtra(getString(R.string.intent_key_sensor),newSensorInfo);
                intent.putExtra(getString(R.string.intent_key_common_sensor_id),sensorId);
                intent.putExtra(getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString() );
                break;
        }
        intent.setClass(this, InstallationControllerActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * After a controller, valve or pump is added, yes opens zone setup with the zone source set to
     * the install value, and the other button goes to the follow-up screen.
     */
    private void gotoUpdateControllerSetup() {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(InstallationControllerActivity.this).builder()
                .setTitle(getString(R.string.customAlertDialogInstallationControllerTitle))
                .setMsg(getString(R.string.customAlertDialogInstallationControllerMsg))
                .setPositiveButton(getString(R.string.commonYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentGoZone = new Intent(InstallationControllerActivity.this, ZonesActivity.class);
                        intentGoZone.putExtra("zoneSource", InstallControllerData.fromWhereConfigureZone.fromInstallDevice.name());
                        startActivity(intentGoZone);
                    }
                }).setNegativeButton(getString(R.string.customAlertDialogInstallationControllerNegativeButton), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoUserManual();
                    }
                });

        customAlertDialog.show();
    }

    /**
     * Presenter callback with the hardware info read from the product. During a Wi-Fi change the
     * reported serial has to equal the stored one, otherwise a mismatch alert is shown and nothing
     * starts; info must hold a serial key then, since equals is called on it. The info map and the
     * shared MAC go to the Wi-Fi controller page.
     */
    @Override
    public void gotoDeviceWifiControlAct(Map<String, String> info) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceWifiControllerActivity.class);
        switch (productType) {
            case CONTROLLER:
            case VALVE:
            case PUMP:
                if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                    // The null test skips the serial comparison when no device object was passed
                    // in.
                    if (newDeviceInfo != null && !info.get("serial").equals(newDeviceInfo.serial)) {
                        //Display alert dialog
                        alertDialogShowInCorrectSerial();
                        return;
                    }
                }
                intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
                break;
            case HUB:
                if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                    if (newHubInfo != null && !info.get("serial").equals(newHubInfo.serial)) {
                        //Display alert dialog
                        alertDialogShowInCorrectSerial();
                        return;
                    }
                }
                intent.putExtra(getString(R.string.intent_key_hub), newHubInfo);
                break;
            case SENSOR:
                if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
                    if (newSensorInfo != null && !info.get("serial").equals(newSensorInfo.serial)) {
                        //Display alert dialog
                        alertDialogShowInCorrectSerial();
                        return;
                    }
                }
                intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
                intent.putExtra(getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString() );
                break;
        }
        intent.putExtra("macName",BluetoothClientBLEV2Adapter.connectMac);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
        // The map is cast to Serializable for the extra, so the map from the presenter needs to be
        // serializable.
        intent.putExtra(getString(R.string.intent_key_hardware_info), (Serializable) info);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Returns after a controller, valve or pump flow with CLEAR_TOP. When the FlavorUtils flavor
     * check is true and the user role is corporation, an install goes to the group list and other
     * flows to the corporate home; otherwise MainActivity.
     */
    private void backToControllerAct() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            if ((installationType == InstallControllerData.InstallationType.installProduct ||
                    installationType == InstallControllerData.InstallationType.repeatInstallProduct) &&
                    (productType == ProductType.CONTROLLER || productType == ProductType.VALVE || productType == ProductType.PUMP)) {
                intent = new Intent(this, DeviceGroupListActivity.class);
            } else {
                intent = new Intent(this, CorpHomeActivity.class);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * Same split for hubs: the hub list for the flavor and corporation role, MainActivity for
     * everyone else.
     */
    private void backToHubAct() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, HubsActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * After a sensor is added, yes opens its details and the other button goes through
     * installSensorBack.
     */
    private void gotoUpdateSensorSetup() {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(InstallationControllerActivity.this).builder()
                .setTitle(getString(R.string.installationStepSetupSensor))
                .setMsg(getString(R.string.customAlertDialogInstallationSensorMsg))
                .setPositiveButton(getString(R.string.commonYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setUpSensorInfo();
                    }
                }).setNegativeButton(getString(R.string.customAlertDialogInstallationControllerNegativeButton), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        installSensorBack();
                    }
                });

        customAlertDialog.show();
    }

    private void backToSensorAct() {
        Intent intent = new Intent(this, MainActivity.class);
        // Back-home value 1 is passed to MainActivity; backHomeFragment uses 2 for a finished
        // sensor install.
        intent.putExtra(getString(R.string.intent_key_back_home), 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);

    }

    /**
     * The flavor with the corporation role goes to the group list; everyone else goes to the user
     * manual with the model and a from-install flag. Both get the product category index.
     */
    private void gotoUserManual() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, DeviceGroupListActivity.class);
        } else {
            intent = new Intent(this, UserManualActivity.class);
            intent.putExtra(getString(R.string.intent_key_product_model), productModel);
            intent.putExtra("from_install", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.support_intent_product_category), productType.index);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    /**
     * Sends the Ethernet info command to the MAC from this page's macName extra, then starts page
     * 5 with the serial in a bundle. The write's result is not awaited, and the next page starts
     * right away.
     */
    public void gotoNextPageAfterConfigureEthernet(String serial) {
        // Ask the hub for its ethernet info over bluetooth
        getEthernetBluetooth(bleClient, getIntent().getStringExtra("macName"));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putCharSequence(getString(R.string.intent_key_common_serial), serial);
        intent.putExtras(bundle);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.name());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
        // Page 5 is fixed here, and the install type is passed with name(), which gives the same
        // text as toString for these enum constants.
        intent.putExtra(getString(R.string.intent_key_page_num), 5);
        intent.setClass(this, InstallationControllerActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    /**
     * Called when Ethernet is picked: copies the hardware info into the hub, then starts the
     * Ethernet configure page with the shared MAC as macName and the hub object.
     */
    public void gotoNextPageForHub(Map<String, String> info) {
        contentOfHub(info);
        Intent intent = new Intent();
        intent.setClass(this, InstallationControllerActivity.class);
        intent.putExtra("macName",BluetoothClientBLEV2Adapter.connectMac);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
        intent.putExtra(getString(R.string.intent_key_page_num), InstallControllerData.InstallStep.configureEthernetController.toValue());
        intent.putExtra(getString(R.string.intent_key_hub), newHubInfo);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Goes to the corporate home for the flavor with the corporation role, otherwise MainActivity,
     * clearing the pages above it.
     */
    private void backHomeFragment() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, CorpHomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // Back-home value 2 is sent only when a sensor install ends on the confirm page.
        if (productType == ProductType.SENSOR && (installationType == InstallControllerData.InstallationType.installProduct
                || installationType == InstallControllerData.InstallationType.repeatInstallProduct)
                && pageNo == InstallControllerData.InstallStep.confirmAddDevice.toValue()) {
            intent.putExtra(getString(R.string.intent_key_back_home), 2);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * Opens details for the new sensor by id and serial, flagged as coming from sensor setup.
     */
    private void setUpSensorInfo() {
        Intent intent = new Intent(context, SensorDetailsActivity.class);
        intent.putExtra(getString(R.string.intent_key_common_sensor_id), sensorId);
        intent.putExtra(getString(R.string.intent_key_common_serial), newSerial);
        intent.putExtra(getString(R.string.intent_key_from_add_sensor), true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * With more than one sensor in the current group, a zone-update event is posted before going
     * home; with one or none the user goes to the follow-up screen.
     */
    private void installSensorBack() {
        CurrentDeviceGroup curDevGrp = CurrentDeviceGroup.getCurrent();
        List<Sensor> list = curDevGrp.getSensors();
        if (list.size() > 1) {
            EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
            backHomeFragment();
        } else {
            gotoUserManual();
        }
    }

    /**
     * Formats the connect message with the network name and the product type's own text from
     * getCorrectWifiTemp.
     */
    @Override
    public void alertDialogDeviceShow(String ssid, ProductType productType) {
        String message =String.format(getString(R.string.installInstallationControllerConnectDeviceNetwork),ssid,productType.getCorrectWifiTemp());
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * Hides the progress dialog first, since this is reached from scan, connect and watchdog
     * failures while it is shown.
     */
    @Override
    public void alertDialogShowBleError() {
        hideLoading();
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.failedBtCommunication))
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * Shown before any progress dialog exists, so nothing is hidden; the text is the same
     * no-device string as the not-found dialog.
     */
    public void alertDialogShowBleEnable() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.noBtDeviceFound)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }
    /**
     * Shown after the scan retries run out, closing the progress dialog opened before the search.
     */
    public void alertDialogShowNoBtDeviceFound() {
        hideLoading();
        new AlertDialog.Builder(this)
                .setMessage(R.string.noBtDeviceFound)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * true means the product was found but its info could not be read, shown with the product's
     * own text; false means no product was found.
     */
    @Override
    public void alertDialogShowNoDevice(boolean status, ProductType productType) {
        String message;
        if (status) {
            message = String.format(getString(R.string.installInstallationControllerGetDeviceInfoError),productType.getCorrectWifiTemp());
        }else{
                message = getString(R.string.installInstallationControllerShowNoDevice);
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay), null)
                .show();

    }

    @Override
    public void alertDialogShowInCorrectSerial() {
        String message =getString(R.string.changWiFiSerialMismatch);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * The error code is put into the common unexpected-error text with String.format.
     */
    @Override
    public void alertDialogUnexpectedError(int errCode) {
        String message =String.format(getString(R.string.commonUnexpectedError),errCode);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * Sets the failure text, then an image per product; every path ends with the help button
     * visible. A controller model containing the checked substring gets its own image.
     */
    @Override
    public void errorAddDevice() {
        installText.setText(getString(R.string.installationConfirmFail));
        switch (productType) {
            case CONTROLLER:
                installImage.setImageResource(productModel.contains("SPARK")?R.drawable.install_spark_error: R.drawable.install_controller_error);
                break;
            case VALVE:
                installImage.setImageResource(R.drawable.install_valve_error);
                break;
            case PUMP:
                installImage.setImageResource(productModel.contains("Eco")?R.drawable.install_stream_eco_error:R.drawable.install_stream_error);
                break;
            case HUB:
                // Hubs return inside the switch after showing help; the Ethernet case also uses
                // its own failure text.
                switch (installationConnectType) {
                    case ethConnect:
                        installText.setText(getString(R.string.installationConfirmFailForEthernet));
                        installImage.setImageResource(R.drawable.install_hub_error);
                        errorHelp.setVisibility(View.VISIBLE);
                        return;
                    case bleConnect:
                    case wifiConnect:
                        installImage.setImageResource(R.drawable.install_hub_error);
                        errorHelp.setVisibility(View.VISIBLE);
                        return;
                }
                errorHelp.setVisibility(View.VISIBLE);
                return;
            case SENSOR:
                installImage.setImageResource(R.drawable.install_sensor_error);
                break;
        }
        errorHelp.setVisibility(View.VISIBLE);
    }

    /**
     * Closes progress and shows the completed image and text for the product; for a Bluetooth
     * controller the image depends on the connect type, and a Wi-Fi change is shown the same way
     * as an install.
     */
    @Override
    public void successAddProduction() {
        SpriteUtils.hideDialog(pd);
        noButton.setVisibility(View.GONE);
        switch (productType) {
            case CONTROLLER:
                if(installationConnectType == InstallControllerData.InstallationConnectType.bleConnect){
                    installImage.setImageResource(R.drawable.install_spark_complete);
                }else if(installationConnectType == InstallControllerData.InstallationConnectType.wifiConnect){
                    installImage.setImageResource(R.drawable.install_controller_complete);
                }
                installText.setText(getString(R.string.installationAddDeviceSuccessInstruction));
                break;
            case VALVE:
                installImage.setImageResource(R.drawable.install_valve_complete);
                installText.setText(getString(R.string.installationAddValveSuccessInstruction));
                break;
            case PUMP:
                installImage.setImageResource(productModel.contains("Eco") ? R.drawable.install_stream_eco_complete :
                        R.drawable.install_stream_complete);
                installText.setText(getString(R.string.installationAddPumpSuccessInstruction));
                break;
            case HUB:
                installImage.setImageResource(R.drawable.install_hub_complete);
                installText.setText(getString(R.string.installationAddHubSuccessInstruction));
                break;
            // A new sensor also triggers an MQTT notice that its settings were updated.
            case SENSOR:
                installImage.setImageResource(R.drawable.install_sensor_complete);
                installText.setText(getString(R.string.installationAddSensorSuccessInstruction));
                //Notify Server Sensor info has been updated.
                MqttAPI.notifySensorSettingUpdate(newSerial);
                break;
        }

    }
    /**
     * Kept in a field so the Ethernet button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog selectConnectTypeDialog;
    @Override
    public void dialogSelectConnectType(final Map<String, String> info) {
        if (installationType == InstallControllerData.InstallationType.changeProductWifi) {
            gotoDeviceWifiControlAct(info);
        } else {
            View dialogSelectView = LayoutInflater.from(context).inflate(R.layout.dialog_select_connect_type_view, null);
            Button wifi = dialogSelectView.findViewById(R.id.wifi_connect);
            wifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoDeviceWifiControlAct(info);
                }
            });
            Button eth = dialogSelectView.findViewById(R.id.eth_connect);
            eth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectConnectTypeDialog.dismiss();
                    installationConnectType = InstallControllerData.InstallationConnectType.ethConnect;
                    gotoNextPageForHub(info);
                }
            });
            selectConnectTypeDialog = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setView(dialogSelectView)
                    .show();
        }
    }

    /**
     * Depends on pd having been created by an earlier ProgressDialog.show on this page.
     */
    @Override
    public void showLoading() {
        pd.show();
    }

    @Override
    public void hideLoading() {
        SpriteUtils.hideDialog(pd);
    }

    /**
     * Restarts the connect watchdog: any running timer is cancelled, recLen is set to 30 and a
     * task starts after 10 ms and then ticks every second. Example: 30 after the reset, 29 after
     * the first tick, -1 after the 31st, about 31 s in, when the error is shown.
     */
    @Override
    public void initConnectTask() {
        // Stop Timer
        if (bleConnectTimer != null) {
            stopConnectTimer();
        }

        bleConnectTimer = new Timer();
        recLen = 30;

        bleConnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread changes recLen without locking; the UI thread only sets it
                // again in initConnectTask.
                recLen--;
                // Every later tick is also below zero, so the stop and error are posted to the UI
                // thread where the timer is then cancelled.
                if (recLen < 0) {
                    installationControllerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stop Timer
                            stopConnectTimer();
                            alertDialogShowBleError();
                        }
                    });
                }
            }
        };
        bleConnectTimer.schedule(bleConnectTimerTask, 10, 1000);
    }

    /**
     * Cancels both timer and task; either may be null before the first connect. A cancelled Timer
     * cannot be scheduled again, which is why initConnectTask creates a new one.
     */
    @Override
    public void stopConnectTimer() {
        // Stop Timer
        if (null != bleConnectTimer) {
            bleConnectTimer.cancel();
        }

        if (null != bleConnectTimerTask) {
            bleConnectTimerTask.cancel();
        }
    }

    /**
     * Writes the command's bytes to the fixed service and characteristic; the observer is empty,
     * so neither a reply nor an error is acted on here.
     */
    public  void getEthernetBluetooth(BluetoothClient bleClient, String address){
        String command = "ethernet_info";
        bleClient.write(address,BluetoothClientBLEV2Adapter.SERVICE_UUID,BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID,command.getBytes())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull String s) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Waits 15 seconds on the main looper, then a first install saves the hub through addHub,
     * while a Wi-Fi change or repeat install goes straight to page 5 with the given hub's serial.
     */
    private void prepareAddHubOrChangeHubWifi(Hub hub){
        switch (installationType) {
            case installProduct:
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        addHub();
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
                break;
            case changeProductWifi:
            case repeatInstallProduct:
                Runnable runnableHub = new Runnable() {
                    @Override
                    public void run() {
                        gotoNextPageAfterConfigureEthernet(hub.serial);
                    }
                };
                Handler handlerHub = new Handler(context.getMainLooper());
                handlerHub.postDelayed(runnableHub, 15000);
                break;
        }
    }

    /**
     * Copies the fields only when a serial is present; the model is kept from before when info has
     * none.
     */
    private void contentOfHub(Map<String, String> info){
        if (info.get("serial") != null) {
            newHubInfo.serial = info.get("serial");
            newHubInfo.version = info.get("version");
            newHubInfo.sw_version_wifi = info.get("sw_version_wifi");
            newHubInfo.sw_version_zigbee = info.get("sw_version_zigbee");
            if (info.get("model") != null) {
                newHubInfo.model = info.get("model");
            }
        }
    }

    /**
     * First of up to four save attempts: each failure waits 15 seconds and calls the next step,
     * addHub to singleAddHub to oneMoreSingleAddHub to a last save. Any success moves to page 5
     * with the hub's serial.
     */
    private void addHub() {
        newHubInfo.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub hub) {
                gotoNextPageAfterConfigureEthernet(newHubInfo.serial);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //single add hub
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        singleAddHub();
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Second save attempt, reached 15 seconds after the first failed.
     */
    private void singleAddHub() {
        newHubInfo.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub hub) {
                gotoNextPageAfterConfigureEthernet(newHubInfo.serial);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //single add hub
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddHub();
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Third attempt; its failure schedules a fourth and last save 15 seconds later.
     */
    private void oneMoreSingleAddHub() {
        newHubInfo.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub hub) {
                gotoNextPageAfterConfigureEthernet(newHubInfo.serial);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //single add hub
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        newHubInfo.save(new Response.Listener<Hub>() {
                            @Override
                            public void onResponse(Hub hub) {
                                gotoNextPageAfterConfigureEthernet(newHubInfo.serial);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // After the fourth failure the progress dialog is closed and the
                                // error is shown, and the user stays on this page.
                                SpriteUtils.hideDialog(pd);
                                ToastUtil.showDialogException(context, error);
                            }
                        });
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog so it cannot show the Bluetooth error dialog after this page is
        // destroyed.
        stopConnectTimer();

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

}
