/*
 * Walks the installer through connecting the phone to a controller or valve, then reads the
 * device's zone count and opens TestControllerWaterActivity with it. The intent extras choose the
 * path. A controller with the Bluetooth connect type searches for a BLE device, connects, writes a
 * device_info request and parses the JSON reply. Every other case checks Wi-Fi and location
 * permission, reads the current SSID, matches it against the expected device network and fetches
 * device info over HTTP. connectBleStatus is shared between Rx callbacks and a polling background
 * thread; homeWifiSsid is set by getNowWifi and read when the setup button is pressed.
 */
package com.teldevio.home.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.exception.SysException;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.MyExecutorService;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.ble.originV2.BluetoothLeInitialization;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TestControllerConnectActivity extends InstallBaseActivity implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * the location request's result leads to reading the SSID.
     */
    private static final int REQUEST_CODE_LOCATION = 1001;

    /**
     * Created in initView only for the Bluetooth controller path; the setup button uses it only on
     * that same path, so it is never read while null there.
     */
    public BluetoothClient bleClient;

    private Context mContext;
    private TextView textView;
    private Button test_controller_settingWifi;
    private Button setupButton;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Stays empty until getNowWifi reads an SSID. If the button is pressed first, "" contains
     * neither "unknown" nor a device network name, so isConnectControllerWifi shows the
     * wrong-network dialog with an empty name.
     */
    private String homeWifiSsid = "";

    /**
     * Shared by both reply parsers; keys accumulate across replies and a repeated key overwrites
     * the earlier value, so a stale zone_num from an earlier reply can remain.
     */
    private Map<String, String> listDeviceInfo = new HashMap<>();

    /**
     * Self reference used by Rx and worker-thread callbacks to post dialog work onto the UI thread
     * with runOnUiThread.
     */
    private TestControllerConnectActivity testControllerConnectActivity;

    private AlertDialog explanationDialog;

    /**
     * Progress dialog shown while a Bluetooth search runs. hideDialog dismisses it on success or
     * failure; it stays null on the Wi-Fi path.
     */
    private ProgressDialog pd;

    private InstallControllerData.InstallationType installationType;
    private InstallControllerData.InstallationConnectType installationConnectType;
    private ProductType productType;
    /**
     * volatile because Rx callbacks write it and SearchAndConnectProductBle reads it from another
     * thread. The loop there only ends early once the value leaves connectingProductBle.
     */
    private volatile int connectBleStatus;
    /**
     * These three values are compared directly with bleClient.getConnectStatus() as well, so they
     * follow the same numbering as the Bluetooth client's status.
     */
    private final int connectedProductBle = 2;
    private final int disConnectProductBle = 0;
    private final int connectingProductBle = 1;

    /**
     * Static reference set in onCreate to the latest instance; nothing in this class clears it.
     */
    public static TestControllerConnectActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controller_connect);

        testControllerConnectActivity = this;
        instance = this;
        mContext = TestControllerConnectActivity.this;
        // Enum.valueOf throws if an extra is missing or does not exactly match a constant name, so
        // the caller must always supply all three extras.
        installationType = InstallControllerData.InstallationType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_step_type)));
        installationConnectType = InstallControllerData.InstallationConnectType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_connect_type)));
        productType = ProductType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_product_type)));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        fitBothBars();

        initView();

        // The Wi-Fi instruction text and the SSID check are skipped only for a controller over
        // Bluetooth; initView has already set that path's connected or disconnected text.
        if (!(installationConnectType== InstallControllerData.InstallationConnectType.bleConnect&&
                productType== ProductType.CONTROLLER)) {
            initDate();
            checkWifiAndPermission(true);
        }

        // Runs after initView because the listeners are attached to buttons found there.
        setListener();
    }

    //region View events =============================================================================

    @Override
    protected void onStart() {
        super.onStart();
        //Listen and update
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Created in every onStart and removed in onStop, so at most one callback is registered
        // while the activity is visible. It is registered for the Bluetooth path too.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive off the main thread, hence runOnUiThread. Passing false
                // re-reads the SSID when Wi-Fi comes up but never prompts for permission again
                // from a background event.
                runOnUiThread(() -> checkWifiAndPermission(false));
            }

            @Override
            public void onLost(Network network) {
            }
        };

        // Only networks with Wi-Fi transport trigger onAvailable; mobile data changes are ignored.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Guards the case where onStop runs without a matching onStart having set these fields.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Close the explanation overlay
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }

        // Only a granted first result reads the SSID. A denial leaves homeWifiSsid unchanged, so a
        // later button press sees "" or the previous value.
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getNowWifi();
            }
        }
    }

    //endregion

    @Override
    public void onClick(View v) {
    }

    //region Initialization methods ==================================================================

    private void initView() {
        textView = findViewById(R.id.install_text);
        setupButton = findViewById(R.id.button_next);
        test_controller_settingWifi = findViewById(R.id.test_controller_settingWifi);
        ImageView stepImage = findViewById(R.id.install_image);

        // For a controller, the Bluetooth connect type hides the Wi-Fi settings button and shows
        // Bluetooth status. The Wi-Fi type, valves and other products keep the Wi-Fi settings
        // button visible.
        switch (productType) {
            case CONTROLLER:
                if (installationConnectType== InstallControllerData.InstallationConnectType.bleConnect){
                    test_controller_settingWifi.setVisibility(View.GONE);
                    boolean isOpenBt;
                    String curBleName;
                    int curBleStatus;
                    // Wraps the shared BluetoothLeInitialization instance, so connection state can
                    // carry over from an earlier screen; that is what getConnectedBleName and
                    // getConnectStatus report right after.
                    bleClient=new BluetoothClientBLEV2Adapter(BluetoothLeInitialization.getInstance(this));
                    isOpenBt = bleClient.openBluetooth();
                    curBleName = bleClient.getConnectedBleName();
                    curBleStatus = bleClient.getConnectStatus();
                    // && binds tighter than ||, so this reads as (Bluetooth opened and connected
                    // name contains the controller name) or (client status equals
                    // connectedProductBle). Either one marks the controller as connected and
                    // changes the button to Next.
                    if (isOpenBt&&curBleName.contains(BluetoothClientBLEV2Adapter.teldevioBleControllerName)
                            ||curBleStatus==connectedProductBle){
                        connectBleStatus=connectedProductBle;
                        textView.setText(getString(R.string.installationConnected));
                        setupButton.setText(getString(R.string.commonNext));
                    }else {
                        connectBleStatus=connectingProductBle;
                        textView.setText(getString(R.string.installationDisconnected));
                        setupButton.setText(getString(R.string.installationStepSetupBluetooth));
                    }
                    stepImage.setImageResource(R.drawable.install_spark_host);
                }else {
                    stepImage.setImageResource(R.drawable.install_controller_host);
                    test_controller_settingWifi.setVisibility(View.VISIBLE);
                }
                break;
            case VALVE:
                stepImage.setImageResource(R.drawable.install_valve_host);
                test_controller_settingWifi.setVisibility(View.VISIBLE);
                break;
            default:
                test_controller_settingWifi.setVisibility(View.VISIBLE);
                break;
        }
        //Set onClick for "X"
        ImageButton closeButton = findViewById(R.id.top_finish_all);
        closeButton.setVisibility(View.VISIBLE);
        // The close button only finishes this activity; no Bluetooth connection or request in
        // flight is cancelled here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setListener() {
        // Opens the system Wi-Fi settings so the user can join the device network; the network
        // callback re-reads the SSID on return.
        test_controller_settingWifi.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Must match the condition in onCreate: the Bluetooth controller path reads device
                // info over BLE, every other combination over HTTP.
                if (installationConnectType== InstallControllerData.InstallationConnectType.bleConnect&&
                        productType== ProductType.CONTROLLER){
                    // Reset to connecting before either branch, so the watchdog started below
                    // polls until a callback moves it to connected or disconnected.
                    connectBleStatus=connectingProductBle;
                    // If already connected, device info is requested straight away with the MAC
                    // kept in BluetoothClientBLEV2Adapter.connectMac, skipping the search.
                    if(bleClient.getConnectStatus()==connectedProductBle)
                    {
                        getZoneNumOfDeviceByBluetooth(BluetoothClientBLEV2Adapter.connectMac);
                    }else {
                        // Watchdog started before the search: it polls connectBleStatus once a
                        // second for up to 30 seconds and shows the failure dialog if no callback
                        // settled it.
                        MyExecutorService.getInstance().execute(new SearchAndConnectProductBle());
                        // ProgressDialog.show returns the dialog, which is kept in pd so
                        // hideDialog can dismiss it from any result path.
                        pd= ProgressDialog.show(TestControllerConnectActivity.this,"",getString(R.string.progressDialogConnecting));
                        textView.setText(getString(R.string.progressDialogConnecting));

                        // Scans for 3000 milliseconds; results are delivered on the main thread so
                        // the handlers below can touch views.
                        bleClient.search(3000,false)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<BLEDevice>() {
                                               @Override
                                               public void onSubscribe(Disposable d) {
                                               }

                                               @Override
                                               public void onNext(BLEDevice bleDevice) {
                                                   // Matches on a substring of the advertised name and
                                                   // skips devices with no name. Each matching device
                                                   // seen in the scan starts its own connect call.
                                                   if (bleDevice.getDeviceName() != null &&
                                                           bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleControllerName)) {
                                                       connectBluetooth(bleDevice.getMac());
                                                       // Saved after connect is started; connectBluetooth
                                                       // receives the MAC as an argument, so the shared
                                                       // field is only read on later presses.
                                                       BluetoothClientBLEV2Adapter.connectMac=bleDevice.getMac();
                                                   }
                                               }

                                               // A scan failure marks the attempt as disconnected,
                                               // which also ends the watchdog loop early.
                                               @Override
                                               public void onError(Throwable throwable) {
                                                   connectBleStatus=disConnectProductBle;
                                                   testControllerConnectActivity.runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           alertDialogShowDisConnectedBle();
                                                       }
                                                   });
                                               }

                                               @Override
                                               public void onComplete() {
                                               }
                                           }

                                );
                    }

                }else {
                    // Uses whatever SSID getNowWifi last stored; no fresh read happens on press.
                    isConnectControllerWifi();
                }
            }
        });
    }

    private void initDate() {
        // Valves get the valve network name in the instruction text; every other product type gets
        // the controller's.
        if (productType == ProductType.VALVE) {
            String textViewText = String.format(
                    getString(R.string.installInstallationControllerConnectWifiIntroduce),
                    ProductType.VALVE.getCorrectWifiTemp()
            );
            textView.setText(textViewText);
        } else {
            String textViewText = String.format(
                    getString(R.string.installInstallationControllerConnectWifiIntroduce),
                    ProductType.CONTROLLER.getCorrectWifiTemp()
            );
            textView.setText(textViewText);
        }
    }

    private void checkWifiAndPermission(boolean isShowPermissionRequest) {
        // wifiManager is set in onCreate, but this returns quietly if the system service was
        // unavailable.
        if (wifiManager == null) return;

        // With Wi-Fi off, the settings screen opens and nothing else happens; the network callback
        // re-runs this check once Wi-Fi connects.
        if (!wifiManager.isWifiEnabled()) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            // Before Android M, runtime permission checks are skipped and the SSID is read
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean haveFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean haveCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Either fine or coarse location counts as enough, although
                // requestLocationPermission asks only for fine location.
                if (!(haveFine || haveCoarse)) {
                    // When not asked to prompt, as from the network callback, a missing permission
                    // just leaves homeWifiSsid unchanged.
                    if (isShowPermissionRequest) {
                        requestLocationPermission();
                    }
                    return;
                }
            }

            // Reached only with Wi-Fi enabled and, on M and later, a location permission held.
            getNowWifi();
        }
    }

    private void getNowWifi() {
        // On newer Android versions the SSID is only readable with location permission, which is
        // why checkWifiAndPermission gates this call.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();

            if (!TextUtils.isEmpty(ssid)) {
                homeWifiSsid = ssid;
                // getSSID() wraps a readable name in double quotes, so the first and last
                // characters are cut: "\"Teldevio_IRC\"" becomes Teldevio_IRC. When Android cannot read
                // the name it returns "<unknown ssid>", and this cut turns it into "unknown ssid",
                // which isConnectControllerWifi tests for.
                homeWifiSsid = homeWifiSsid.substring(1, homeWifiSsid.length() - 1);
                return;
            }
        }

        // Handle unexpected network events without ssid
        String message = String.format(
                getString(R.string.commonUnexpectedError),
                SysException.SysError.UnexpectedNetworkError.getCode()
        );

        // Shown only when the connection info is null or its SSID is empty; homeWifiSsid keeps its
        // previous value.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    //endregion

    private void requestLocationPermission() {
        // Stored flag read before the branch, so the very first request always shows the
        // explanation and the system prompt, even before the system would offer a rationale.
        boolean isLocationFirstRequest = PermissionPF.getInstance().isLocationFirstRequest();

        // After the first request, the prompt returns only while the system still offers a
        // rationale. Otherwise the user is sent to the app's settings page, since
        // requestPermissions would not show a dialog then.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || isLocationFirstRequest) {
            showPermissionExplanationOverlay();
            // Cleared before the request so that later calls depend only on
            // shouldShowRequestPermissionRationale.
            PermissionPF.getInstance().setLocationFirstRequest(false);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_LOCATION);
        } else {
            // Opens a dialog whose confirm button leads to this app's details page in system
            // settings, where location can be enabled by hand.
            showGoToSettingsDialog();
        }
    }

    private void showPermissionExplanationOverlay() {
        // When FlavorUtils.isGoogle() is true, no overlay is created and explanationDialog stays
        // as it was; onRequestPermissionsResult checks it for null and showing state before
        // dismissing.
        if (FlavorUtils.isGoogle()) {
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_explanation, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(getString(R.string.locationPermissionDescription));

        // Not cancelable, so it stays on screen next to the system prompt until
        // onRequestPermissionsResult dismisses it.
        explanationDialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .setCancelable(false)
                .create();

        // Placed at the top, full width, with a transparent background and no dimming, so the
        // system permission dialog below stays readable.
        Window window = explanationDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
            WindowManager.LayoutParams params = window.getAttributes();
            // Sets a vertical offset of 100 from the top in the window's attribute object.
            params.y = 100;
        }

        explanationDialog.show();
    }

    private void showGoToSettingsDialog() {
        // The package URI built below opens this app's own details screen, not the general
        // settings list.
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.locationPermissionDisabled))
                .setMessage(getString(R.string.preciseLocationDisabledWithWifiToSettings))
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    //region Action methods ==========================================================================

    private void isConnectControllerWifi() {
        String message;

        // getNowWifi turns "<unknown ssid>" into "unknown ssid", so this catches an unreadable
        // name. The device is still queried, with isUnknown = true, which changes only the error
        // message.
        if (homeWifiSsid.contains("unknown")) {
            //No readable ssid
            getZoneNumOfDevice(true);
        } else {
            if (productType == ProductType.VALVE) {
                // The match is a substring test on the SSID, so any network whose name contains
                // "Teldevio_HFT" (or "Teldevio_IRC" below) is accepted.
                if (homeWifiSsid.contains("Teldevio_HFT")) {
                    getZoneNumOfDevice(false);
                } else {
                    // The message fills in the current SSID and the expected valve network name so
                    // the user can see the mismatch.
                    message = String.format(getString(R.string.installInstallationControllerConnectDeviceNetwork),
                            homeWifiSsid, ProductType.VALVE.getCorrectWifiTemp());
                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            } else {
                if (homeWifiSsid.contains("Teldevio_IRC")) {
                    getZoneNumOfDevice(false);
                } else {
                    message = String.format(getString(R.string.installInstallationControllerConnectDeviceNetwork),
                            homeWifiSsid, ProductType.CONTROLLER.getCorrectWifiTemp());
                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }
    }

    private void connectBluetooth(String connectMac) {
        // The result is not moved to the main thread here, so these callbacks only set the
        // volatile status or post UI work through runOnUiThread.
        bleClient
                .connect(connectMac)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String s) {
                        // Any emitted value counts as connected, which ends the watchdog loop
                        // before onComplete runs.
                        connectBleStatus=connectedProductBle;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        connectBleStatus=disConnectProductBle;
                        testControllerConnectActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogShowDisConnectedBle();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // On completion the client's own status is checked once more on the UI
                        // thread. Device info is requested only if the client reports
                        // connectedProductBle; otherwise the failure dialog is shown.
                        connectBleStatus=connectedProductBle;
                        testControllerConnectActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bleClient.getConnectStatus()!= connectedProductBle){
                                    alertDialogShowDisConnectedBle();
                                }else {
                                    getZoneNumOfDeviceByBluetooth(connectMac);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Shared failure path for scan, connect, timeout and device-info errors: it closes the
     * progress dialog, resets the status text and shows a Bluetooth failure alert.
     */
    private void alertDialogShowDisConnectedBle() {
        hideDialog(pd);
        textView.setText(getString(R.string.installationDisconnected));
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.failedBtCommunication))
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }

    /**
     * Static so it can take any dialog; it does nothing when the dialog is null or already hidden,
     * so repeated failure callbacks are harmless.
     */
    private static void hideDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // A dialog's context wraps the activity that created it; unwrapping once gets the Activity
        // whose state decides whether dismiss is allowed.
        Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
        //Only dismiss while the owning activity is still alive
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                dialog.dismiss();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Timeout watcher run on the shared executor: it never touches views directly and posts the
     * failure dialog to the UI thread.
     */
    private class SearchAndConnectProductBle implements Runnable {
        @Override
        public void run() {
            // Prepares a Looper only if the pool thread lacks one, since calling Looper.prepare
            // twice on a thread throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            try {
                int waitTimes = 0;
                // Polls at most 30 times at 1000 ms each, about 30 seconds in all, leaving as soon
                // as a callback sets the status to connected or disconnected.
                while (30 > waitTimes) {
                    if (connectBleStatus == connectedProductBle || connectBleStatus == disConnectProductBle) {
                        break;
                    }
                    SpriteUtils.sleep(1000);
                    waitTimes += 1;
                }
                // waitTimes reaches 30 only when the loop ran out. For example, a connect that
                // settles after 5 polls leaves waitTimes at 5 and no dialog is shown.
                if (waitTimes == 30) {
                    testControllerConnectActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialogShowDisConnectedBle();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    private void getZoneNumOfDeviceByBluetooth(String connectMac) {
        // Sends the ASCII bytes of "device_info" to the adapter's service and characteristic; the
        // observer receives the device's reply as a JSON string on the main thread.
        bleClient.write(
                connectMac,
                BluetoothClientBLEV2Adapter.SERVICE_UUID,
                BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID,
                "device_info".getBytes())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String jsonData) {
                        String zoneNumBleReturn;
                        try {
                            // A reply that is not valid JSON throws JSONException, which is caught
                            // below and handled as a Bluetooth failure.
                            JSONObject json = new JSONObject(jsonData);
                            Iterator<String> keys = json.keys();
                            String key;
                            String value1;
                            while (keys.hasNext()) {
                                key = keys.next();
                                value1 = json.optString(key);
                                // optString turns every value into a string, so a numeric zone_num
                                // of 4 is stored as "4".
                                listDeviceInfo.put(key, value1);
                            }
                            // Only zone_num decides success; the other keys are kept in
                            // listDeviceInfo but not read here.
                            zoneNumBleReturn = listDeviceInfo.get("zone_num");
                            if (!TextUtils.isEmpty(zoneNumBleReturn)) {
                                // Closes the progress dialog before finish so it is not dismissed
                                // after the activity is gone.
                                hideDialog(pd);
                                finish();

                                //success
                                int zoneCount = Integer.valueOf(zoneNumBleReturn);
                                // Passes the zone count plus all three installation extras. For a
                                // reply of {"zone_num":"6"}, zoneCount is 6, along with the step,
                                // product and connect type names.
                                Intent intent = new Intent();
                                intent.putExtra(getString(R.string.intent_key_testRun_zone_number), zoneCount);
                                intent.putExtra(getString(R.string.intent_key_step_type), installationType.name());
                                intent.putExtra(getString(R.string.intent_key_product_type), productType.name());
                                intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.name());
                                intent.setClass(TestControllerConnectActivity.this, TestControllerWaterActivity.class);
                                startActivity(intent);
                            } else {
                                alertDialogShowDisConnectedBle();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            alertDialogShowDisConnectedBle();
                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        alertDialogShowDisConnectedBle();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * isUnknown only selects which error text is shown on a request failure; the request itself is
     * the same either way.
     */
    private void getZoneNumOfDevice(boolean isUnknown) {
        // Address of the device, reached over the Teldevio_IRC or Teldevio_HFT network that the phone
        // was checked to be on.
        String url = SpriteConfig.getDeviceInfoURL(ProductType.CONTROLLER);
        // GET with no body; Volley delivers these listeners on the main thread, so they show
        // dialogs and start activities directly.
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        String zoneCount;
                        Iterator<String> keys = json.keys();
                        String key;
                        String value;
                        // Same flattening as the Bluetooth path: each top-level key is stored as a
                        // string in the shared listDeviceInfo.
                        while (keys.hasNext()) {
                            key = keys.next();
                            value = json.optString(key);
                            listDeviceInfo.put(key, value);
                        }
                        // A reply without zone_num, or with an empty one, shows a warning and
                        // keeps this screen open so the user can retry.
                        zoneCount = listDeviceInfo.get("zone_num");
                        if (!TextUtils.isEmpty(zoneCount)) {
                            finish();

                            int count = Integer.valueOf(zoneCount);
                            Intent intent = new Intent();
                            // Unlike the Bluetooth path, only the zone number is passed here, not
                            // the step, product or connect type extras.
                            intent.putExtra(getString(R.string.intent_key_testRun_zone_number), count);
                            intent.setClass(TestControllerConnectActivity.this, TestControllerWaterActivity.class);
                            startActivity(intent);

                        } else {
                            String showMessage = getString(
                                    R.string.alertDialogTestControllerConnectGetDeviceInfoWarning);
                            new AlertDialog.Builder(TestControllerConnectActivity.this)
                                    .setMessage(showMessage)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String showMessage;
                        // With an unreadable SSID the message names the controller's expected
                        // network to join. With a matching SSID it reports that no device
                        // answered.
                        if (isUnknown) {
                            showMessage = String.format(getString(R.string.installInstallationControllerGetDeviceInfoError),
                                    ProductType.CONTROLLER.getCorrectWifiTemp());
                        } else {
                            showMessage = getString(R.string.installInstallationControllerShowNoDevice);
                        }

                        new AlertDialog.Builder(TestControllerConnectActivity.this)
                                .setMessage(showMessage)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
    }

    //endregion

}
