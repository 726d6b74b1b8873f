/*
 * Shows live sensor readings streamed over a WebSocket that is open only while the screen is in
 * the foreground. onResume shows a progress dialog, builds the client if none exists and connects
 * on a background thread. onOpen hides the dialog, and each incoming message is parsed and shown
 * on the UI thread by showData. SpriteConfig.develop_mode chooses between raw values with
 * calibration controls and converted values that use the Sensor passed in the intent.
 * mWebSocketClient is the shared state: closeConnect sets it to null so the next resume builds a
 * fresh client.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonSyntaxException;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorRealTimeData;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.UnitManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class TestSensorDataShowActivity extends InstallBaseActivity {

    private static final String TAG = "TestSensorDataShow";
    TextView sunlightText;
    TextView sunlightVText;
    TextView temperatureText;
    TextView moistureUpperText;
    TextView moistureLowerText;
    LinearLayout calibrateLayout;
    TextView calibrateMaxText;
    TextView calibrateMinText;
    TextView maxUpperText;
    TextView maxLowerText;
    TextView minUpperText;
    TextView minLowerText;
    LinearLayout linear_min_upper;
    LinearLayout linear_min_lower;
    ImageButton finishButton;
    RelativeLayout relative_sunlight_v;
    RelativeLayout relative_moisture;
    TextView moisture_lower_text;

    private Sensor sensorInfo;

    private Context mContext;
    private ProgressDialog proDialog;

    /**
     * Parsed by new URI in initWebSocket; a malformed value throws URISyntaxException, which
     * onResume catches and logs.
     */
    private final String ADDRESS = SpriteConfig.sensorSocketDomain;
    /**
     * Calibration endpoints, read only by the two click listeners below; MOISTURE_MAX_URL is on
     * the next line.
     */
    private final String MOISTURE_MIN_URL = SpriteConfig.sensorDeviceDomain + "/moisture_min";
    private final String MOISTURE_MAX_URL = SpriteConfig.sensorDeviceDomain + "/moisture_max";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_sensor_data_show);

        fitBothBars();

        mContext = this;
        initView();
        // When develop_mode is off, showData calls methods and reads fields on this Sensor, so the
        // launching intent must carry one under "sensorData".
        sensorInfo = (Sensor) getIntent().getSerializableExtra("sensorData");
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Debug mode shows the calibration and raw-value rows. Otherwise they are hidden and the
        // lower moisture row is relabelled as the general moisture header, e.g. "Moisture" becomes
        // "Moisture:".
        if (SpriteConfig.develop_mode) {
            calibrateLayout.setVisibility(View.VISIBLE);
            linear_min_upper.setVisibility(View.VISIBLE);
            linear_min_lower.setVisibility(View.VISIBLE);
            relative_sunlight_v.setVisibility(View.VISIBLE);
            relative_moisture.setVisibility(View.VISIBLE);
            moisture_lower_text.setText(R.string.testSensorMoistureLower);
        } else {
            calibrateLayout.setVisibility(View.GONE);
            linear_min_upper.setVisibility(View.GONE);
            linear_min_lower.setVisibility(View.GONE);
            relative_sunlight_v.setVisibility(View.GONE);
            relative_moisture.setVisibility(View.GONE);
            String moistureText = getString(R.string.eventMoistureHeader);
            moistureText = moistureText + ":";
            moisture_lower_text.setText(moistureText);
        }


        calibrateMaxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply must hold integer keys "upper" and "lower", which fill the max row. A
                // missing or non-integer key throws JSONException, which is only logged and leaves
                // the old text. No error listener is passed.
                ServerConnection.makeDeviceOrSensorRequest(1,
                        MOISTURE_MAX_URL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.i(TAG, "max response: " + response.toString());
                                    int upper = response.getInt("upper");
                                    int lower = response.getInt("lower");
                                    maxUpperText.setText(String.valueOf(upper));
                                    maxLowerText.setText(String.valueOf(lower));
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        },
                        null);
            }
        });

        calibrateMinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the max calibration above, but it fills the min row from the
                // reply's "upper" and "lower".
                ServerConnection.makeDeviceOrSensorRequest(1,
                        MOISTURE_MIN_URL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.i(TAG, "min response: " + response.toString());
                                    int upper = response.getInt("upper");
                                    int lower = response.getInt("lower");
                                    minUpperText.setText(String.valueOf(upper));
                                    minLowerText.setText(String.valueOf(lower));
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        },
                        null);
            }
        });
    }

    /**
     * The socket is closed every time the screen leaves the foreground, and onResume opens a new
     * one. The dialog is hidden in case the connection never opened.
     */
    @Override
    protected void onPause() {
        super.onPause();

        closeConnect();
        SpriteUtils.hideDialog(proDialog);
    }

    /**
     * Repeats the pause cleanup. This is harmless when the client is already null, because
     * closeConnect catches and logs whatever close throws.
     */
    @Override
    protected void onDestroy() {
        closeConnect();
        SpriteUtils.hideDialog(proDialog);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The dialog is shown before connecting so that onOpen or onError can hide it.
            proDialog = ProgressDialog.show(this, "",
                    getString(R.string.progressDialogConnecting));
            initWebSocket();
            connect();
        } catch (URISyntaxException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Must run before onCreate sets listeners or visibility, because every view field stays null
     * until this assigns it.
     */
    private void initView() {
        sunlightText = findViewById(R.id.data_sunlight);
        sunlightVText = findViewById(R.id.data_sunlight_v);
        temperatureText = findViewById(R.id.data_temperature);
        moistureUpperText = findViewById(R.id.data_moisture_upper);
        moistureLowerText = findViewById(R.id.data_moisture_lower);
        relative_sunlight_v = findViewById(R.id.relative_sunlight_v);
        calibrateLayout = findViewById(R.id.debug_calibrate);
        calibrateMaxText = findViewById(R.id.calibrate_max);
        calibrateMinText = findViewById(R.id.calibrate_min);
        maxUpperText = findViewById(R.id.max_upper);
        maxLowerText = findViewById(R.id.max_lower);
        minUpperText = findViewById(R.id.min_upper);
        minLowerText = findViewById(R.id.min_lower);
        linear_min_upper = findViewById(R.id.linear_min_upper);
        linear_min_lower = findViewById(R.id.linear_min_lower);
        relative_moisture = findViewById(R.id.relative_moisture);
        moisture_lower_text = findViewById(R.id.moisture_lower_text);
        finishButton = findViewById(R.id.top_finish_all);
    }

    /**
     * Null means there is no usable client. initWebSocket sets it and closeConnect clears it.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Creates a client only when the field is null, so repeated resumes without a close reuse the
     * existing one.
     */
    private void initWebSocket() throws URISyntaxException {
        if(mWebSocketClient == null){
            Log.i(TAG, "init webSocket");
            mWebSocketClient = new WebSocketClient(new URI(ADDRESS)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.i(TAG, "open connection");
                    SpriteUtils.hideDialog(proDialog);
                    // Sends a fixed text greeting as soon as the handshake completes.
                    send("connect success");
                }

                @Override
                public void onMessage(final String s) {
                    Log.i(TAG, "receive: " + s);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showData(s);
                        }
                    });

                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    Log.i(TAG, "close by " + (b ? "remote" : "client") + ", info " + s);
                    // Nulling the client here means a later resume builds a new one instead of
                    // reusing a closed one. A callback from an older client leaves the current one.
                    if (mWebSocketClient == this) {
                        closeConnect();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // onError also runs on the client's thread, which has no Looper, and building
                    // an AlertDialog needs one, so the dialog is shown on the UI thread.
                    Log.e(TAG, e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SpriteUtils.hideDialog(proDialog);
                            new AlertDialog.Builder(mContext)
                                    .setMessage(String.format(
                                            getString(R.string.installInstallationControllerConnectWifiIntroduce),
                                            ProductType.SENSOR.getCorrectWifiTemp()))
                                    .setPositiveButton(getString(R.string.okay), null)
                                    .show();
                        }
                    });
                }
            };
        }
    }

    /**
     * Malformed JSON and a null parse result are both dropped after logging, so the previous
     * readings stay on screen.
     */
    private void showData(String s) {
        SensorRealTimeData data;
        try {
            data = SensorRealTimeData.fromJson(s);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.toString());
            return;
        }

        if (data == null) {
            return;
        }

        // Normal mode converts values through the Sensor. Illuminance goes through
        // getSunlightKlux. Temperature is formatted to two decimals, e.g. 23.456 becomes "23.46".
        // Moisture percent is derived from the lower and upper raw readings plus sl_model_b and
        // sl_model_k. Debug mode shows every raw field unchanged.
        if (!SpriteConfig.develop_mode) {
            sunlightText.setText(String.valueOf(sensorInfo.getSunlightKlux(data.i)) + ' ' + UnitManager.getIllumination());
            temperatureText.setText(String.format("%.2f", data.t) +
                    ' ' + UnitManager.getTemperature(User.Unit.SI)); // temperature is always shown in SI units
            moistureLowerText.setText(String.valueOf(sensorInfo.getMoisturePercent(
                    data.m_l, data.m_u,
                    sensorInfo.sl_model_b, sensorInfo.sl_model_k))
                    + ' ' + UnitManager.getPercentage());
        } else {
            sunlightText.setText(String.valueOf(data.i));
            sunlightVText.setText(String.valueOf(data.i_v));
            temperatureText.setText(String.format("%.2f", data.t));
            moistureUpperText.setText(String.valueOf(data.m_u));
            moistureLowerText.setText(String.valueOf(data.m_l));
        }
    }

    /**
     * Calls connect off the UI thread. initWebSocket must already have set mWebSocketClient.
     */
    private void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mWebSocketClient.connect();
            }
        }).start();
    }

    /**
     * Called from pause, destroy and onClose. The finally block clears the field even when close
     * throws, e.g. on a null client, so the next initWebSocket always builds a new client.
     */
    private void closeConnect() {
        try {
            mWebSocketClient.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        finally {
            mWebSocketClient = null;
        }
    }
}
