/*
 * Shows an instruction screen before a test run. It reads the step, product and connection type
 * from the launching intent, plus a flag that picks the Bluetooth variant. It then fills one image
 * and one text from those values. The Begin button closes this screen and opens either
 * TestControllerConnectActivity or TestBleConnectActivity, passing the same three strings on
 * unchanged. The flag decides both the content (initBleDate or initWiFiDate) and the next screen,
 * so the two always follow the same branch.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.InstallControllerData;

public class TestControllerIntroduceActivity extends InstallBaseActivity {

    private ImageView install_image;
    private Button nextSetup;
    private TextView installText;

    /**
     * These hold raw enum names from the intent and stay null when an extra is absent. Both init
     * methods call equals on productType, so the product extra must be present or a
     * NullPointerException follows.
     */
    private String installationType;
    private String productType;
    private String installationConnectType;
    /**
     * Defaults to false, so a launch without the flag shows the Wi-Fi content and takes the
     * TestControllerConnectActivity route.
     */
    private Boolean showBleTestRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controller_connect);
        installationType = getIntent().getStringExtra("stepType");
        productType = getIntent().getStringExtra("productType");
        installationConnectType = getIntent().getStringExtra("connectType");
        this.showBleTestRun = getIntent().getBooleanExtra(getString(R.string.intent_key_ble_test_run), false);

        fitBothBars();
        // initView must run before either init method, because those methods write into
        // install_image and installText, which are null until initView looks them up.
        initView();
        if (this.showBleTestRun) {
            initBleDate();
        } else {
            initWiFiDate();
        }

        nextSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is called before the next screen starts so this one leaves the back
                // stack. The activity is only marked as finishing here, so startActivity in the
                // helpers still works.
                finish();
                if (!TestControllerIntroduceActivity.this.showBleTestRun) {
                    showWiFiConnectActivity();
                } else {
                    showBleConnectActivity();
                }
            }
        });
    }

    private void initView() {
        Button settingWifiButton = findViewById(R.id.test_controller_settingWifi);
        // The Wi-Fi settings button in this layout has no use on this screen, so it is hidden.
        settingWifiButton.setVisibility(View.GONE);

        installText = findViewById(R.id.install_text);
        nextSetup = findViewById(R.id.button_next);
        install_image = findViewById(R.id.install_image);
        nextSetup.setText(getString(R.string.commonBegin));
        ImageButton top_finish_all = findViewById(R.id.top_finish_all);
        top_finish_all.setVisibility(View.VISIBLE);
        top_finish_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Picks content by product. A controller also branches on connection type, and a value other
     * than wifiConnect or bleConnect leaves the layout defaults. A valve gets a frame animation.
     * Every other product falls back to the Wi-Fi controller content. For example, productType
     * "VALVE" ignores connectType entirely.
     */
    private void initWiFiDate() {
        if (productType.equals(ProductType.CONTROLLER.name())) {
            if (installationConnectType.equals(InstallControllerData.InstallationConnectType.wifiConnect.name())) {
                install_image.setBackgroundResource(R.drawable.rst);
                installText.setText(getString(R.string.testRunInstallControllerInstruction));
            } else if (installationConnectType.equals(InstallControllerData.InstallationConnectType.bleConnect.name())) {
                install_image.setBackgroundResource(R.drawable.install_spark_reset);
                installText.setText(getString(R.string.testRunInstallBleControllerInstruction));
            }
        } else if (productType.equals(ProductType.VALVE.name())) {
            // setImageResource is used instead of a background so that getDrawable returns the
            // animation. The cast needs the resource to be an AnimationDrawable, and it must be
            // started explicitly or only its first frame shows.
            install_image.setImageResource(R.drawable.install_valve_transition);
            AnimationDrawable frameAnimation = (AnimationDrawable) install_image.getDrawable();
            frameAnimation.start();
            installText.setText(getString(R.string.installationValveDistanceInstruction));
        } else {
            install_image.setBackgroundResource(R.drawable.rst);
            installText.setText(getString(R.string.testRunInstallControllerInstruction));
        }
    }

    /**
     * Only a valve has Bluetooth-specific content; for any other product the layout defaults stay.
     * The connection type is not read here, so the Bluetooth route can arrive without it.
     */
    private void initBleDate() {
        if (productType.equals(ProductType.VALVE.name())) {
            this.install_image.setImageResource(R.drawable.connect_valve_transition);
            AnimationDrawable frameAnimation = (AnimationDrawable) this.install_image.getDrawable();
            frameAnimation.start();
            this.installText.setText(getString(R.string.connectBleValveDistanceInstruction));
        }
    }

    /**
     * Passes on the received values under resource-defined keys; a null field is passed on as a
     * null extra.
     */
    private void showWiFiConnectActivity() {
        Intent intent = new Intent(this, TestControllerConnectActivity.class);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType);
        intent.putExtra(getString(R.string.intent_key_product_type), productType);
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void showBleConnectActivity() {
        Intent intent = new Intent(this, TestBleConnectActivity.class);
        intent.putExtra(getString(R.string.intent_key_step_type), installationType);
        intent.putExtra(getString(R.string.intent_key_product_type), productType);
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
