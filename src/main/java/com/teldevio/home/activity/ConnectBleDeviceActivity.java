/*
 * Runs one page of a step-by-step wizard for adding or re-pairing a Bluetooth valve; the page
 * number, installation type and product type come from intent extras, and moving forward starts a
 * new instance with the page number plus one. onCreate reads those extras, initView and initShow
 * set up the page for its step, and every click goes through onClick, mostly to
 * setupButtonClicked. On the confirm step the activity listens on EventBus for Bluetooth events,
 * writes a "device_status" JSON request to the connected device, parses the reply, saves the
 * status to the server and switches the page to a success or failure state. On Android 12 and
 * later, the host step and the steps above page 2 are gated by the Bluetooth runtime permissions.
 */
package com.teldevio.home.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.BleDeviceInfo;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.InstallControllerData.ConnectStep;
import com.teldevio.home.utils.InstallControllerData.InstallationConnectType;
import com.teldevio.home.utils.InstallControllerData.InstallationType;
import com.teldevio.home.utils.LogTag;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.BluetoothConst;
import com.teldevio.home.utils.ble.BluetoothEvent;
import com.teldevio.home.utils.ble.BluetoothManagerService;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-page state lives in instance fields. The confirmed flag and listDeviceInfo are written by
 * the confirm-step BLE exchange and read by the click and event handlers, so all of them run on
 * the main thread.
 */
public class ConnectBleDeviceActivity extends InstallBaseActivity implements View.OnClickListener {

    private String TAG = "ConnectBleDeviceActivity";
    Context context;
    private ImageButton back, help;
    private ImageView connectImage, errorHelp;
    private TextView addDeviceText;
    private TextView connectText;
    private TextView numPage;
    private TextView backText;
    private Button button_setup;
    private ProgressBar progress_btn;
    private Button noButton;
    private ImageButton finish;
    AlertDialog explanationDialog;
    ProgressDialog pd;
    /**
     * Set from the step-type extra in onCreate; selects fresh-install or re-pair behaviour in the
     * confirm step and in the finish button handler.
     */
    private InstallControllerData.InstallationType connectType;
    private InstallControllerData.ConnectStep connectStep;
    private ProductType productType;
    private ConnectBleDeviceActivity activity;
    /**
     * Assigned only in the host and confirm steps of initShow, so only those steps may use it.
     */
    public BluetoothClient bleClient;
    /**
     * Starts as an empty Device. Middle steps replace it with the Device passed by the previous
     * page, and the confirm step replaces it through Device.get or keeps it with only its id set.
     */
    private Device deviceInfo = new Device();
    /**
     * Becomes true only after the device status is saved to the server. While it is false, the
     * setup button retries and the DEVICE_CONNECTED and STATE_OFF events act; once it is true, the
     * button leaves the wizard instead.
     */
    private Boolean confirmed = false;
    /**
     * Read from the confirm step's extras and passed to reConnect when Bluetooth turns back on.
     */
    private String serial;
    /**
     * Rebuilt on every checkPermission call, and requestBluetoothPermission iterates over it, so a
     * checkPermission call must come before each request, as it does at every call site.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Matched in onRequestPermissionsResult so that only this activity's Bluetooth request
     * triggers the retry logic.
     */
    private static final int REQUEST_CODE_BLUETOOTH_SCAN = 1001;

    /**
     * Collects every top-level key of each status reply as a string. It is never cleared, so a key
     * from an earlier reply stays until a later reply overwrites it.
     */
    private Map<String, String> listDeviceInfo = new HashMap<>();
    /**
     * Filled only on the begin or confirm step of a fresh valve install, and forwarded by
     * gotoInformationActivity; it stays null otherwise.
     */
    private String mLocationInfoStr;

