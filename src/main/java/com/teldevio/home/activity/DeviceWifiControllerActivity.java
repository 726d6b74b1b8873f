/*
 * Lets the user pick a home Wi-Fi network for a product being installed or re-homed, send that
 * network's name and password to the product, and wait while it joins the network. onCreate reads
 * the installation type, connection type, product type and hardware info from the intent, then
 * asks DeviceWifiControllerPM for a network list. That goes over the Bluetooth client borrowed
 * from InstallationControllerActivity when one exists, and over the plain path otherwise. The
 * presenter reports back through the DeviceWifiControllerView callbacks here: list refresh,
 * loading, the error page, success or failure, and the move to the next page. The shared `pd`
 * dialog must be created by a click handler before the presenter's showLoading uses it.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.presenterimpl.DeviceWifiControllerPM;
import com.teldevio.home.presenterimpl.DeviceWifiControllerView;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData.InstallationConnectType;
import com.teldevio.home.utils.InstallControllerData.InstallationType;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the presenter's view and the click listener for its own buttons, so every button
 * routes through onClick below.
 */
public class DeviceWifiControllerActivity extends InstallBaseActivity implements DeviceWifiControllerView, View.OnClickListener {
    /**
     * Created anew by the retry and password handlers; showLoading, hideLoading and onDestroy all
     * act on whichever instance was made last.
     */
    ProgressDialog pd;

    private String tag = DeviceWifiControllerActivity.class.getSimpleName();

    private ListView listView;
    private SimpleAdapter simpleAdapter;
    private RelativeLayout re_button4;
    private CardView relate_view_all_wifi, relate_network_error;
    private Button bt_try_again;
    private TextView controller_wifi_view;
    private ImageView install_image;
    /**
     * Replaced in initData by the hardware-info map from the intent. This code reads its
     * "version", "model" and "zone_num" keys and hands the whole map to connectHomeWifi.
     */
    Map<String, String> listDeviceInfo = new HashMap<String, String>();
    /**
     * Stays empty unless the Bluetooth path is taken in onCreate.
     */
    private String mac = "";
    private Context context;

    private ImageButton back;
    private EditText password;
    /**
     * Supplies the phone's own scan results, which showWifiList uses when the presenter returns no
     * networks.
     */
    private WifiAdmin mWifiAdmin;

    // load params
    private InstallationType installType;
    private InstallationConnectType installationConnectType;
    private ProductType productType;
    private CheckBox encryption_check;
    private String productModel = "";


