/*
 * Installation step screen showing an image for the chosen product and forwarding the installation
 * details to InstallationControllerActivity. onCreate reads every extra, picks the image from the
 * product type, model and connection type, and wires a close button and a begin button.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.ProductType;

public class SetupDeviceActivity extends InstallBaseActivity {
    ImageButton setup_finish;
    ImageView setup_image;
    Button setup_begin;
    private String installationType = "";
    private String productModel;
    private String installationConnectType;
    private ProductType currentProductType;
    private String productType;
    private Device deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_device);
        fitBothBars();
        setup_finish = findViewById(R.id.setup_finish);
        setup_image = findViewById(R.id.setup_image);
        setup_begin = findViewById(R.id.setup_begin);
        installationType = getIntent().getStringExtra(getString(R.string.intent_key_step_type));
        installationConnectType = getIntent().getStringExtra(getString(R.string.intent_key_connect_type));
        productType = getIntent().getStringExtra(getString(R.string.intent_key_product_type));
        // The product type extra must exactly match a ProductType constant name, because
        // Enum.valueOf throws IllegalArgumentException for any other string and
        // NullPointerException if the extra is absent.
        currentProductType = Enum.valueOf(ProductType.class, getIntent().getStringExtra(getString(R.string.intent_key_product_type)));
        productModel = getIntent().getStringExtra(getString(R.string.intent_key_product_model));
        deviceInfo = (Device) getIntent().getSerializableExtra(getString(R.string.intent_key_device));
        // VALVE has one image. PUMP picks the Eco image when the model contains "Eco"
        // (case-sensitive). CONTROLLER picks by whether the connect type equals "wifiConnect". Any
        // other type keeps the layout's default image.
        if (currentProductType == ProductType.VALVE) {
            setup_image.setImageResource(R.drawable.install_valve_error);
        } else if (currentProductType == ProductType.PUMP) {
            if (productModel.contains("Eco")) {
                setup_image.setImageResource(R.drawable.install_stream_eco_error);
            } else {
                setup_image.setImageResource(R.drawable.install_stream_error);
            }
        } else if (currentProductType == ProductType.CONTROLLER) {
            if (installationConnectType.equals("wifiConnect")) {
                setup_image.setImageResource(R.drawable.install_controller_error);
            } else {
                setup_image.setImageResource(R.drawable.install_spark_error);
            }
        }
        setup_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Closing uses its own enter/exit animation pair, unlike the slide used when
                // moving forward.
                overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
            }
        });
        setup_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupDeviceActivity.this, InstallationControllerActivity.class);
                intent.putExtra(getString(R.string.intent_key_step_type), installationType);
                intent.putExtra(getString(R.string.intent_key_product_type), productType);
                intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType);
                intent.putExtra(getString(R.string.intent_key_product_model), productModel);
                intent.putExtra(getString(R.string.intent_key_device), deviceInfo);
                // All received extras are forwarded unchanged, with the product type as its
                // original string, plus page number 3 for the next step.
                intent.putExtra(getString(R.string.intent_key_page_num), 3);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }
}
