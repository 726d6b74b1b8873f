/*
 * Runs a Bluetooth LE connection test for an installation step, then passes the device's zone
 * count to TestControllerWaterActivity. Intent extras choose the product type and installation
 * type, and only the CONTROLLER type builds a BLE client. A tap on the setup button either queries
 * a device that is already connected, or scans, connects to devices whose name contains the
 * controller name, and then writes a device-info request whose JSON reply supplies zone_num. A
 * background runnable watches the shared connectBleStatus field and reports a timeout after about
 * 30 seconds. Scan, connect and write failures all show the same disconnected dialog.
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
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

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
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TestBleConnectActivity extends InstallBaseActivity implements View.OnClickListener {

    private Context mContext;
    private Button test_controller_settingWifi;
    private Button setupButton;
    private ProductType productType;
    private InstallControllerData.InstallationType installationType;
    private TextView textView;
    private WifiManager wifiManager;
    private AlertDialog explanationDialog;  // 添加一个AlertDialog实例

    /**
     * Null unless initView built it for the CONTROLLER product; the setup-button listener returns
     * early while it is null, so other products never reach any BLE call.
     */
    public BluetoothClient bleClient;

    //蓝牙连接状态
    private final int connectedProductBle = 2;

    /**
     * Status codes 0, 1 and 2 mean disconnected, connecting and connected. The value 2 is also
     * compared against bleClient.getConnectStatus(), so the connected code must match the client's
     * own value.
     */
    private final int disConnectProductBle = 0;

    //蓝牙连接中
    private final int connectingProductBle = 1;

    /**
     * Written by Rx callbacks and the setup button, and polled by SearchAndConnectProductBle on an
     * executor thread, so volatile makes each write visible to that loop without locking.
     */
    private volatile int connectBleStatus;

    /**
     * Collects every scan, connect and write subscription so onDestroy can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private static final int REQUEST_CODE_LOCATION = 1001;

    private ProgressDialog pd;  //show progress dialog
    private String homeWifiSsid = "";
    /**
     * Gathers key/value pairs from device-info replies. A later reply overwrites an earlier value
     * for the same key, and entries are never removed.
     */
    private Map<String, String> listDeviceInfo = new HashMap<>();

    //region life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controller_connect);

        mContext = this;
        // Both extras must be present and hold exact enum constant names; a missing extra or an
        // unknown name makes Enum.valueOf throw, which ends onCreate.
        String installationTypeString = getIntent().getStringExtra(getString(R.string.intent_key_step_type));
        installationType = Enum.valueOf(InstallControllerData.InstallationType.class, installationTypeString);
        String productTypeString = getIntent().getStringExtra(getString(R.string.intent_key_product_type));
        productType = Enum.valueOf(ProductType.class, productTypeString);

        fitBothBars();
        // initView must run before the listeners below are attached, because it looks up the
        // buttons and creates bleClient.
        initView();
        test_controller_settingWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bleClient == null) {
                    return;
                }
                // Resets the status so that a retry after a failure does not leave the value at
                // disconnected; otherwise a new watcher loop would break on its first check.
                connectBleStatus = connectingProductBle;
                //如果已经连接上了,就向设备发送命令获取
                if (bleClient.getConnectStatus() == connectedProductBle) {
                    getZoneNumOfDeviceByBluetooth(BluetoothClientBLEV2Adapter.connectMac);
                } else {
                    //未连接上显示进度条
                    MyExecutorService.getInstance().execute(new SearchAndConnectProductBle());
                    // The watcher thread starts before the dialog and the scan. pd is replaced on
                    // every tap, and hideDialog later dismisses only the latest one.
                    pd = ProgressDialog.show(TestBleConnectActivity.this, "", getString(R.string.progressDialogConnecting));
                    textView.setText(getString(R.string.progressDialogConnecting));
                    bleClient.search(3000, false)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<BLEDevice>() {
                                @Override
                                public void onSubscribe(@NonNull Disposable d) {
                                    disposables.add(d);
                                }

                                @Override
                                public void onNext(@NonNull BLEDevice bleDevice) {
                                    // Every reported device whose name contains the controller
                                    // name triggers a connect. connectMac keeps the last matching
                                    // address, which the device-info write and
                                    // TestBleSensorDataShowActivity later read.
                                    if (bleDevice.getDeviceName() != null && bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleControllerName)) {
                                        connectBluetooth(bleDevice.getMac());
                                        BluetoothClientBLEV2Adapter.connectMac = bleDevice.getMac();
                                    }
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    // Setting disconnected makes the watcher loop break before its
                                    // 30th check, so only this dialog appears and not the timeout
                                    // one as well.
                                    connectBleStatus = disConnectProductBle;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialogShowDisConnectedBle();
                                        }
                                    });
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Disposes pending scan, connect and write subscriptions so their callbacks stop updating
        // this activity's views once it is destroyed.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 在权限结果回调时关闭提示解释的dialog
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }
        // Only a granted result for REQUEST_CODE_LOCATION reads the SSID. A denial, or an empty
        // grant array as when the request is interrupted, leaves homeWifiSsid unchanged.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getNowWifi();
        }
    }
    //endregion

    private void initView() {
        textView = findViewById(R.id.install_text);
        setupButton = findViewById(R.id.button_next);
        test_controller_settingWifi = findViewById(R.id.test_controller_settingWifi);

        ImageView installImageHost = (ImageView) findViewById(R.id.install_image);

        // The product type decides the screen. CONTROLLER hides the Wi-Fi settings button and
        // creates bleClient, VALVE shows the valve image, and other types keep the layout's
        // default image.
        switch (productType) {
            case CONTROLLER:
                test_controller_settingWifi.setVisibility(View.GONE);
                bleClient = new BluetoothClientBLEV2Adapter(BluetoothLeInitialization.getInstance(this));
                // The starting label depends on whether a controller is already linked, and
                // connectBleStatus is seeded here with the value the watcher reads later.
                Boolean bleOpenStatus = bleClient.openBluetooth();
                String connectedBleName = bleClient.getConnectedBleName();
                int connectStatus = bleClient.getConnectStatus();
                // && binds tighter than ||, so this is (Bluetooth on AND connected name contains
                // the controller name) OR client status connected.
                if (bleOpenStatus && connectedBleName.contains(BluetoothClientBLEV2Adapter.teldevioBleControllerName) || connectStatus == connectedProductBle) {
                    connectBleStatus = connectedProductBle;
                    textView.setText(getString(R.string.installationConnected));
                    setupButton.setText(getString(R.string.commonNext));
                } else {
                    connectBleStatus = connectingProductBle;
                    textView.setText(getString(R.string.installationDisconnected));
                    setupButton.setText(getString(R.string.installationStepSetupBluetooth));
                }
                installImageHost.setImageResource(R.drawable.install_spark_host);
                break;
            case VALVE:
                installImageHost.setImageResource(R.drawable.install_valve_host);
                test_controller_settingWifi.setVisibility(View.VISIBLE);
                break;
            default:
                test_controller_settingWifi.setVisibility(View.VISIBLE);
                break;
        }

        ImageButton closeButton = findViewById(R.id.top_finish_all);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Connects to one address. On completion the client's own status is checked again before the
     * device-info request goes out, so a link that dropped in the meantime ends in the
     * disconnected dialog instead.
     */
    private void connectBluetooth(final String macAddress) {
        // No observeOn is applied, so callbacks run on whatever thread the client uses; for that
        // reason onError posts its dialog to the UI thread.
        bleClient.connect(macAddress).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(@NonNull String s) {
                connectBleStatus = connectedProductBle;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                //蓝牙连接失败
                connectBleStatus = disConnectProductBle;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialogShowDisConnectedBle();
                    }
                });
            }

            @Override
            public void onComplete() {
                connectBleStatus = connectedProductBle;

                //蓝牙连接状态
                int connectStatus = bleClient.getConnectStatus();
                //判断当前蓝牙连接状态
                if (connectStatus != connectedProductBle) {
                    alertDialogShowDisConnectedBle();
                } else {
                    getZoneNumOfDeviceByBluetooth(macAddress);
                }

            }
        });
    }




    //获取当前WiFi名称
    private void getNowWifi() {
        // A null connection info and an empty SSID both show the same unexpected-network-error
        // dialog with its error code, and both leave homeWifiSsid unchanged.
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (info == null) {
            String message = String.format(getString(R.string.commonUnexpectedError), SysException.SysError.UnexpectedNetworkError.getCode());
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.okay), null)
                    .show();
            return;
        }
        String ssid = info.getSSID();
        if (!TextUtils.isEmpty(ssid)) {
            homeWifiSsid = ssid;
        } else {
            String message = String.format(getString(R.string.commonUnexpectedError), SysException.SysError.UnexpectedNetworkError.getCode());
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.okay), null)
                    .show();
            return;
        }
        //remove ""
        this.homeWifiSsid = ssid.substring(1, ssid.length() - 1);
    }


    //region NewEdition

    private void requestLocationPermission() {
        // The overlay appears when Android says a rationale is due, or on the stored first
        // request. The flag is cleared before asking, so a later call with no rationale due, which
        // usually follows a permanent denial, opens the settings dialog instead.
        boolean isFirstRequest = PermissionPF.getInstance().isLocationFirstRequest();
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldShowRationale || isFirstRequest) {
            showPermissionExplanationOverlay(); // 显示解释的dialog
            PermissionPF.getInstance().setLocationFirstRequest(false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        } else {
            showGoToSettingsDialog();
        }
    }

    private void showPermissionExplanationOverlay() {
        // create dialog
        if (FlavorUtils.isGoogle()) {
            return;                                                                    // googleplay ver
        }
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_explanation, null);
        TextView tvContent = dialogView.findViewById(R.id.tv_content);

        tvContent.setText(getString(R.string.locationPermissionDescription));

        // Not cancelable, so it stays until onRequestPermissionsResult finds it through this field
        // and dismisses it.
        explanationDialog = new AlertDialog.Builder(mContext)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        Window window = explanationDialog.getWindow();

        // Full width at the top with a transparent background and no dimming, so the text stays
        // visible while the system prompt is shown, without darkening the screen.
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);

            window.getAttributes().y = 100; // Move it slightly down
        }

        explanationDialog.show();
    }

    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.locationPermissionDisabled))
                .setMessage(getString(R.string.preciseLocationDisabledWithWifiToSettings))
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    // Opens this app's details page in system settings, using a package: URI built
                    // from the app's package name, where the location permission can be switched
                    // on.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }


    //endregion

    private void alertDialogShowDisConnectedBle() {
        // Dismisses any progress dialog and resets the label before alerting. It touches views, so
        // callers off the main thread post it with runOnUiThread.
        hideDialog(pd);
        textView.setText(getString(R.string.installationDisconnected));
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.failedBtCommunication))
                .setPositiveButton(getString(R.string.okay), null)
                .show();

    }

    /**
     * A null or hidden dialog is ignored. The dialog's context is cast to ContextWrapper and
     * unwrapped to its base; if that base is a finishing or destroyed activity the dismiss is
     * skipped, because its window may already be gone. Otherwise the dialog is dismissed.
     */
    private static void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Polls connectBleStatus once a second for up to 30 checks and stops early on connected or
     * disconnected. For example, a connection at the 5th check leaves counter at 5 and nothing is
     * shown. A disconnect also breaks before 30, because the failing callback shows its own
     * dialog. Only a full 30 checks post the timeout dialog.
     */
    private class SearchAndConnectProductBle implements Runnable {

        @Override
        public void run() {
            //等待蓝牙连接结果
            if (Looper.myLooper() == null) {
                // Gives this pooled thread a Looper if it lacks one, so the Looper.myLooper() call
                // at the end does not return null.
                Looper.prepare();
            }
            int counter = 0;
            try {
                while (30 > counter && connectBleStatus != connectedProductBle) {
                    if (connectBleStatus == disConnectProductBle) {
                        break;
                    }
                    counter++;
                    SpriteUtils.sleep(1 * 1000);
                }

                //30秒仍未连接上
                if (counter == 30) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialogShowDisConnectedBle();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    //发送获取设备信息的蓝牙指令
    private void getZoneNumOfDeviceByBluetooth(String macAddress) {
        // Writes the bytes of device_info to the controller's service and characteristic. The
        // client emits the device's reply as a JSON string, which is observed on the main thread.
        bleClient.write(macAddress, BluetoothClientBLEV2Adapter.SERVICE_UUID, BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID, "device_info".getBytes()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(@NonNull String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    Iterator<String> keys = jsonObject.keys();
                    // Every value is stored as a string through optString, so a numeric zone_num
                    // of 4 becomes "4".
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.optString(key);
                        listDeviceInfo.put(key, value);
                    }

                    String zoneNumText = listDeviceInfo.get("zone_num");
                    // An absent or empty zone_num counts as a failed read. Otherwise "4" parses to
                    // 4 zones, which is passed with the installation type name to the next screen.
                    // finish comes first so that this screen leaves the back stack.
                    if (!TextUtils.isEmpty(zoneNumText)) {
                        hideDialog(pd);
                        finish();
                        int zoneCount = Integer.valueOf(zoneNumText);
                        Intent intent = new Intent();
                        intent.putExtra(getString(R.string.intent_key_testRun_zone_number), zoneCount);
                        intent.putExtra("installationType", installationType.name());
                        intent.setClass(TestBleConnectActivity.this, TestControllerWaterActivity.class);
                        startActivity(intent);
                    } else {
                        alertDialogShowDisConnectedBle();
                    }

                } catch (JSONException e) {
                    // Malformed JSON also ends in the disconnected dialog.
                    e.printStackTrace();
                    alertDialogShowDisConnectedBle();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                alertDialogShowDisConnectedBle();
            }

            @Override
            public void onComplete() {

            }
        });


    }


    //获取设备信息(wifi模式下)
    private void getZoneNumOfDevice(final boolean isUnknownWifi) {
        // Wi-Fi variant: a GET to the controller's device-info URL that fills listDeviceInfo the
        // same way but passes no installation type. On an error, isUnknownWifi chooses between a
        // format string filled with ProductType.CONTROLLER.getCorrectWifiTemp() and a plain
        // no-device message.
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, SpriteConfig.getDeviceInfoURL(ProductType.CONTROLLER), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key);
                    listDeviceInfo.put(key, value);
                }

                String zoneNumText = listDeviceInfo.get("zone_num");
                if (!TextUtils.isEmpty(zoneNumText)) {
                    finish();
                    int zoneCount = Integer.valueOf(zoneNumText);
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.intent_key_testRun_zone_number), zoneCount);
                    intent.setClass(TestBleConnectActivity.this, TestControllerWaterActivity.class);
                    startActivity(intent);
                } else {
                    // A reply without zone_num shows a device-info warning rather than the
                    // Bluetooth failure dialog.
                    new AlertDialog.Builder(TestBleConnectActivity.this)
                            .setMessage(getString(R.string.alertDialogTestControllerConnectGetDeviceInfoWarning))
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                if (isUnknownWifi) {
                    message = String.format(getString(R.string.installInstallationControllerGetDeviceInfoError), ProductType.CONTROLLER.getCorrectWifiTemp());
                } else {
                    message = getString(R.string.installInstallationControllerShowNoDevice);
                }

                new AlertDialog.Builder(TestBleConnectActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
