/*
 * Shows live sensor readings fetched over Bluetooth LE from the device connected earlier. It
 * borrows the BLE client from SensorRealtimeSetActivity.instance and the address in
 * BluetoothClientBLEV2Adapter.connectMac, so both must be set up before this screen starts. Each
 * reply to the sensor_data_info command is parsed and displayed, and showData then sends the next
 * request, giving a chain of up to 60 rounds. onDestroy ends the chain, disconnects that address
 * and clears the shared address.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorRealTimeData;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class TestBleSensorDataShowActivity extends InstallBaseActivity {
    private static final String TAG = "TestBleSensorDataShow";

    private BluetoothClient bleClient;
    private Context mContext;
    private Sensor sensorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_ble_sensor_data_show);
        mContext = this;
        // The Sensor extra provides the model values that turn raw readings into displayed units
        // outside develop mode.
        sensorInfo = (Sensor) getIntent().getSerializableExtra("sensorData");
        // Reads a static reference, so the sensor setup activity must exist first; this screen
        // then performs the disconnect in onDestroy.
        bleClient = SensorRealtimeSetActivity.instance.bleClient;
        fitBothBars();
        sunlightText = (TextView) findViewById(R.id.sunlight_text);
        sunlightVText = (TextView) findViewById(R.id.sunlight_v_text);
        temperatureText = (TextView) findViewById(R.id.temperature_text);
        moistureUpperText = (TextView) findViewById(R.id.moisture_upper_text);
        moistureLowerText = (TextView) findViewById(R.id.moisture_lower_text);
        sunlightVLayout = (RelativeLayout) findViewById(R.id.sunlight_v_layout);
        moistureUpperLayout = (RelativeLayout) findViewById(R.id.moisture_upper_layout);
        finishButton = (ImageButton) findViewById(R.id.top_finish_all);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Zeroing countDown keeps showData from sending another request if a reply still arrives.
        // Only the latest write subscription is held, so that is the one disposed.
        countDown = 0;
        if (writeDisposable != null) {
            writeDisposable.dispose();
        }
        bleClient.disconnect(BluetoothClientBLEV2Adapter.connectMac);
        bleClient.cleanAll();
        // Clearing the shared address means the next connection flow starts with no stored device.
        BluetoothClientBLEV2Adapter.connectMac = "";
        super.onDestroy();
    }

    ImageButton finishButton;
    private void initView() {
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Outside develop mode the raw voltage and upper-moisture rows are hidden, to match
        // showData, which fills only the converted fields in that case.
        if (!SpriteConfig.develop_mode) {
            sunlightVLayout.setVisibility(View.GONE);
            moistureUpperLayout.setVisibility(View.GONE);
        }

        showSensorData();
    }

    TextView sunlightText;
    TextView sunlightVText;
    TextView temperatureText;
    TextView moistureUpperText;
    TextView moistureLowerText;

    RelativeLayout sunlightVLayout;
    RelativeLayout moistureUpperLayout;

    /**
     * Counts the remaining polling rounds. Each reply decrements it and showData sends again while
     * it is above zero; starting at 60, the 60th reply brings it to 0 and no 61st request is sent.
     */
    private int countDown = 60;
    private Disposable writeDisposable;
    private void showSensorData() {
        bleClient.write(BluetoothClientBLEV2Adapter.connectMac, BluetoothClientBLEV2Adapter.SERVICE_UUID, BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID,
                        "sensor_data_info".getBytes())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        writeDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull String json) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                countDown --;
                                showData(json);
                            }
                        });

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(mContext)
                                        .setMessage(getString(R.string.failedBtCommunication))
                                        .setPositiveButton(getString(R.string.okay), null)
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * A reply that fails to parse or yields null returns before the re-request at the end, so a
     * single bad reply stops the polling chain.
     */
    private void showData(String json) {
        SensorRealTimeData result;

        try {
            result = SensorRealTimeData.fromJson(json);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.toString());
            return;
        }

        if (result == null) {
            return;
        }

        if (!SpriteConfig.develop_mode) {
            sunlightText.setText(String.valueOf(sensorInfo.getSunlightKlux(result.i)) + " " + UnitManager.getIllumination());
            // Temperature is formatted with two decimals in the default locale, so 23.456 shows as
            // 23.46. Moisture is computed from both raw readings together with the sensor's b and
            // k model values.
            temperatureText.setText(String.format("%.2f", result.t) + " " + UnitManager.getTemperature(User.Unit.SI));
            moistureLowerText.setText(sensorInfo.getMoisturePercent(result.m_l, result.m_u, sensorInfo.sl_model_b, sensorInfo.sl_model_k) + " " + UnitManager.getPercentage());

        } else {
            sunlightText.setText(String.valueOf(result.i));
            sunlightVText.setText(String.valueOf(result.i_v));
            temperatureText.setText(String.format("%.2f", result.t));
            moistureUpperText.setText(String.valueOf(result.m_u));
            moistureLowerText.setText(String.valueOf(result.m_l));
        }

        if (countDown > 0) {
            showSensorData();
        }
    }
}
