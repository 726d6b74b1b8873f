/*
 * Lists product kinds for a test run and sends the user to the matching setup screen. initData
 * builds three rows, controller, valve and sensor, and tags each with a product index under "id".
 * The activity's own onItemClick maps that index back to a ProductType. Without
 * SpriteConfig.develop_mode, a tap launches TestControllerIntroduceActivity or
 * SensorRealtimeSetActivity with fixed step, product and connection extras. With it, the same list
 * is refilled in place with concrete models and given a new click listener, and the model chosen
 * there decides the connection type sent on.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRunActivity extends InstallBaseActivity implements AdapterView.OnItemClickListener {
    private SimpleAdapter simpleAdapter;
    private Context mContext;
    private ListView test_listView;
    private Animation animation;
    /**
     * Backs the adapter. Each row holds productImage, itemNames and accessoryImage for display,
     * and the top-level rows also carry an "id" entry that is never shown.
     */
    private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
    private int accessoryImage = R.drawable.list_more;
    /**
     * Indexed by ProductType.index in initData, so each listed product's index must fall within
     * this array.
     */
    private int[] productImage = {R.drawable.setting_controller, R.drawable.sensor_image, R.drawable.icon_valve_small};
    /**
     * Runs parallel to modelOfDevice and is reused for modelOfSensor, so it needs at least as many
     * entries as either list (4 and 2).
     */
    private int[] controllerImage = {R.drawable.setting_controller, R.drawable.setting_controller, R.drawable.setting_controller, R.drawable.setting_controller};
    /**
     * Runs parallel to modelOfValve; with a single model, only the first entry is used.
     */
    private int[] valveImage = {R.drawable.icon_valve_small, R.drawable.icon_bluetooth_valve_small};
    private String[] modelOfSensor = {"Whisperer", "Whisperer-2"};
    private String[] modelOfDevice = {"Sprite-6", "Sprite-12", "Spark-8", "Spark-16"};
    private String[] modelOfValve = {"Pixie-1"};
    ImageButton finishButton;
    TextView text_about;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_run);
        mContext = this;

        fitBothBars();
        initView();
        initData();

        // Keys and view ids pair up by position: productImage goes to image1, itemNames to name
        // and accessoryImage to image2. The adapter is built over listItems itself, which is why
        // the show methods can clear and refill that list in place.
        simpleAdapter = new SimpleAdapter(this, listItems, R.layout.setup_product_item,new String[]{"productImage", "itemNames", "accessoryImage"}, new int[]{R.id.image1, R.id.name, R.id.image2});
        test_listView = findViewById(R.id.test_listView);
        test_listView.setAdapter(simpleAdapter);
        test_listView.setOnItemClickListener(this);


        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        finishButton = findViewById(R.id.top_finish_all);
        text_about = findViewById(R.id.text_about);
    }

    private void initData() {
        // The display order is fixed: controller, valve, sensor. Each row's name comes from the
        // product's string array at its index, and the same index is stored under "id" so the
        // click handler recovers the type no matter where the row sits.
        ProductType[] products = new ProductType[3];
        products[0] = ProductType.CONTROLLER;
        products[1] = ProductType.VALVE;
        products[2] = ProductType.SENSOR;
        for (int i = 0; i < products.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("productImage", productImage[products[i].index]);
            listItem.put("itemNames", SpriteUtils.getItemFromArray(mContext, products[i].res, products[i].index));
            listItem.put("accessoryImage", accessoryImage);
            listItem.put("id", products[i].index);
            listItems.add(listItem);
        }
    }

    /**
     * Swaps the list to concrete controller models and replaces the click listener. This matters
     * because the top-level onItemClick expects an "id" these rows lack, and unboxing that missing
     * value would throw NullPointerException.
     */
    private void showDeviceTypeSelection() {

        this.listItems.clear();
        for (int i = 0; i < this.modelOfDevice.length; i++) {
            Map<String, Object> listItem = new HashMap<>();
            listItem.put("productImage", this.controllerImage[i]);
            listItem.put("itemNames", this.modelOfDevice[i]);
            listItem.put("accessoryImage", this.accessoryImage);
            this.listItems.add(listItem);
        }

        animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // Each row's animation starts half an animation duration after the one before, from top to
        // bottom.
        controller.setDelay(0.5f);
        test_listView.setLayoutAnimation(controller);
        // Must come after the refill so the ListView redraws from the updated list.
        simpleAdapter.notifyDataSetChanged();
        test_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemNamesId = (String) listItems.get(position).get("itemNames");
                Intent intent = new Intent(TestRunActivity.this, TestControllerIntroduceActivity.class);
                intent.putExtra(getString(R.string.intent_key_step_type),
                        InstallControllerData.InstallationType.installProduct.name());
                intent.putExtra(getString(R.string.intent_key_product_type), ProductType.CONTROLLER.name());
                // The two Sprite models go on with wifiConnect and the other models with
                // bleConnect. The step type and product are the same for all four.
                if (itemNamesId == "Sprite-6" || itemNamesId == "Sprite-12") {
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.wifiConnect.name());
                } else {
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.bleConnect.name());
                }
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    private void showValveTypeSelection() {
        this.listItems.clear();
        for (int i = 0; i < this.modelOfValve.length; i++) {
            Map<String, Object> listItem = new HashMap<>();
            listItem.put("productImage", this.valveImage[i]);
            listItem.put("itemNames", this.modelOfValve[i]);
            listItem.put("accessoryImage", this.accessoryImage);
            this.listItems.add(listItem);
        }

        this.animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
        LayoutAnimationController controller = new LayoutAnimationController(this.animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        controller.setDelay(0.5f);
        this.test_listView.setLayoutAnimation(controller);
        this.simpleAdapter.notifyDataSetChanged();
        this.test_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemNamesId = (String) TestRunActivity.this.listItems.get(position).get("itemNames");
                Intent intent = new Intent(TestRunActivity.this, TestControllerIntroduceActivity.class);
                // A name containing "-B" marks the Bluetooth variant. It sets the BLE flag that
                // TestControllerIntroduceActivity reads, uses the connectBleProduct step and sends
                // no connection type. Any other valve goes on as a Wi-Fi installProduct.
                if (itemNamesId.contains("-B")) {
                    intent.putExtra(getString(R.string.intent_key_ble_test_run), true);
                    intent.putExtra(getString(R.string.intent_key_step_type),
                            InstallControllerData.InstallationType.connectBleProduct.name());
                } else {
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.wifiConnect.name());
                    intent.putExtra(getString(R.string.intent_key_step_type),
                            InstallControllerData.InstallationType.installProduct.name());
                }
                intent.putExtra(getString(R.string.intent_key_product_type), ProductType.VALVE.name());
                TestRunActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Follows the same pattern for sensors, but the target is SensorRealtimeSetActivity and the
     * row icons come from controllerImage.
     */
    private void showSensorTypeSelection() {
        this.listItems.clear();
        for (int i = 0; i < this.modelOfSensor.length; i++) {
            Map<String, Object> listItem = new HashMap<>();
            listItem.put("productImage", this.controllerImage[i]);
            listItem.put("itemNames", this.modelOfSensor[i]);
            listItem.put("accessoryImage", this.accessoryImage);
            this.listItems.add(listItem);
        }

        this.animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
        LayoutAnimationController controller = new LayoutAnimationController(this.animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        controller.setDelay(0.5f);
        this.test_listView.setLayoutAnimation(controller);
        this.simpleAdapter.notifyDataSetChanged();
        this.test_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemNamesId = (String) TestRunActivity.this.listItems.get(position).get("itemNames");
                Intent intent = new Intent(TestRunActivity.this, SensorRealtimeSetActivity.class);
                intent.putExtra(getString(R.string.intent_key_step_type),
                        InstallControllerData.InstallationType.installProduct.name());
                intent.putExtra(getString(R.string.intent_key_product_type), ProductType.SENSOR.name());
                // Only the exact name "Whisperer" takes wifiConnect; "Whisperer-2" or any other
                // name takes bleConnect.
                if (itemNamesId.equals("Whisperer")) {
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.wifiConnect.name());
                } else {
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.bleConnect.name());
                }
                TestRunActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a position past the end of the current rows.
        if (position > listItems.size() - 1) {
            return;
        }
        // Only top-level rows carry "id". This cast depends on the develop-mode lists having
        // replaced this listener before their rows are tapped.
        int pid = (int) listItems.get(position).get("id");
        ProductType selectedType = ProductType.getByIndex(pid);
        switch (selectedType) {
            case CONTROLLER:
                // Without the flag, each product launches straight away with a fixed connection
                // type: controller and valve use wifiConnect and sensor uses bleConnect. With the
                // flag, the list switches to per-model rows and nothing is launched yet.
                if (SpriteConfig.develop_mode) {
                    showDeviceTypeSelection();
                } else {
                    Intent intent = new Intent(this, TestControllerIntroduceActivity.class);
                    intent.putExtra(getString(R.string.intent_key_step_type),
                            InstallControllerData.InstallationType.installProduct.name());
                    intent.putExtra(getString(R.string.intent_key_product_type), ProductType.CONTROLLER.name());
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.wifiConnect.name());
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
            case VALVE:
                if (SpriteConfig.develop_mode) {
                    showValveTypeSelection();
                } else {
                    Intent intent = new Intent(this, TestControllerIntroduceActivity.class);
                    intent.putExtra(getString(R.string.intent_key_step_type),
                            InstallControllerData.InstallationType.installProduct.name());
                    intent.putExtra(getString(R.string.intent_key_product_type), ProductType.VALVE.name());
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.wifiConnect.name());
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
            case SENSOR:
                if (SpriteConfig.develop_mode) {
                    showSensorTypeSelection();
                } else {
                    Intent intent = new Intent(this, SensorRealtimeSetActivity.class);
                    intent.putExtra(getString(R.string.intent_key_step_type),
                            InstallControllerData.InstallationType.installProduct.name());
                    intent.putExtra(getString(R.string.intent_key_product_type), ProductType.SENSOR.name());
                    intent.putExtra(getString(R.string.intent_key_connect_type),
                            InstallControllerData.InstallationConnectType.bleConnect.name());
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
            default:
                break;
        }
    }

}
