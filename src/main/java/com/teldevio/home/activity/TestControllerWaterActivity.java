/*
 * Runs a timed test watering of one zone. The user picks a zone from a wheel list, and the on/off
 * button then starts watering through TeldevioNetworkModel. For a controller on bleConnect this
 * goes over the Bluetooth client taken from TestControllerConnectActivity; in every other case it
 * goes over the Wi-Fi model path. Starting also begins a 60 second countdown, and either a manual
 * stop or the end of the countdown sends the matching stop call and restores the idle view.
 * isDeviceWatering and the zone TextView's id are the shared state, and the id carries the zone
 * number into every start and stop call.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.model.TeldevioNetworkModel;

import java.util.Arrays;

public class TestControllerWaterActivity extends InstallBaseActivity implements View.OnClickListener{

    private ImageButton new_home_offOn;
    Context context;
    private RelativeLayout test_controller_select_zone;
    private TextView select_zone_text;
    private ImageButton top_finish_all;
    private TextView countDownText;
    private TextView secs_text;
    private ImageView select_image;
    TestControllerConnectActivity testControllerConnectActivity;
    /**
     * These are the labels shown in the zone wheel. initView replaces this array with one sized
     * from the intent.
     */
    private String[] zoneNames = new String[12];
    /**
     * These stay null when the step type extra is missing. In that case the Bluetooth checks fail
     * and watering takes the Wi-Fi path.
     */
    private InstallControllerData.InstallationType installationType;
    private ProductType productType;
    private InstallControllerData.InstallationConnectType installationConnectType;
    private BluetoothClient bleClient;


    /**
     * A new timer is created on each start. cancel is only reached inside the watering branch, and
     * that branch is entered only after a start has assigned this field.
     */
    private MyCountDownTimer mc;
    /** 设备浇水判定 */
    private boolean isDeviceWatering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controller_water);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String installationType = getIntent().getStringExtra("stepType");
        if (installationType != null) {
            // valueOf throws IllegalArgumentException for an unknown name. Enum.valueOf throws
            // NullPointerException if the product or connect extra is missing while the step type
            // is present.
            this.installationType = InstallControllerData.InstallationType.valueOf(installationType);
            this.productType = Enum.valueOf(ProductType.class, getIntent().getStringExtra("productType"));
            this.installationConnectType = Enum.valueOf(InstallControllerData.InstallationConnectType.class, getIntent().getStringExtra("connectType"));
        }
        // Reads the static instance of TestControllerConnectActivity, so that screen must already
        // exist in the flow. A null instance throws NullPointerException here even on the Wi-Fi
        // path.
        this.bleClient = TestControllerConnectActivity.instance.bleClient;
        context =this;

        // initView fills the fields that initList's listeners use, so it must run first.
        initView();
        initList();



    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        // Sizes the placeholder to the status bar inset so the content starts below the bar. The
        // listener runs each time insets are applied, not just once.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarPlaceholder, (v, compat) -> {
            Insets statusBarInsets = compat.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = statusBarInsets.top;
            v.setLayoutParams(lp);
            statusBarPlaceholder.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            return compat;
        });
        test_controller_select_zone = (RelativeLayout) findViewById(R.id.test_controller_select_zone);
        select_zone_text = (TextView) findViewById(R.id.select_zone_text);
        top_finish_all = (ImageButton) findViewById(R.id.top_finish_all);
        new_home_offOn = (ImageButton) findViewById(R.id.new_home_offon);
        countDownText = (TextView) findViewById(R.id.countdowntext);
        secs_text =  (TextView) findViewById(R.id.secs_text);
        select_image =  (ImageView) findViewById(R.id.select_image);

        select_zone_text.setText(getString(R.string.commonZone)+" 1");
        // The TextView's id doubles as the selected zone number, because every start and stop call
        // reads getId(). It starts at 1 to match the "zone 1" label.
        select_zone_text.setId(1);

        int zoneNumber = 12;
        // The intent can override the default of 12 zones. For example, 6 yields the commonZone
        // labels numbered 1 to 6 at indexes 0 to 5. A value of 0 gives an empty wheel, and a
        // negative value throws NegativeArraySizeException.
        zoneNumber = getIntent().getIntExtra(getString(R.string.intent_key_testRun_zone_number), zoneNumber);
        zoneNames = new String[zoneNumber];
        for (int i = 1; i <= zoneNumber; i++) {
            zoneNames[i-1] = (getString(R.string.commonZone)+" "+ i);
        }
    }

    private void initList() {
        test_controller_select_zone.setOnClickListener(this);
        top_finish_all.setOnClickListener(this);
        new_home_offOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the watering state. When watering, it sends stop, cancels the countdown
                // and restores the idle views; otherwise it sends start and begins the countdown.
                // Only a controller on bleConnect uses the Bluetooth route; every other
                // combination, including null types, uses the Wi-Fi model.
                if (isDeviceWatering) {
                    TeldevioNetworkModel teldevioNetworkModel = new TeldevioNetworkModel();
                    if (TestControllerWaterActivity.this.productType == ProductType.CONTROLLER && TestControllerWaterActivity.this
                            .installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                        teldevioNetworkModel.stopTestControllerWateringByTooth(
                                TestControllerWaterActivity.this.select_zone_text.getId(), TestControllerWaterActivity.this.bleClient);
                    } else {
                        teldevioNetworkModel.init("wifiConnectProduct");
                        teldevioNetworkModel.stopTestControllerWatering(select_zone_text.getId());
                    }
                    new_home_offOn.setImageResource(R.drawable.home_watering_start);
                    isDeviceWatering = false;
                    mc.cancel();
                    countDownText.setVisibility(View.INVISIBLE);
                    secs_text.setVisibility(View.INVISIBLE);
                    select_image.setVisibility(View.VISIBLE);
                    // Zone selection is locked while watering and unlocked on each stop path, so
                    // the id sent with stop is the same one that was started.
                    test_controller_select_zone.setClickable(true);
                } else {
                    new_home_offOn.setImageResource(R.drawable.home_watering_stop);
                    TeldevioNetworkModel teldevioNetworkModel = new TeldevioNetworkModel();
                    if (TestControllerWaterActivity.this.productType == ProductType.CONTROLLER && TestControllerWaterActivity.this
                            .installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                        teldevioNetworkModel.testControllerWateringByTooth(
                                TestControllerWaterActivity.this.select_zone_text.getId(), TestControllerWaterActivity.this.bleClient);
                    } else {
                        teldevioNetworkModel.init("wifiConnectProduct");
                        teldevioNetworkModel.testControllerWatering(select_zone_text.getId());
                    }
                    countDownText.setVisibility(View.VISIBLE);
                    secs_text.setVisibility(View.VISIBLE);
                    select_image.setVisibility(View.INVISIBLE);
                    // 60 000 ms with a 1 000 ms tick gives one minute of watering, after which
                    // onFinish sends the stop itself.
                    mc = new MyCountDownTimer(1000 * 60, 1000);
                    mc.start();
                    test_controller_select_zone.setClickable(false);
                    isDeviceWatering = true;
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_finish_all:
                finish();
                break;
            case R.id.test_controller_select_zone:
                // Hands the labels and the zone TextView to the picker; the watering calls read
                // the zone from that TextView's id.
                ViewUtil.selectByWheelView(Arrays.asList(zoneNames),select_zone_text,context);
            default:
                break;
        }
    }

    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Repeats the manual stop branch without cancelling, since the timer has already run out.
         * A manual stop cancels the timer, so this is not reached after one.
         */
        @Override
        public void onFinish() {
            TeldevioNetworkModel teldevioNetworkModel = new TeldevioNetworkModel();
            if (productType == ProductType.CONTROLLER && installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
                teldevioNetworkModel.stopTestControllerWateringByTooth(select_zone_text.getId(), bleClient);
            } else {
                teldevioNetworkModel.init("wifiConnectProduct");
                teldevioNetworkModel.stopTestControllerWatering(select_zone_text.getId());
            }
            isDeviceWatering = false;
            countDownText.setVisibility(View.INVISIBLE);
            secs_text.setVisibility(View.INVISIBLE);
            select_image.setVisibility(View.VISIBLE);
            new_home_offOn.setImageResource(R.drawable.home_watering_start);
            test_controller_select_zone.setClickable(true);
        }

        /**
         * Integer division truncates, so 59 400 ms remaining shows as 59.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            Log.i("MainActivity", "" + millisUntilFinished);
            countDownText.setText(millisUntilFinished / 1000 + "");
        }
    }

}