    /**
     * Reads the extras, loads step-specific data, handles permissions and the service, then builds
     * the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_controller);
        context = this;
        activity = this;

        // A missing page-number extra defaults to 1.
        connectStep = ConnectStep.valueOf(getIntent().getIntExtra(getString(R.string.intent_key_page_num), 1));
        // Both string extras must be present and name an enum constant, otherwise valueOf throws
        // and the activity fails to start.
        connectType = InstallationType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_step_type)));
        productType = ProductType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_product_type)));

        switch (productType) {
            case VALVE:
                // Only the middle steps receive a serialized Device from the previous page. The
                // begin and confirm steps of a fresh install get the location string instead.
                if(connectStep != ConnectStep.begin && connectStep != ConnectStep.confirm) {
                    deviceInfo = (Device) getIntent().getSerializableExtra(getString(R.string.intent_key_device));
                } else if(connectType == InstallationType.connectBleProduct) {
                    mLocationInfoStr = getIntent().getStringExtra(getString(R.string.intent_key_location));
                }
                break;
        }

        // Only pages whose step value exceeds 2 ask for permissions on entry. checkPermission runs
        // first through short-circuiting, which fills mPermissionList for the request.
        if(connectStep.toValue() > 2 && !checkPermission()) {
            requestBluetoothPermission();
        }

        // Only the confirm step starts BluetoothManagerService, skipped when readServiceStatus
        // returns true, and registers for BluetoothEvent delivery.
        if(connectStep == ConnectStep.confirm) {
            if(!ServerConnection.UserPF.readServiceStatus()) {
                Intent ii = new Intent(this, BluetoothManagerService.class);
                startService(ii);
            }

            EventBus.getDefault().register(this);
        }

        fitBothBars();

        // initView must run first because initShow and initListener dereference the view fields it
        // assigns.
        initView();
        initShow();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Stops the service under the same readServiceStatus condition that onCreate used to start it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!ServerConnection.UserPF.readServiceStatus()) {
            Intent ii = new Intent(this, BluetoothManagerService.class);
            stopService(ii);
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives Bluetooth events on the main thread, so each branch can touch views and the
     * confirmed flag directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(BluetoothEvent event) {
        switch (event.getEventType()) {
            case BluetoothEvent.DEVICE_PHYSICAL_CONNECTED:
                Log.d(TAG, "Device is connected: " + event.getDeviceName() + " [" + event.getDeviceAddress() + "]");

                // connectMac is a static field shared with other screens, and getDeviceStatus uses
                // it as the target address of the status request.
                BluetoothClientBLEV2Adapter.connectMac = event.getDeviceAddress();

                break;
            case BluetoothEvent.DEVICE_DISCONNECTED:
                Log.d(TAG, "Device is disconnected: " + event.getDeviceName() + " [" + event.getDeviceAddress() + "]");
                // Reset to the empty string, which is the value the host step compares against to
                // decide whether a stale link must be dropped.
                BluetoothClientBLEV2Adapter.connectMac = "";

                break;
            case BluetoothEvent.DEVICE_CONNECTED:
                Log.d(TAG, "Device is connected");

                // Starts the status query only while unconfirmed, so a reconnect after success
                // does not repeat the exchange.
                if(confirmed == false) {
                    getDeviceStatus();
                }
                break;
            case BluetoothEvent.STATE_ON:
                Log.d(TAG, "Bluetooth is on");

                // When Bluetooth comes back on, asks the client to reconnect to the device
                // identified by serial.
                bleClient.reConnect(10000, serial, false);
                break;
            case BluetoothEvent.STATE_OFF:
                Log.d(TAG, "Bluetooth is off");

                // Losing Bluetooth before confirmation switches to the failure state, whose Try
                // Again button re-runs the query through setupButtonClicked.
                if(confirmed == false) {
                    confirmFailAction(getString(R.string.reconnectBleDevice));
                }
                break;
        }
    }

    /**
     * Binds every view. It hides the help icon and add-device label, shows back and finish, and
     * gives the back label a default that initShow overrides on the begin step.
     */
    private void initView() {
        button_setup = findViewById(R.id.button_setup);
        progress_btn = findViewById(R.id.load_progress_bar);
        noButton = findViewById(R.id.noButton);
        connectText = findViewById(R.id.install_text);
        numPage = findViewById(R.id.page_num);
        connectImage = findViewById(R.id.install_image);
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

    /**
     * Gets the image, text and page label for this product, type and step from
     * InstallControllerData, then applies the step-specific behaviour.
     */
    private void initShow() {
        InstallControllerData controller = new InstallControllerData();

        if (connectType != null) {
            controller.init(productType,  connectType, connectStep.toValue(), context);
            connectImage.setImageResource(controller.getInstallImage());
            connectText.setText(controller.getViewText());
            numPage.setText(controller.getDvPage());
        }

        switch (connectStep) {
            case begin:
                button_setup.setText(getString(R.string.commonBegin));
                backText.setText(getString(R.string.installationListItemNav));
                break;
            case configure:
                ((AnimationDrawable) connectImage.getDrawable()).start();
                break;
            case host:
                // Turns noButton into an enable-Bluetooth shortcut, whose click opens system
                // Bluetooth settings. If permissions are granted and Bluetooth is ready, the page
                // is skipped by acting as if Setup was pressed.
                Boolean checkBle = false;

                noButton.setVisibility(View.VISIBLE);
                BleAPI.init(this);
                bleClient = BleAPI.getAdapter();
                if(checkPermission()) {
                    checkBle = bleClient.initializeAndCheckBluetooth();
                }
                noButton.setText(getString(R.string.installationStepEnableBT));
                if(checkBle) {
                    setupButtonClicked();
                }
                break;
            case confirm:
                // The device id defaults to -1 when the extra is missing. If Device.get finds no
                // local record, the empty Device keeps only this id, which is later sent with the
                // saved status.
                long device_id = getIntent().getLongExtra(getString(R.string.intent_key_common_device_id), -1);
                serial = getIntent().getExtras().getString(getString(R.string.intent_key_common_serial));
                Device device = Device.get(device_id);
                if (device == null) {
                    deviceInfo.id = device_id;
                } else {
                    deviceInfo = device;
                }

                // Reuses the adapter from BleAPI without calling BleAPI.init, unlike the host
                // step.
                bleClient = BleAPI.getAdapter();

                // Hides both back controls on this step, which leaves the finish button as the
                // only way out.
                back.setVisibility(View.GONE);
                backText.setVisibility(View.GONE);

                // Queries at once when already connected. Otherwise it shows the failure state and
                // waits for a DEVICE_CONNECTED event or a Try Again press.
                if(bleClient.isConnect()) {
                    getDeviceStatus();
                } else {
                    confirmFailAction(getString(R.string.reconnectBleDevice));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every clickable view routes to onClick, which dispatches on the view id.
     */
    private void initListener() {
        button_setup.setOnClickListener(this);
        noButton.setOnClickListener(this);
        errorHelp.setOnClickListener(this);

        finish.setOnClickListener(this);
        back.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    /**
     * Returns true only when every required permission is granted. Below API 31 the list stays
     * empty, so it returns true; from API 31 it needs the scan, advertise and connect permissions,
     * and one missing grant makes it false.
     */
    private boolean checkPermission() {
        mPermissionList.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (mPermissionList.size() == 0) {
            return true;
        } else {
            boolean denied = false;
            for (String permission : mPermissionList) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    break;
                }
            }
            return !denied;
        }
    }

    /**
     * Asks the system again when a rationale is due or this is the first request; otherwise it
     * sends the user to settings. For example, after a first denial the rationale is true and the
     * prompt repeats, and after a permanent denial both are false and the settings dialog appears.
     */
    private void requestBluetoothPermission() {
        boolean isBluetoothFirstRequest = PermissionPF.getInstance().isBluetoothFirstRequest();
        boolean shouldExplainPermission = false;

        for (String permission : mPermissionList) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                shouldExplainPermission = true;
                break;
            }
        }

        if (shouldExplainPermission || isBluetoothFirstRequest) {
            showPermissionExplanationOverlay();
            // The first-request flag is cleared before prompting, so later decisions depend only
            // on the rationale check.
            PermissionPF.getInstance().setBluetoothFirstRequest(false);
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), REQUEST_CODE_BLUETOOTH_SCAN);

        } else {
            // Permission is permanently denied
            showGoToSettingsDialog();
        }
    }

    /**
     * Shows a non-cancelable, transparent, top-anchored note with the permission description next
     * to the system prompt; onRequestPermissionsResult dismisses it. Google-flavor builds skip it.
     */
    private void showPermissionExplanationOverlay() {
        if(FlavorUtils.isGoogle()) {
            return;
        }

        View explanationView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_explanation, null);
        TextView dialog_tv_title = explanationView.findViewById(R.id.tv_content);
        dialog_tv_title.setText(getString(R.string.bluetoothPermissionDescription));


        explanationDialog = new AlertDialog.Builder(context)
                .setView(explanationView)
                .setCancelable(false)
                .create();

        Window explanationWindow = explanationDialog.getWindow();

        if (explanationWindow != null) {
            explanationWindow.setGravity(Gravity.TOP);

            // Set width to match parent
            explanationWindow.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );

            explanationWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            explanationWindow.setDimAmount(0f);

            // Offset from the top of the screen
            WindowManager.LayoutParams params = explanationWindow.getAttributes();
            params.y = 100;
        }

        explanationDialog.show();
    }

    /**
     * Done opens this app's system details page, built from a "package" URI with the package name;
     * Cancel only closes the dialog.
     */
    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bluetoothPermissionDisabled))
                .setMessage(getString(R.string.nearbyDevicesDisabledToSettings))
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    // Open App Settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Handles the primary button for each step. Begin opens the information screen, host checks
     * preconditions and opens the connect screen, confirm retries or leaves, and every other step
     * advances to the next page.
     */
    private void setupButtonClicked() {
        switch (connectStep) {
            case begin:
                gotoInformationActivity();
                break;
            case host:
                // Each failed precondition stops here. The user then grants the permission or
                // enables Bluetooth and presses again.
                if(!checkPermission()) {
                    requestBluetoothPermission();
                    return;
                }

                if(!bleClient.initializeAndCheckBluetooth()) {
                    alertDialogShowBleEnable();
                    return;
                }
                // Drops any device still linked from an earlier attempt and clears the shared
                // address, so the connect screen starts with no connection.
                if(!"".equals(BluetoothClientBLEV2Adapter.connectMac)) {
                    bleClient.disconnect(BluetoothClientBLEV2Adapter.connectMac);
                    bleClient.cleanAll();
                    BluetoothClientBLEV2Adapter.connectMac = "";
                }
                gotoBluetoothConnectActivity();
                break;

            case confirm:
                // Before success the button retries the status query, but only if checkBluetooth
                // passes. After success it leaves: a fresh install goes to the user manual, a
                // re-pair goes to device details, and any other type does nothing.
                if(confirmed == false) {
                    if (!bleClient.checkBluetooth()) {
                        alertDialogShowBleEnable();
                    } else {
                        getDeviceStatus();
                    }
                } else {
                    switch (connectType) {
                        case connectBleProduct:
                            gotoUserManual();
                            break;
                        case rematchBleProduct:
                            backToDeviceDetailsAct();
                            break;
                    }
                }
                break;
            default:
                // Covers configure and every other step without its own case by opening the next
                // page of this same activity.
                gotoNextSetup();
                break;
        }
    }

    /**
     * Passes page number plus one, connect type none and an empty product model, along with the
     * location string, which may be null.
     */
    private void gotoInformationActivity() {
        Intent intent = new Intent(this, InformationFromControllerActivity.class);
        intent.putExtra(getString(R.string.intent_key_step_type), connectType.toString());
        intent.putExtra(getString(R.string.intent_key_connect_type), InstallationConnectType.none.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), "");
        intent.putExtra(getString(R.string.intent_key_page_num), connectStep.toValue() + 1);
        intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * For example, page 3 starts page 4. For a valve the Device travels along, and the new
     * instance's onCreate reads it back.
     */
    private void gotoNextSetup() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_page_num), connectStep.toValue() + 1);
        intent.putExtra(getString(R.string.intent_key_step_type), connectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());

        switch (productType) {
            case VALVE:
                intent.putExtra(getString(R.string.intent_key_device), deviceInfo);
                break;
        }

        intent.setClass(this, ConnectBleDeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Unlike gotoNextSetup it passes no page number, only the type extras and, for a valve, the
     * Device.
     */
    private void gotoBluetoothConnectActivity() {
        Intent intent = new Intent(this, BluetoothConnectActivity.class);

        intent.putExtra(getString(R.string.intent_key_step_type), connectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());

        switch (productType) {
            case VALVE:
                intent.putExtra(getString(R.string.intent_key_device), deviceInfo);
                break;
        }

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Both branches replace the first Intent. Google-flavor corporation users go to the group
     * list; everyone else goes to the manual marked as coming from installation. CLEAR_TOP returns
     * to an existing instance in the back stack.
     */
    private void gotoUserManual() {
        Intent intent = new Intent(this, UserManualActivity.class);

        if(FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, DeviceGroupListActivity.class);
        } else {
            intent = new Intent(this, UserManualActivity.class);
            intent.putExtra("from_install", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (productType) {
            case VALVE:
                // A valve install opens the Bluetooth-valve category, identified by its index.
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.BLUETOOTHVALVE.index);
                break;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    private void backToDeviceDetailsAct() {
        Intent intent = new Intent(this, DeviceDetailsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * Returns to the home screen with CLEAR_TOP, choosing the corporate home for Google-flavor
     * corporation users.
     */
    private void backHomeFragment() {
        Intent intent = new Intent(this, MainActivity.class);
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, CorpHomeActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * Unlike backHomeFragment, always targets MainActivity, whatever the flavor or role.
     */
    private void backToControllerAct() {
        Intent intent = new Intent(this, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    private void alertDialogShowBleEnable() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.installationSetupBTInstruction)
                .setPositiveButton(getString(R.string.okay),null).show();
    }

    public void alertDialogShowBleError(String errormsg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(errormsg)
                .setPositiveButton(getString(R.string.okay),null).show();
    }

    /**
     * Shows the in-progress state: it hides the button so no second query starts, and shows the
     * spinner.
     */
    private void confirmConnectingAction() {
        connectText.setText(getString(R.string.installationConfirmInstruction));
        button_setup.setVisibility(View.GONE);
        progress_btn.setVisibility(View.VISIBLE);

        switch (productType) {
            case VALVE:
                connectImage.setImageResource(R.drawable.connect_valve_confirm);
                break;
        }
    }

    /**
     * Resets confirmed, shows the message and turns the button into Try Again, which routes back
     * to getDeviceStatus through setupButtonClicked.
     */
    private void confirmFailAction(String msg) {
        confirmed = false;
        connectText.setText(msg);
        button_setup.setText(getString(R.string.installationStepTryAgain));
        button_setup.setVisibility(View.VISIBLE);
        progress_btn.setVisibility(View.GONE);

        switch (productType) {
            case VALVE:
                connectImage.setImageResource(R.drawable.connect_valve_error);
                break;
        }
    }

    /**
     * Marks success, so the next button press takes the leave branch of setupButtonClicked and
     * status events stop triggering queries.
     */
    private void confirmSuccessAction() {
        confirmed = true;
        button_setup.setText(getString(R.string.done));
        button_setup.setVisibility(View.VISIBLE);
        progress_btn.setVisibility(View.GONE);

        switch (productType) {
            case VALVE:
                connectText.setText(getString(R.string.installationAddValveSuccessInstruction));
                connectImage.setImageResource(R.drawable.connect_valve_complete);
                break;
        }
    }

    /**
     * Shows the progress state, then sends the query over the data characteristic to the address
     * kept in connectMac.
     */
    private void getDeviceStatus() {
        confirmConnectingAction();

        // get device status
        BluetoothConst.BGCharacteristicContext characteristicData = bleClient.getCharacteristic(BluetoothConst.BGCharacteristicMode.DATA_CHARACTERISTIC);
        getDeviceStatus(bleClient, characteristicData.serviceUUID, characteristicData.characteristicUUID, BluetoothClientBLEV2Adapter.connectMac);
    }

    /**
     * Sends a request containing topic "device_status" and param is_installation, which is true
     * for a fresh install and false for a re-pair. If no reply arrives within 5 seconds, the
     * timeout error leads to the failure state, and results are observed on the main thread for
     * the view updates.
     */
    private void getDeviceStatus(final BluetoothClient mClient, final UUID mService, final UUID mCharacter, final String mac) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();

        try {
            json.put("topic", "device_status");
            param.put("is_installation", connectType == InstallationType.connectBleProduct);
            json.put("param", param);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            confirmFailAction(getString(R.string.failedGetBleDeviceInfo));
            return;
        }

        mClient.writeWithHeader(mac, mService, mCharacter, json.toString().getBytes(), true)
                .timeout(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("about","start device_status");
                    }

                    @Override
                    public void onNext(String s) {
                        Log.e("about","s: " + s);

                        try {
                            // A reply that is empty or contains no "{" is treated as not yet
                            // usable, and the same request is sent again.
                            if(s.equals("") || s.contains("{") == false ) {
                                getDeviceStatus(mClient, mService, mCharacter, mac);
                                return;
                            }

                            // Text that contains "{" but is not valid JSON, such as "ok{", throws
                            // here and ends in the failure state.
                            JSONObject data = new JSONObject(s);

                            // optString turns every value, including nested objects, into its
                            // string form before it is stored.
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String keyStr = keys.next();
                                String keyValue = data.optString(keyStr);
                                listDeviceInfo.put(keyStr, keyValue);
                            }

                            Device.DeviceStatus status = processDeviceStatus();

                            if(status != null) {
                                BleDeviceInfo info = new BleDeviceInfo();
                                info.device_id = deviceInfo.id;
                                info.status = status;
                                // Saves the parsed status to the server. Only on success does it
                                // update the local Device and the BLE record and show success; a
                                // Volley error shows its message.
                                info.saveStatus(new Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void obj) {
                                        deviceInfo.status = status;

                                        BleAPI.updateBleDeviceAfterFirstConnect(deviceInfo);

                                        confirmSuccessAction();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        confirmFailAction(e.getMessage());
                                    }
                                });
                            } else {
                                confirmFailAction(getString(R.string.failedGetBleDeviceInfo));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            confirmFailAction(getString(R.string.failedGetBleDeviceInfo));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Also receives the 5-second timeout, so a silent device ends in the
                        // failure state.
                        Log.e("about","error: ");
                        confirmFailAction(getString(R.string.failedGetBleDeviceInfo));
                    }

                    @Override
                    public void onComplete() {
                        Log.e("about","onComplete");
                    }
                });
    }

    /**
     * Maps the "device_status" value to an enum constant by exact name. A missing key or an
     * unknown name such as "abc" yields null, which the caller treats as failure.
     */
    private Device.DeviceStatus processDeviceStatus() {
        Device.DeviceStatus status = null;
        String strStatus = "";

        if(listDeviceInfo.get("device_status") != null) {
            strStatus = listDeviceInfo.get("device_status");
            try {
                status = Device.DeviceStatus.valueOf(strStatus);
            } catch (IllegalArgumentException e) {
                status = null;
            }
        }

        return status;
    }

    /**
     * Closes the explanation overlay. If any permission is still missing, it calls
     * requestBluetoothPermission again, which prompts again or, after a permanent denial, shows
     * the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }
        if (requestCode == REQUEST_CODE_BLUETOOTH_SCAN && !checkPermission()) {
            // Nearby Devices Permission Denied
            System.out.println("user refused to grant permission");
            requestBluetoothPermission();
        }
    }

    /**
     * Both back controls close only this page, and the finish button leaves the wizard along a
     * path chosen by installation type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_setup:
                setupButtonClicked();
                break;

            case R.id.noButton:
                // The enable-Bluetooth shortcut acts only on the host step, the only step that
                // shows it.
                if (connectStep == ConnectStep.host) {
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
                break;

            case R.id.top_back:
                this.finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;

            case R.id.top_back_text:
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;

            case R.id.top_finish_all:
                // A fresh valve install goes to the user manual only on the complete step after a
                // confirmed status; any other case returns home. A re-pair always goes back to
                // MainActivity.
                if(connectType == InstallationType.connectBleProduct) {
                    switch (productType) {
                        case VALVE:
                            if (connectStep == ConnectStep.complete && confirmed == true) {
                                gotoUserManual();
                            } else {
                                backHomeFragment();
                            }
                            break;

                    }
                } else if(connectType == InstallationType.rematchBleProduct) {
                    switch (productType) {
                        case VALVE:
                            backToControllerAct();
                            break;

                    }
                }
                break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
