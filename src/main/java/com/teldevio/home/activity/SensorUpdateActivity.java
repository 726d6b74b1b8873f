/*
 * Walks the user through sending a firmware file to a sensor over the sensor's own Wi‑Fi network,
 * then checks that the sensor reports the new version. A button with two steps first asks the user
 * to join a network whose name contains "Teldevio_PLS". Then uploadFile compares the sensor's
 * serial with the one from the intent and posts the file, with a 60-second timeout. A successful
 * post sets startUpdate, and NetworkChangeReceiver then rejoins the sensor network if another one
 * connects, or runs getSensorInfo on a new thread once back on it. If the reported sw_version
 * matches, a dialog offers to pass the collected device info on to DeviceWifiControllerActivity.
 */
package com.teldevio.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.serverAPI.PostUploadRequest;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SensorUpdateActivity extends InstallBaseActivity {
    private static final String TAG = "SensorUpdateActivity";
    /**
     * STEP is static, so every instance of this activity shares it; onCreate resets it to 1 so
     * each new screen starts at the introduction. Any value other than 1 means the upload step.
     */
    private static int STEP = 1;
    /**
     * Built from the sensor's device domain; uploadFile posts the firmware file to this address.
     */
    private final String UPDATE_URL = SpriteConfig.sensorDeviceDomain + "/update";

    ImageView styleImage;
    TextView tipsText;
    Button nextButton;
    Button setWifiButton;
    ImageButton finishButton;

    private Context mContext;
    private WifiManager wifiManager;
    private IntentFilter intentFilter;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    /**
     * updateFileName names a file under the app's external update_file directory; updateVersion is
     * the sw_version the sensor must report afterwards for the update to count as done.
     */
    private String updateFileName;
    private String updateVersion;
    /**
     * Compared with the serial the sensor reports before anything is sent; equals is called on it,
     * so the intent needs a serial extra.
     */
    private String mSerial;
    /**
     * Unquoted name of the sensor network the phone was on when the upload began; the receiver
     * uses it to rejoin that network.
     */
    private String sensor_ssid;
    /**
     * Set only when the upload succeeds and cleared as the receiver starts the version check, so
     * one successful upload leads to one check.
     */
    private boolean startUpdate = false;
    /**
     * Chooses the connect type handed to DeviceWifiControllerActivity.
     */
    private Boolean isBleSensor = false;

    /**
     * Timer, task and timerCount together form the upload timeout; stopUpdateTimer nulls the first
     * two.
     */
    private Timer updateTimer;
    private TimerTask updateTask;
    private int timerCount;
    /**
     * Filled with every top-level key of the post-update info response and passed on as the
     * hardware info extra.
     */
    private Map<String,String> sensorInfoMap = new HashMap<>();
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_update);
        STEP = 1;
        mContext = this;
        // Extras read here drive the whole flow: file to send, expected version, expected serial
        // and connect type.
        updateFileName = getIntent().getStringExtra("file_name");
        updateVersion = getIntent().getStringExtra("new_version");
        mSerial = getIntent().getStringExtra("serial");
        isBleSensor = getIntent().getBooleanExtra("isBleSensor", false);
        fitBothBars();
        initView();

        // Wi‑Fi has to be on for the user to join the sensor network and for the receiver's
        // connection broadcasts to arrive.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // open wifi
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Registered once per creation and unregistered in onDestroy, so the receiver lives
        // exactly as long as the activity.
        registerReceiver();
    }

    /**
     * Three actions are listened for, but onReceive acts only on NETWORK_STATE_CHANGED_ACTION; the
     * others are just logged.
     */
    private void registerReceiver() {
        intentFilter = new IntentFilter();

        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // On Android 13 and later the receiver is registered as not exported, so only the system
        // and this app can deliver broadcasts to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNetworkChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNetworkChangeReceiver, intentFilter);
        }
    }

    private void initView() {
        styleImage = findViewById(R.id.install_image);
        tipsText = findViewById(R.id.tips);
        nextButton = findViewById(R.id.next);
        setWifiButton = findViewById(R.id.set_wifi);

        finishButton = findViewById(R.id.top_finish_all);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cast only works because this resource is an animation drawable; it must stay one.
        styleImage.setImageResource(R.drawable.setup_sensor_ranstition);
        AnimationDrawable animationDrawable = (AnimationDrawable) styleImage.getDrawable();
        animationDrawable.start();
        tipsText.setText(R.string.sensorUpdateBegin);

        // Hidden in step 1; from step 2 it opens the system Wi‑Fi settings so the user can join
        // the sensor network.
        setWifiButton.setVisibility(View.GONE);
        setWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        nextButton.setText(getString(R.string.commonBegin));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only moves to step 2 and relabels the button; every later press
                // checks the current network and may start the upload.
                if (STEP == 1) {
                    STEP += 1;
                    styleImage.setImageResource(R.drawable.install_sensor_host);
                    tipsText.setText(String.format(getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.SENSOR.getCorrectWifiTemp()));
                    nextButton.setText(R.string.buttonUpdate);
                    setWifiButton.setVisibility(View.VISIBLE);
                } else {
                    // WifiInfo.getSSID returns the name wrapped in double quotes, so the substring
                    // strips them: the quoted "Home" becomes Home. With no connection info
                    // connectSSID stays empty and fails the check below.
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    String connectSSID = "";
                    if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                        String ssid = connectionInfo.getSSID();
                        // 获取宿主机热点名
                        connectSSID = ssid.substring(1, ssid.length() - 1);
                    }
                    // Only a network whose name contains "Teldevio_PLS" is accepted. Its name is kept
                    // so the receiver can rejoin it after the upload.
                    if (connectSSID.contains("Teldevio_PLS")) {
                        sensor_ssid = connectSSID;
                        // update
                        uploadFile();
                    } else {
                        // Fills the template with the current network name (empty if none) and the
                        // expected sensor network name.
                        String tips = String.format(getString(R.string.installInstallationControllerConnectDeviceNetwork),
                                connectSSID, ProductType.SENSOR.getCorrectWifiTemp());
                        new MaterialDialog.Builder(SensorUpdateActivity.this)
                                .content(tips)
                                .positiveText(R.string.okay)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * The timeout is started and the dialog shown before the serial request, so both cover the
     * info request as well as the upload.
     */
    private void uploadFile() {
        // Resolves the file inside the app-specific external directory "update_file"; the file
        // must already exist there.
        String filePathName = mContext.getExternalFilesDir("/update_file/") + File.separator + updateFileName ;
        Log.i(TAG, filePathName);
        File mFile = new File(filePathName);
        updateTimer = new Timer();
        // Counts down once a second from 60; the check trips when the count reaches -1, on the
        // 61st run, about 60 seconds after scheduling.
        timerCount = 60;
        updateTask = new TimerTask() {
            @Override
            public void run() {
                timerCount--;
                if (timerCount < 0) {
                    // Timer tasks run on the Timer's own thread, which has no Looper, so the
                    // dialog is built on the UI thread.
                    // Cancel first so the task cannot fire again while the dialog is shown.
                    stopUpdateTimer();
                    SpriteUtils.hideDialog(progressDialog);
                    runOnUiThread(() -> new MaterialDialog.Builder(mContext)
                            .content(R.string.dialogSensorUpdateSetWifi)
                            .positiveText(R.string.okay)
                            .show());
                }
            }
        };
        // No initial delay and a 1000 ms period, so the first decrement happens straight away.
        updateTimer.schedule(updateTask, 0,1000);

        // Cannot be dismissed by an outside touch; every failure path hides it, while on upload
        // success it stays open until getSensorInfo hides it.
        progressDialog = new MaterialDialog.Builder(mContext)
                .content(R.string.progressDialogUpdating)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();

        // First confirms that the connected sensor is the one this update is meant for.
        String url = SpriteConfig.getDeviceInfoURL(ProductType.SENSOR);
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "sensor info: " + response.toString());
                String serial = response.optString("serial");
                if (mSerial.equals(serial)) {
                    // Multipart upload of the firmware file; both callbacks stop the timeout.
                    ServerConnection.uploadFile(mFile, UPDATE_URL,
                            new PostUploadRequest.ResponseListener<String>() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, error + "====update failed===========" );
                                    stopUpdateTimer();
                                    ToastUtil.showException(SensorUpdateActivity.this, error);
                                    SpriteUtils.hideDialog(progressDialog);
                                }

                                @Override
                                public void onResponse(String response) {
                                    Log.i(TAG, response);
                                    stopUpdateTimer();
                                    // The progress dialog stays open; from here the flow resumes
                                    // only in NetworkChangeReceiver on the next CONNECTED
                                    // broadcast.
                                    startUpdate = true;
                                }
                            });
                } else {
                    // Wrong sensor: nothing is uploaded and the user is told the serial does not
                    // match.
                    stopUpdateTimer();
                    SpriteUtils.hideDialog(progressDialog);
                    ToastUtil.Show(mContext, R.string.toastSensorMatch);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error + "");
                stopUpdateTimer();
                ToastUtil.Show(mContext, "Get sensor info error");
                SpriteUtils.hideDialog(progressDialog);
            }
        });
    }

    /**
     * Can be called any number of times; once both fields are null the checks make it do nothing.
     */
    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Run on its own thread by the receiver once the phone is back on the sensor network after a
     * successful upload.
     */
    private void getSensorInfo() {
        try {
            // Waits 3000 ms on the calling thread before requesting the info. onReceive calls this
            // on a thread of its own, so the main thread is not held.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String url = SpriteConfig.getDeviceInfoURL(ProductType.SENSOR);
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "sensor info: " + response.toString());
                // If the timer was already stopped after the upload, the null checks make this
                // call do nothing.
                stopUpdateTimer();
                SpriteUtils.hideDialog(progressDialog);
                // Each value is read with optString, so nested objects or arrays are stored as
                // their JSON text.
                Iterator keys = response.keys();
                while (keys.hasNext()) {
                    String next = (String) keys.next();
                    String value = response.optString(next);
                    sensorInfoMap.put(next, value);
                }
                // optString gives an empty string when sw_version is missing, so a missing version
                // counts as a failed update, as does a null updateVersion.
                String version = response.optString("sw_version");
                if (version.equals(updateVersion)) {
                    showChangeWifiDialog();
                } else {
                    ToastUtil.Show(mContext, "Update failed");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error + "");
                ToastUtil.Show(mContext, "Update failed");
                stopUpdateTimer();
                SpriteUtils.hideDialog(progressDialog);
            }
        });
    }

    /**
     * Only the positive button does anything; choosing later just closes the dialog.
     */
    private void showChangeWifiDialog() {
        new MaterialDialog.Builder(mContext)
                .content(R.string.dialogSensorChangeWifi)
                .positiveText(R.string.dialogItemNow)
                .negativeText(R.string.dialogItemLater)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoDeviceWifiController();
                    }
                })
                .show();
    }

    private void gotoDeviceWifiController() {
        Intent intent = new Intent();
        intent.setClass(mContext, DeviceWifiControllerActivity.class);
        // The two branches differ only in the connect type: BLE or Wi‑Fi.
        if (isBleSensor) {
            intent.putExtra(getString(R.string.intent_key_step_type),
                    InstallControllerData.InstallationType.changeProductWifi.name());
            intent.putExtra(getString(R.string.intent_key_connect_type),
                    InstallControllerData.InstallationConnectType.bleConnect.name());
            intent.putExtra(getString(R.string.intent_key_product_type),
                    ProductType.SENSOR.name());
        } else {
            intent.putExtra(getString(R.string.intent_key_step_type),
                    InstallControllerData.InstallationType.changeProductWifi.name());
            intent.putExtra(getString(R.string.intent_key_connect_type),
                    InstallControllerData.InstallationConnectType.wifiConnect.name());
            intent.putExtra(getString(R.string.intent_key_product_type),
                    ProductType.SENSOR.name());
        }
        intent.putExtra(getString(R.string.intent_key_product_model), "");
        // The HashMap is Serializable; the cast picks the Serializable overload of putExtra.
        intent.putExtra(getString(R.string.intent_key_hardware_info), (Serializable) sensorInfoMap);
        mContext.startActivity(intent);
        // Slide-in transition for the next screen; this activity is not finished and stays on the
        // back stack.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timeout so its task cannot fire after the activity is gone.
        stopUpdateTimer();
        unregisterReceiver(mNetworkChangeReceiver);
    }

    /**
     * Inner class so it can read startUpdate, sensor_ssid and wifiManager and call getSensorInfo
     * on the activity.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "receive: " + intent.getAction());
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    // Broadcasts for other states, and any that arrive before the upload succeeds,
                    // are ignored.
                    if (state == NetworkInfo.State.CONNECTED && startUpdate) {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        String connectSSID = "";
                        if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                            String ssid = connectionInfo.getSSID();
                            // 获取宿主机热点名
                            connectSSID = ssid.substring(1, ssid.length() - 1);
                        }
                        Log.i(TAG, "connect: " + connectSSID);
                        if (connectSSID.contains("Teldevio_PLS")) {
                            // Cleared before the thread starts so a further CONNECTED broadcast
                            // cannot start a second check.
                            startUpdate = false;
                            new Thread(SensorUpdateActivity.this::getSensorInfo).start();
                        } else {
                            // On another network: find or add the sensor network and ask the
                            // system to connect to it; that connection sends a new CONNECTED
                            // broadcast, which lands in the branch above.
                            int netId = addWifiItem(sensor_ssid);
                            Log.i(TAG, sensor_ssid + "-netId: " + netId);
                            wifiManager.enableNetwork(netId, true);

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the network id of a saved configuration for this name, or adds an open one and
     * returns the id the system assigns.
     */
    private int addWifiItem(String sensor_ssid) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        // -10 marks "no saved configuration found" so that the add step below runs.
        int netId = -10;
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                // Saved configurations keep the name in double quotes, so the plain name is
                // wrapped before comparing.
                if (existingConfig.SSID.equals("\"" + sensor_ssid + "\"")) {
                    netId = existingConfig.networkId;
                    break;
                }
            }
        }
        if (netId == -10) {
            WifiConfiguration config = createWifiConfiguration(sensor_ssid);
            netId = wifiManager.addNetwork(config); // Add new network configuration
        }
        return netId;
    }

    /**
     * Builds an open configuration: all key management and auth algorithms are cleared, then only
     * NONE is allowed.
     */
    private WifiConfiguration createWifiConfiguration(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedKeyManagement.clear();
        config.allowedAuthAlgorithms.clear();
        // set hiddenSSID to true for support hidden connect
        config.hiddenSSID = true;
        config.SSID = "\"" + ssid + "\"";
        // no need for password
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }
}
