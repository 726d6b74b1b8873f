/*
 * Runs a step-by-step calibration screen for a sensor. The step button advances a CalibrateStep
 * state, and refreshView redraws the image, instruction and button text for that state. In the two
 * running steps, a one-second Timer asks the sensor for data over MQTT, and the MQTT callback
 * averages three reports per stage. It then uses the sensor's getMoisturePercent to choose either
 * the next step or a fail step. The step field and the replyMqttToSensor flag are shared by the
 * MQTT callback, the Timer thread and the UI handlers. Closing the screen at the complete step
 * uploads the averages and finishes only when the upload succeeds.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorRealTimeData;
import com.teldevio.home.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SensorCalibrateActivity extends InstallBaseActivity implements View.OnClickListener {
    /**
     * Self reference used by the anonymous callbacks to post work to the UI thread and to show
     * toasts.
     */
    SensorCalibrateActivity sensorCalibrateActivity;
    ImageView calibrate_image;
    RelativeLayout relate_next_button;
    Button step_buttons;
    TextView text_instruction;
    ImageButton finishButton;

    /**
     * Number of reports averaged in each running stage; the stage ends when its counter reaches
     * this exact value.
     */
    int maxAirCount = 3;
    int maxWetCount = 3;
    private CalibrateStep step = CalibrateStep.begin;
    /**
     * Seconds left before countDown asks the sensor again even though no report has arrived.
     */
    private int secondCount = SpriteConfig.mqttTimeout;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Replaced in onCreate by the Sensor passed in the launching intent.
     */
    private Sensor sensor = new Sensor();
    /**
     * Set after each handled report and cleared by countDown once it has sent the next request.
     */
    private boolean replyMqttToSensor = false;

    //averaged calibration readings, uploaded when calibration completes
    private int air_upper = -1;
    private int air_lower = -1;
    private int wet_upper = -1;
    private int wet_lower = -1;
	//number of readings taken in each running stage
	private int airCount = 0;
	private int wetCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_calibrate);
        sensorCalibrateActivity = this;
        // The launching intent must carry this extra, because its serial is used right away to
        // point MqttAPI at the sensor.
        sensor = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
        MqttAPI.setSensor(sensor.serial);
        setMqttCallback();
        bindView();
        initView();
    }

    private void setMqttCallback() {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String from, String action, String deviceSerial, String parameters) {
                // Only sensor data reports are handled; all other actions are ignored.
                if (action.equals(MqttAPI.Actions.ReportSensorData.name()))
                    getSensorData(parameters);
            }

            @Override
            public void onFailNetwork(VolleyError error) {
                ToastUtil.Show(SensorCalibrateActivity.this, getString(R.string.commonNetworkError));
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }

            @Override
            public void onFailure(String deviceSerial, Throwable exception) {

            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it does not keep sending requests after the screen is gone.
        stopTimer();
    }

    private void bindView() {
        calibrate_image = (ImageView) findViewById(R.id.calibrate_image);
        relate_next_button = (RelativeLayout) findViewById(R.id.relate_next_button);
        step_buttons = (Button) findViewById(R.id.step_button);

        text_instruction = (TextView) findViewById(R.id.text_instruction);
        finishButton = (ImageButton) findViewById(R.id.top_finish_all);
        fitBothBars();
    }

    private void initView() {
        relate_next_button.setOnClickListener(this);
        step_buttons.setOnClickListener(this);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through dismissView, which uploads results only when calibration is
                // complete.
                dismissView();
            }
        });

        refreshView();
    }

    /**
     * Parses a report and adds its upper and lower moisture values to the running stage; malformed
     * or null reports are dropped without counting.
     */
    private void getSensorData(String parameters) {
        SensorRealTimeData sensorRealTimeData;
        try {
            sensorRealTimeData = SensorRealTimeData.fromJson(parameters);
            if (sensorRealTimeData == null) //fromJson may yield null without throwing
                return;
        } catch (JsonSyntaxException ex) {
            return;
        }
        int moistureLower = sensorRealTimeData.m_l;
        int moistureUpper = sensorRealTimeData.m_u;

        // Reports that arrive in any step other than the two running steps add nothing to the
        // sums.
        switch (step) {
            case airRunning:
				airCount++;
				// The first reading restarts the sum from 0, which drops the initial -1. For
				// example, upper readings of 400, 410 and 420 sum to 1230.
				air_upper = (airCount == 1 ? 0 : air_upper) + moistureUpper;
                air_lower = (airCount == 1 ? 0 : air_lower) + moistureLower;
				if(airCount == maxAirCount) {
					// Integer division: a sum of 1230 over 3 readings gives 410, and a sum of 1231
					// also gives 410.
					air_upper = air_upper/maxAirCount;
					air_lower = air_lower/maxAirCount;
					// Stops requests before the result is judged, so no further reports can be
					// counted into the finished average.
					stopTimer();
					int percent = sensor.getMoisturePercent(air_upper, air_lower, sensor.sl_model_b, sensor.sl_model_k);
					// The open-air reading must come out under 90 percent; otherwise the flow
					// stops at airFail.
					if (percent < 90)
                		step = CalibrateStep.maxSoilPrepare;
            		else
                		step = CalibrateStep.airFail;

					// refreshView touches views, so it is posted to the UI thread.
					sensorCalibrateActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshView();
							}
					});
				}
                break;
            case maxSoilRunning:
			//the maximum readings scatter, so several samples are averaged
				wetCount++;
                wet_upper = (wetCount == 1 ? 0 : wet_upper) + moistureUpper;
                wet_lower = (wetCount == 1 ? 0 : wet_lower) + moistureLower;
				if(wetCount == maxWetCount) {
					wet_upper = wet_upper/maxWetCount;
					wet_lower = wet_lower/maxWetCount;
					stopTimer();
					int percent = sensor.getMoisturePercent(wet_upper, wet_lower, sensor.sl_model_b, sensor.sl_model_k);
					// The second stage must read above 10 percent to reach complete; otherwise the
					// flow stops at maxSoilFail.
					if(percent > 10)
						step = CalibrateStep.complete;
					else
						step = CalibrateStep.maxSoilFail;

					sensorCalibrateActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshView();
							}
					});
				}
                break;
        }
        // Tells the next timer tick to request another reading at once rather than wait for the
        // timeout.
        replyMqttToSensor = true;
    }

	/**
	 * The next button is hidden in the running and fail steps and shown in all others; the text
	 * comes from the helper classes keyed by step name.
	 */
	private void refreshView()
	{
		int imageId = R.drawable.sensor_calibrate_begin;
        switch (step) {
            case begin:
				relate_next_button.setVisibility(View.VISIBLE);
                imageId = R.drawable.sensor_calibrate_begin;
                break;
            case airPrepare:
				relate_next_button.setVisibility(View.VISIBLE);
				imageId = R.drawable.sensor_calibrate_air;
                break;
            case airRunning:
                relate_next_button.setVisibility(View.GONE);
                imageId = R.drawable.sensor_calibrate_air;
                break;
            case maxSoilPrepare:
				relate_next_button.setVisibility(View.VISIBLE);
                imageId = R.drawable.sensor_calibrate_soil;
                break;
            case maxSoilRunning:
                relate_next_button.setVisibility(View.GONE);
                imageId = R.drawable.sensor_calibrate_soil;
                break;
            case airFail:
                relate_next_button.setVisibility(View.GONE);
                imageId = R.drawable.sensor_calibrate_fail;
                break;
            case maxSoilFail:
                relate_next_button.setVisibility(View.GONE);
                imageId = R.drawable.sensor_calibrate_fail;
                break;
            case complete:
				relate_next_button.setVisibility(View.VISIBLE);
                imageId = R.drawable.sensor_calibrate_complete;
                break;
        }
		calibrate_image.setImageResource(imageId);

        CalibrateInstructions calibrateInstructions = new CalibrateInstructions(step.name(), SensorCalibrateActivity.this);
        text_instruction.setText(calibrateInstructions.getName());

        CalibrateButtonTexts calibrateButtonTexts = new CalibrateButtonTexts(step.name(), SensorCalibrateActivity.this);
        step_buttons.setText(calibrateButtonTexts.getName());
    }

    /*
    ticks every second; requests new sensor data after each reading,
    or again after mqttTimeout seconds without a reply
    */
    private void initTimerTask() {
        // Cancels any earlier timer so only one countdown sends requests.
        if (mTimer != null)
            stopTimer();
        secondCount = SpriteConfig.mqttTimeout;
        mTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                countDown();
            }
        };
        // The first tick comes one second after scheduling, and ticks repeat every second after
        // that.
        mTimer.schedule(mTask, 1000, 1000);
    }

    /**
     * cancel leaves mTimer non-null; a cancelled Timer cannot be scheduled again, so initTimerTask
     * always builds a new one.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            if (mTask != null)
                mTask.cancel();
        }
    }

    /**
     * Runs on the Timer thread. Replies do not reset secondCount, so the timeout runs from the
     * last timeout request. With mqttTimeout N, the count goes N, N-1, down to 0, and the repeat
     * request goes out on tick N+1.
     */
    private void countDown() {
        if (secondCount <= 0) { //no reply within mqttTimeout: request again
            secondCount = SpriteConfig.mqttTimeout;
            MqttAPI.notifySensorDataUpdate(sensor.serial);

        } else {
            secondCount = secondCount - 1;
            if (replyMqttToSensor) { //a reading arrived: request the next one
                MqttAPI.notifySensorDataUpdate(sensor.serial);
                replyMqttToSensor = false;
            }
        }
    }

    /**
     * At complete, the screen closes only from the upload's success callback; in any other step it
     * closes at once and saves nothing.
     */
    private void dismissView() {
        stopTimer();
        if (step == CalibrateStep.complete)
            uploadData();
        else
            finish();
    }

    /**
     * Copies the four averages into the sensor before the update call.
     */
    private void uploadData() {
        sensor.air_lower = air_lower;
        sensor.air_upper = air_upper;
        sensor.wet_lower = wet_lower;
        sensor.wet_upper = wet_upper;
        sensor.update(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the screen stays open with the step still complete, so the user can
                // press done again to retry.
                ToastUtil.Show(sensorCalibrateActivity, getString(R.string.commonNetworkError));
            }
        });
    }

    /**
     * The fail steps have no case here, so in those steps the step button only redraws the same
     * view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.step_button) {
            switch (step) {
                case begin:
                    step = CalibrateStep.airPrepare;
                    break;
                case airPrepare:
                    // Sends one request at once, so the first reading does not wait for the
                    // timer's countdown.
                    MqttAPI.notifySensorDataUpdate(sensor.serial);
                    initTimerTask();
                    step = CalibrateStep.airRunning;
                    break;
                case maxSoilPrepare:
                    MqttAPI.notifySensorDataUpdate(sensor.serial);
                    initTimerTask();
                    step = CalibrateStep.maxSoilRunning;
                    break;
                case complete:
                    uploadData();
                    break;
            }
            // At complete, the upload closes the screen on success, so no redraw is needed.
            if (step != CalibrateStep.complete)
                refreshView();
        }
		
    }

    /**
     * Maps a step name to its instruction string; both fail steps share one text.
     */
    class CalibrateInstructions {
        private String instruction;

        CalibrateInstructions(String stepName, Context context) {
            // Converts the name back to the enum; a name that is not a constant would throw
            // IllegalArgumentException.
            CalibrateStep calibrateStep = Enum.valueOf(CalibrateStep.class, stepName);
            switch (calibrateStep) {
                case begin:
                    this.instruction = context.getString(R.string.sensorCalibrateBeginInstruction);
                    break;
                case airPrepare:
                    this.instruction = context.getString(R.string.sensorCalibrateAirPrepareInstruction);
                    break;
                case airRunning:
                    this.instruction = context.getString(R.string.sensorCalibrateRunningInstruction);
                    break;
                case airFail:
                    this.instruction = context.getString(R.string.sensorCalibrateFailInstruction);
                    break;
                case maxSoilPrepare:
                    this.instruction = context.getString(R.string.sensorCalibrateSoilPrepareInstruction);
                    break;
                case maxSoilRunning:
                    this.instruction = context.getString(R.string.sensorCalibrateSoilRunningInstruction);
                    break;
                case maxSoilFail:
                    this.instruction = context.getString(R.string.sensorCalibrateFailInstruction);
                    break;
                case complete:
                    this.instruction = context.getString(R.string.sensorCalibrateCompletelInstruction);
                    break;
            }
        }

        public String getName() {
            return this.instruction;
        }
    }

    /**
     * Maps a step name to the step button label: begin at the start, next for every middle step,
     * done at complete.
     */
    class CalibrateButtonTexts {
        private String buttonText;

        CalibrateButtonTexts(String stepName, Context context) {
            CalibrateStep calibrateStep = Enum.valueOf(CalibrateStep.class, stepName);
            switch (calibrateStep) {
                case begin:
                    this.buttonText = context.getString(R.string.commonBegin);
                    break;
                case airPrepare:
                case airRunning:
                case airFail:
                case maxSoilPrepare:
                case maxSoilRunning:
                case maxSoilFail:
                    this.buttonText = context.getString(R.string.commonNext);
                    break;
                case complete:
                    this.buttonText = context.getString(R.string.done);
                    break;
            }
        }

        public String getName() {
            return this.buttonText;
        }
    }

    /**
     * Constants listed in flow order: each prepare step precedes its running step, which leads
     * either to its fail step or onward.
     */
    enum CalibrateStep {
        begin,
        airPrepare,
        airRunning,
        airFail,
        maxSoilPrepare,
        maxSoilRunning,
        maxSoilFail,
        complete
    }
}