    private TableLayout loginForm;
    private ImageButton top_finish_all;
    private LinearLayout linear_wep_mode;
    private TextView backText;
    private List<Map<String, Object>> listItems;
    private ImageView icon_password;
    /**
     * isShowPassword flips on each tap of the eye icon and is kept across dialogs. isSensorVirtual
     * is parsed from the intent in initData.
     */
    private Boolean isShowPassword = true, isSensorVirtual = false;
    /**
     * These three start as empty instances. initData swaps in the intent copy only for the one
     * matching the product type (plus the device for a virtual sensor).
     */
    private Device newDeviceInfo;
    private Sensor newSensorInfo;
    private Hub newHubInfo;
    /**
     * A non-null client selects the Bluetooth variant of every presenter call in this class.
     */
    private BluetoothClient mClient;
    private DeviceWifiControllerPM deviceWifiControllerPM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_controller);
        //<editor-fold desc="Initialization">
        newDeviceInfo = new Device();
        newSensorInfo = new Sensor();
        newHubInfo = new Hub();
        listItems = new ArrayList<Map<String, Object>>();
        context = this;
        mWifiAdmin = new WifiAdmin(this);
        mWifiAdmin.openNetCard();

        //</editor-fold>

        //<editor-fold desc="getExtraData">
        installType = InstallationType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_step_type)));
        installationConnectType = InstallationConnectType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_connect_type)));
        productType = ProductType.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_product_type)));
        productModel = getIntent().getStringExtra(getString(R.string.intent_key_product_model));
        // The client is not created here but shared from InstallationControllerActivity's static
        // instance. Without it, mClient stays null and the non-Bluetooth path is used.
        if (installationConnectType == InstallationConnectType.bleConnect && InstallationControllerActivity.instance.bleClient != null) {
            mClient = InstallationControllerActivity.instance.bleClient;
            mac = getIntent().getStringExtra("macName");
        }
        //</editor-fold>

        fitBothBars();
        initView();
        initData();

        deviceWifiControllerPM = new DeviceWifiControllerPM(this, installType, productType, isSensorVirtual, this);
        // Loads the network list over Bluetooth when a client was taken, otherwise over the plain
        // path; results come back through refreshWifiInfo.
        if (mClient != null) {
            deviceWifiControllerPM.refreshWifiInfoByBle(mClient, mac);
        } else {
            deviceWifiControllerPM.refreshWifiInfo();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button and its text are turned into a refresh control in initView, so both
            // reload the network list instead of leaving.
            case R.id.top_back_text:
            case R.id.top_back:
                if (mClient != null) {
                    deviceWifiControllerPM.refreshWifiInfoByBle(mClient, mac);
                }else{
                    deviceWifiControllerPM.refreshWifiInfo();
                }
                break;
            case R.id.bt_try_again:
                // The dialog is created before connectHomeWifi so the presenter's showLoading and
                // hideLoading have a dialog to act on.
                pd = ProgressDialog.show(this, "", getString(R.string.progressDialogConnecting));

                // The retry sends controllers, valves and pumps as a device and hubs as a hub.
                // Every other type goes the sensor way, with its device only for a virtual sensor.
                if (productType == ProductType.CONTROLLER || productType == ProductType.VALVE || productType == ProductType.PUMP) {
                    deviceWifiControllerPM.connectHomeWifi(newDeviceInfo, null, listDeviceInfo);
                } else if (productType == ProductType.HUB) {
                    deviceWifiControllerPM.connectHomeWifi(newHubInfo, listDeviceInfo);
                } else {
                    deviceWifiControllerPM.connectHomeWifi(isSensorVirtual ? newDeviceInfo : null, newSensorInfo, listDeviceInfo);
                }

                break;
            case R.id.top_finish_all:
                // A fresh or repeat install returns home, and a Wi-Fi change returns to the list
                // for that product kind. Any other installation type, or a product type outside
                // the switch, does nothing.
                if (installType == InstallationType.installProduct || installType == InstallationType.repeatInstallProduct) {
                    backHomeFragment();
                } else if (installType == InstallationType.changeProductWifi) {
                    switch (productType) {
                        case HUB:
                            backToHubAct();
                            break;
                        case CONTROLLER:
                        case VALVE:
                        case PUMP:
                            backToControllerAct();
                            break;
                        case SENSOR:
                            backToSensorAct();
                            break;
                    }
                }
                break;
            case R.id.top_right_text:
                Intent intent = new Intent(DeviceWifiControllerActivity.this,
                        WebActivity.class);
                startActivity(intent);
                break;
        }

    }


    /**
     * True only for a controller reached over Wi-Fi whose version string is exactly "1.0", "1.1"
     * or "1.2"; for example "1.10" gives false. The && short-circuit means "version" is only read
     * when the first two tests hold.
     */
    private boolean isOldVersionWithoutModel() {
        String version = listDeviceInfo.get("version");
        return productType == ProductType.CONTROLLER && installationConnectType == InstallationConnectType.wifiConnect
                && (version.equals("1.0") || version.equals("1.1") || version.equals("1.2"));
    }

    /**
     * Scans locally only when the presenter's list is empty, then appends the "Other..." row; the
     * click handler depends on that row being last. Signal bands by level in dBm: -55 is high, -70
     * is medium, and -85 or any positive value is low.
     */
    private void showWifiList() {
        if (listItems.size() < 1) {
            List<ScanResult> list = mWifiAdmin.getWifiList();
            if (list != null && list.size() > 0) {
                for (ScanResult s : list) {
                    Log.i("deviceWifi", s.SSID);
                    Map<String, Object> listItem = new HashMap<String, Object>();
                    listItem.put("personName", s.SSID);
                    if (s.level <= 0 && s.level >= -60) {
                        listItem.put("desc", R.drawable.highconnection);
                    } else if (s.level < -60 && s.level >= -80) {
                        listItem.put("desc", R.drawable.mediumconnection);
                    } else {
                        listItem.put("desc", R.drawable.lowconnection);
                    }
                    listItems.add(listItem);
                }
            }
        }
        Map<String, Object> listItem = new HashMap<String, Object>();
        listItem.put("personName", "Other...");
        listItem.put("desc", R.drawable.lowconnection);
        listItems.add(listItem);


        // Each row shows the SSID in R.id.name and the signal drawable id in R.id.desc.
        simpleAdapter = new SimpleAdapter(this, listItems, R.layout.array_item, new String[]{"personName", "desc"},    //map的keys  
                new int[]{R.id.name, R.id.desc});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row asks for a typed network name before the password dialog. The false
                // flag keeps an empty name from being accepted.
                if (position == listItems.size() - 1) {
                    new MaterialDialog.Builder(DeviceWifiControllerActivity.this.context)
                            .title(R.string.installationOtherWifiTitle)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                            .positiveText(R.string.commonNext)
                            .input(context.getString(R.string.installationOtherWifiHolder), "", false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence wifiNameInput) {
                                    showInputPasswordDialog(wifiNameInput.toString());
                                }
                            }).canceledOnTouchOutside(false).show();
                } else {
                    showInputPasswordDialog((String) listItems.get(position).get("personName"));
                }
            }

        });
    }

    /**
     * Inflates a new form on every call and points the password, icon and checkbox fields at it,
     * so the fields always refer to the newest dialog.
     */
    private void showInputPasswordDialog(final String wifiName) {
        loginForm = (TableLayout) getLayoutInflater().inflate(R.layout.dpassword, new LinearLayout(context), false);
        password = loginForm.findViewById(R.id.password);
        password.setFocusable(true);
        password.setFocusableInTouchMode(true);
        password.requestFocus();
        icon_password = loginForm.findViewById(R.id.icon_password);
        icon_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag is true the text is shown plainly; when false it is masked.
                // setSelection puts the caret back at the end after the text is redrawn.
                isShowPassword = !isShowPassword;
                if (isShowPassword) {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    icon_password.setImageResource(R.drawable.icon_show_password);
                } else {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    icon_password.setImageResource(R.drawable.icon_hide_password);
                }
                password.setSelection(password.getText().length());
            }
        });
        encryption_check = (CheckBox) loginForm.findViewById(R.id.encryption_check);

        linear_wep_mode = (LinearLayout) loginForm.findViewById(R.id.linear_wep_mode);
        // Old controller firmware gets the WEP option. When its hardware info has no model, one is
        // built from the zone count; for example zone_num "8" gives "SPRITE-8".
        if (isOldVersionWithoutModel()) {
            linear_wep_mode.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(listDeviceInfo.get("model"))) {
                String zoneNum = listDeviceInfo.get("zone_num");
                listDeviceInfo.put("model", "SPRITE-" + zoneNum);
            }
        } else {
            linear_wep_mode.setVisibility(View.GONE);
        }


        // Runs once after 288 ms, after the dialog below has been shown, to raise the keyboard on
        // the password field. Cancelling inside the task ends the timer's thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(password, 0);
                timer.cancel();
            }
        }, 288);


        new AlertDialog.Builder(DeviceWifiControllerActivity.this).setTitle(getString(R.string.installationEnterWifiTitle))
                .setView(loginForm).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mInputMethodManager.hideSoftInputFromWindow(loginForm.getWindowToken(), 0);
                        String password1 = password.getText().toString();
                        // The checkbox switches the mode from "mixed-psk" to "wep". The mode is
                        // passed only on the non-Bluetooth path.
                        String encryptionMode = "mixed-psk";
                        boolean isEncryption = encryption_check.isChecked();
                        if (isEncryption) {
                            encryptionMode = "wep";
                        }
                        // For old controller firmware, a straight or curly apostrophe in the name
                        // or password stops the flow with a toast. Nothing is sent and no progress
                        // dialog opens.
                        if (isOldVersionWithoutModel() && (password1.contains("'") || password1.contains("’") || wifiName.contains("'") || wifiName.contains("’"))) {
                            Toast.makeText(getApplicationContext(), getString(R.string.toastUtilDeviceWifiControllerUnsupportSsidPasswordWarning) + password1, Toast.LENGTH_LONG).show();
                        } else {
                            // Credentials are sent first, then the progress dialog opens and
                            // connectHomeWifi starts. Unlike the retry handler, a product type
                            // outside these four branches starts no connectHomeWifi here.
                            if (mClient != null) {
                                deviceWifiControllerPM.postWifiToDeviceByBle(mClient, mac, password1, wifiName);
                            }else{
                                deviceWifiControllerPM.postWifiToDevice(password1, wifiName, encryptionMode);
                            }
                            pd = ProgressDialog.show(DeviceWifiControllerActivity.this, "", getString(R.string.progressDialogConnecting1m));
                            if (productType == ProductType.CONTROLLER || productType == ProductType.VALVE || productType == ProductType.PUMP) {
                                deviceWifiControllerPM.connectHomeWifi(newDeviceInfo, null, listDeviceInfo);
                            } else if (productType == ProductType.HUB) {
                                deviceWifiControllerPM.connectHomeWifi(newHubInfo, listDeviceInfo);
                            } else if (productType == ProductType.SENSOR) {
                                if (isSensorVirtual) {
                                    deviceWifiControllerPM.connectHomeWifi(newDeviceInfo, newSensorInfo, listDeviceInfo);
                                } else {
                                    deviceWifiControllerPM.connectHomeWifi(null, newSensorInfo, listDeviceInfo);
                                }
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only hides the keyboard; nothing is sent to the product.
                InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(loginForm.getWindowToken(), 0);
            }
        }).create().show();
    }

    /**
     * Copies the product objects and the hardware-info map out of the intent according to
     * productType. Any product type not named here keeps its empty instance.
     */
    private void initData() {

        if (productType == ProductType.CONTROLLER || productType == ProductType.VALVE || productType == ProductType.PUMP) {
            newDeviceInfo = (Device) getIntent().getSerializableExtra(getString(R.string.intent_key_device));
        } else {

            if (productType == ProductType.SENSOR) {
                // Boolean.valueOf gives true only for "true" in any letter case; a missing extra
                // or any other text gives false.
                isSensorVirtual = Boolean.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_sensor_virtual)));
                if (isSensorVirtual) {
                    newDeviceInfo = (Device) getIntent().getSerializableExtra(getString(R.string.intent_key_device));
                }
                newSensorInfo = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
            } else if (productType == ProductType.HUB) {
                newHubInfo = (Hub) getIntent().getSerializableExtra(getString(R.string.intent_key_hub));
            }
        }
        // This replacement happens for every product type, so the map built in the field
        // initializer is never used after onCreate.
        listDeviceInfo = (Map<String, String>) getIntent().getSerializableExtra(getString(R.string.intent_key_hardware_info));
    }


    @Override
    public void showLoading() {
        // Relies on pd having been created by a click handler before the presenter calls this.
        pd.show();
    }

    @Override
    public void hideLoading() {
        SpriteUtils.hideDialog(pd);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog before the activity is torn down.
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {
        TextView deviceV4Text = (TextView) findViewById(R.id.deviceV4);
        listView = (ListView) findViewById(R.id.listView);
        TextView page_num = (TextView) findViewById(R.id.page_num);
        relate_network_error = (CardView) findViewById(R.id.relate_network_error);
        relate_view_all_wifi = (CardView) findViewById(R.id.relate_view_all_wifi);
        install_image = (ImageView) findViewById(R.id.install_image);
        controller_wifi_view = (TextView) findViewById(R.id.controller_wifi_view);
        bt_try_again = (Button) findViewById(R.id.bt_try_again);
        bt_try_again.setOnClickListener(this);
        re_button4 = (RelativeLayout) findViewById(R.id.re_button4);
        re_button4.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.top_back_text);
        back = (ImageButton) findViewById(R.id.top_back);
        // The top back button is given a refresh icon and the text below is set to refresh,
        // matching onClick, where both reload the list.
        back.setBackgroundResource(R.drawable.refresh);
        top_finish_all = (ImageButton) findViewById(R.id.top_finish_all);
        top_finish_all.setOnClickListener(this);
        TextView right_text = (TextView) findViewById(R.id.top_right_text);
        right_text.setVisibility(View.GONE);
        deviceV4Text.setText(getString(R.string.installationChooseWifiInstruction));

        // Only a fresh install shows "step 4 of 5"; a repeat install or a Wi-Fi change shows "step
        // 3 of 4".
        if (installType == InstallationType.installProduct) {
            page_num.setText(getString(R.string.installationStep4Of5));
        } else {
            page_num.setText(getString(R.string.installationStep3Of4));
        }

        backText.setOnClickListener(this);
        backText.setText(getString(R.string.refresh));
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
    }

    private void backHomeFragment() {
        Intent intent;
        // Corporate users in the Google flavor go to the corporate home screen and everyone else
        // to MainActivity. CLEAR_TOP removes the install screens above the target.
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(DeviceWifiControllerActivity.this, CorpHomeActivity.class);
        } else {
            intent = new Intent(DeviceWifiControllerActivity.this, MainActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    private void backToControllerAct() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            // In the Google flavor, corporate users go to the device group list only during an
            // install of a controller, valve or pump, and to the corporate home otherwise. All
            // other users go to MainActivity.
            if ((installType == InstallationType.installProduct || installType == InstallationType.repeatInstallProduct) &&
                    (productType == ProductType.CONTROLLER || productType == ProductType.VALVE || productType == ProductType.PUMP)) {
                intent = new Intent(this, DeviceGroupListActivity.class);
            } else {
                intent = new Intent(this, CorpHomeActivity.class);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    @Override
    public void enterNetworkErrorPage() {
        // Swaps the network list card for the reconnect card and hides the refresh controls.
        // Leaving the flow is then possible only through the finish button.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        backText.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        top_finish_all.setVisibility(View.VISIBLE);
        relate_view_all_wifi.setVisibility(View.GONE);
        relate_network_error.setVisibility(View.VISIBLE);

        install_image.setImageResource(R.drawable.install_controller_reconnect);
        controller_wifi_view.setText(getString(R.string.installationReconnectInstruction));
    }

    @Override
    public void displayTopFinishButton() {
        top_finish_all.setVisibility(View.VISIBLE);
    }

    @Override
    public void successReturnNetwork() {
        // Updates the reconnect card in place to show success; leaving is still done through the
        // finish button that enterNetworkErrorPage showed.
        install_image.setImageResource(R.drawable.install_controller_reconnected);
        controller_wifi_view.setText(getString(R.string.commonSuccess));
    }

    @Override
    public void failReturnNetwork() {
        // Brings back the retry button, which in onClick repeats connectHomeWifi without resending
        // credentials.
        bt_try_again.setVisibility(View.VISIBLE);
        re_button4.setVisibility(View.VISIBLE);
        install_image.setImageResource(R.drawable.install_controller_reconnect);
        controller_wifi_view.setText(getString(R.string.homeWiFiUnconnected));
    }

    @Override
    public void gotoNextPageForSensor(String serial, long sensorId) {
        Intent intent = new Intent(DeviceWifiControllerActivity.this, InstallationControllerActivity.class);
        Bundle b = new Bundle();
        b.putCharSequence(getString(R.string.intent_key_common_serial), serial);
        b.putLong(getString(R.string.intent_key_common_sensor_id), sensorId);
        Log.e("DeviceWifiController", "sensorId" + sensorId);
        // A fixed "1" is passed under the Wi-Fi password key rather than the password the user
        // typed.
        b.putCharSequence(getString(R.string.intent_key_common_wifiPassword), "1");
        intent.putExtras(b);
        intent.putExtra(getString(R.string.intent_key_step_type), installType.name());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
        intent.putExtra(getString(R.string.intent_key_sensor_virtual), isSensorVirtual.toString());
        intent.putExtra(getString(R.string.intent_key_page_num), 5);
        startActivity(intent);
        DeviceWifiControllerActivity.this.finish();
    }

    @Override
    public void gotoNextPageForDevice(String serial) {
        Intent intent = new Intent(DeviceWifiControllerActivity.this, InstallationControllerActivity.class);
        Bundle b = new Bundle();
        b.putCharSequence(getString(R.string.intent_key_common_serial), serial);
        intent.putExtras(b);
        intent.putExtra(getString(R.string.intent_key_step_type), installType.name());
        intent.putExtra(getString(R.string.intent_key_connect_type), installationConnectType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());
        intent.putExtra(getString(R.string.intent_key_product_model), productModel);
        intent.putExtra(getString(R.string.intent_key_page_num), 5);
        startActivity(intent);
        DeviceWifiControllerActivity.this.finish();
    }

    @Override
    public void refreshWifiInfo(List<Map<String, Object>> listItems) {
        this.listItems = listItems;

        showWifiList();
        simpleAdapter.notifyDataSetChanged();
        //    listview動畫

        Animation anim = AnimationUtils.loadAnimation(DeviceWifiControllerActivity.this,
                R.anim.list_anim);
        LayoutAnimationController lac = new LayoutAnimationController(anim);
        lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // Rows animate from top to bottom, and each row starts half an animation length after the
        // one above it.
        lac.setDelay(0.5f);
        listView.setLayoutAnimation(lac);

    }


    private void backToSensorAct() {
        // CLEAR_TOP returns to an existing sensor list and drops the install screens above it.
        Intent intent = new Intent(this, SensorsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    private void backToHubAct() {
        // Same return as backToSensorAct, but to the hub list.
        Intent intent = new Intent(this, HubsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }
}
