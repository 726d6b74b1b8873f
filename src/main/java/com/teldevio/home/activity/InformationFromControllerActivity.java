/*
 * Collects the product's name and, for a new group, its street address, postal code, city, state
 * and country, then starts the next installation screen with the filled object. onCreate reads the
 * product type, flow type and flags from the launching Intent and builds the form. When the
 * address section stays visible, it then loads the country list, checks location permission and
 * provider state, and fills the form from a last-known or single fresh fix, reverse geocoded and
 * completed by a postal-code lookup. Pressing Next copies the fields into the Device, Sensor or
 * Hub object and validates them. For a new group it confirms the postal code with the server,
 * registering it when that lookup fails outside the US, before moving on. needLoaction,
 * mLocationInfo and countries are shared across these steps, so hideAddressView must run before
 * initData for the location work to be skipped.
 */
package com.teldevio.home.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Address;
import com.teldevio.home.spriteData.Country;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.LocationInfo;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.ZipcodeInfo;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.LinkZigbeeDeviceData;
import com.teldevio.home.utils.MapUtils;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.StringUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InformationFromControllerActivity extends InstallBaseActivity implements View.OnClickListener{
    //region Panel
    private Context mContext;
    /**
     * Used only by the request/result log in onActivityResult; the other log calls pass the class
     * name as a literal.
     */
    private static final String TAG ="InformationFromControllerActivity";
    /**
     * Shared by both settings screens this activity opens (location sources and app details), so
     * returning from either re-runs the permission and provider checks in onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION = 100;
    private TextView install_country_text;
    private TextView install_state_text;
    private TextView account_change_edit1_name;
    private TextView account_change_edit2_zip;
    private TextView account_change_edit3_address;
    private TextView account_change_edit4_city;
    private View install_sep_view;
    private View install_information_view2;
    private View install_information_view3;
    private View install_information_view4;
    private View install_information_view5;
    private EditText device_name_edit;//设备名称
    private EditText device_address_edit;//street address
    private EditText device_zipcode_edit;//Zip/Postal Code
    private EditText device_city_edit;//City
    private EditText device_state_edit;//State
    private EditText device_country_edit;//country
    private Button btNext;

    /**
     * installType and installationConnectType are set only in the non-zigbee flow and linkType
     * only in the zigbee flow; each stays null in the other flow and is read only on the matching
     * branch.
     */
    private InstallControllerData.InstallationType installType;
    private InstallControllerData.InstallationConnectType installationConnectType;
    private LinkZigbeeDeviceData.LinkType linkType;
    private ProductType productType;
    /**
     * Not used here beyond being forwarded unchanged to the next screen.
     */
    private String productModel;
    /**
     * Static, so the provider chosen in initData is shared by every instance of this activity;
     * getLocation passes it to requestSingleUpdate.
     */
    private static String providerType;
    /**
     * Forwarded to the next screen, and when joining an existing group it marks the device's
     * group_type as EXPAND.
     */
    private Boolean isExpand = false;//是否是扩展设备
    /**
     * False means the product joins the current group: the address section is hidden and the
     * address is copied from CurrentDeviceGroup instead of the form.
     */
    private Boolean isNewGroup = true;
    /**
     * These defaults are replaced from the Intent for ZIGBEEVALVE (Device) and for both sensor
     * types (Sensor); the Hub is always built fresh here.
     */
    private Device newDeviceInfo = new Device();
    private Sensor newSensorInfo = new Sensor();
    private Hub newHubInfo = new Hub();
    /**
     * Shown by checkZipCodeAndToNext and hidden by whichever server callback finishes the lookup
     * or upload.
     */
    private MaterialDialog nextProgress;
    /**
     * Shown only while waiting for a fresh fix; hidden by the timeout task or by the first
     * location callback.
     */
    private MaterialDialog gpsProgress;
    private LocationManager gpsLocationManager;//获取定位服务
    //endregion

    private Boolean needLoaction = true;
    /**
     * Parsed from a string extra; true means the sensor carries its own address and goes through
     * the same address validation as devices.
     */
    private Boolean isSensorVirtual = false;
    /**
     * Set when the product type name contains ZIGBEE; selects LinkZigbeeDeviceActivity as the next
     * screen.
     */
    private Boolean isLinkZigbeeDeviceModel = false;
    /**
     * True only for the connectBleProduct installation type; selects ConnectBleDeviceActivity in
     * deviceToNext.
     */
    private Boolean isConnectBleDeviceModel = false;

    /**
     * Overlay shown at the top of the screen while the system permission prompt is up; dismissed
     * in onRequestPermissionsResult.
     */
    private AlertDialog explanationDialog;
    /**
     * checkPermission returns true only when both entries are granted.
     */
    private static final String[] MULTI_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Seeded from the Intent's JSON extra and replaced by getLocationInfo; its coordinates feed
     * the saved address, the nonzero check in infoIncompleteNotify and the record built in
     * uploadZipcodeInfo.
     */
    private LocationInfo mLocationInfo = null;
    /**
     * Created only on the GPS-enabled path of checkLocation and set back to null in onPause.
     */
    LocationListener myLocationListener = null;
    private Timer gpsTimer;
    private TimerTask gpsTask;
    /**
     * Countdown in one-second ticks: starting at 30, the task reaches -1 on its 31st run, which
     * falls about 30 seconds after the first run at time zero, and only then gives up.
     */
    private int gpsTimeout = 30;
    /**
     * Only the first fix is geocoded; later callbacks just stop the timer and hide the dialog.
     */
    private boolean isFirstLocation = true;
    /**
     * Filled once by Country.load; until then name lookups return an empty string and code lookups
     * return "US".
     */
    private List<Country> countries = new ArrayList<>();
    /**
     * Defaults to 1 when absent; the next screen receives pageNo + 1.
     */
    private int pageNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_from_controller);
        mContext = this;
        // Enum.valueOf throws when the extra is missing or names no constant, so every launcher
        // must supply a valid product type.
        productType = ProductType.valueOf(getIntent().getStringExtra(this.getString(R.string.intent_key_product_type)));
        productModel = getIntent().getStringExtra(this.getString(R.string.intent_key_product_model));

        // Only ZIGBEEVALVE brings an existing Device; VALVE, PUMP and CONTROLLER start from the
        // empty one created in the field initializer.
        if (productType == ProductType.ZIGBEEVALVE) {
            newDeviceInfo = (Device)getIntent().getSerializableExtra(this.getString(R.string.intent_key_device));
        }
        if (productType == ProductType.SENSOR || productType == ProductType.ZIGBEESENSOR) {
            newSensorInfo = (Sensor)getIntent().getSerializableExtra(this.getString(R.string.intent_key_sensor));
            // Boolean.valueOf(String) is true only for "true" in any case, and false for a missing
            // extra.
            isSensorVirtual = Boolean.valueOf(getIntent().getStringExtra(this.getString(R.string.intent_key_sensor_virtual)));
        }
        // Chosen by the enum name, so ZIGBEEVALVE and ZIGBEESENSOR take the zigbee path and read
        // the step type as a LinkType.
        if (productType.name().contains("ZIGBEE")) {
            isLinkZigbeeDeviceModel = true;
            linkType = LinkZigbeeDeviceData.LinkType.valueOf(getIntent().getStringExtra(this.getString(R.string.intent_key_step_type)));
        } else {
            installType = InstallControllerData.InstallationType.valueOf(getIntent().getStringExtra(this.getString(R.string.intent_key_step_type)));
            installationConnectType = InstallControllerData.InstallationConnectType.valueOf(getIntent().getStringExtra(this.getString(R.string.intent_key_connect_type)));
            // Decides in deviceToNext whether the next screen is the BLE connection screen.
            isConnectBleDeviceModel = installType == InstallControllerData.InstallationType.connectBleProduct;
        }
        pageNo = getIntent().getIntExtra(this.getString(R.string.intent_key_page_num),1);
        String jsonValue = getIntent().getStringExtra(this.getString(R.string.intent_key_location));
        // Location passed on from an earlier screen; without it mLocationInfo stays null until a
        // fix arrives.
        if (!TextUtils.isEmpty(jsonValue)) {
            mLocationInfo = LocationInfo.fromJson(jsonValue);
        }
        isExpand = getIntent().getBooleanExtra(this.getString(R.string.intent_key_is_expand),false);
        isNewGroup = getIntent().getBooleanExtra(this.getString(R.string.intent_key_is_new_group),true);
        // The order matters: initView may call hideAddressView, which clears needLoaction so
        // initData skips location work, and listenerEdit and viewTitle need the views found by
        // initView.
        fitBothBars();
        initView();
        initData();
        listenerEdit();
        viewTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Cancels the pending single update; the listener is dropped and only checkLocation
        // creates a new one.
        if (needLoaction && gpsLocationManager != null && myLocationListener != null) {
            try {
                gpsLocationManager.removeUpdates(myLocationListener);
            } catch(Exception ex) {
                Log.w("Location", "Failed to remove updates: " + ex.getMessage());
            }
            myLocationListener = null;
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its task stops touching the progress dialog after the activity
        // is gone.
        stopGpsTimer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG,requestCode+"-"+resultCode);
        // Returning from the settings screens
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Either settings screen may have granted permission or turned GPS on, so both are
            // checked again.
            if (checkPermission()) {
                checkLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The overlay was shown alongside the system prompt and must go once the prompt answers.
        if (explanationDialog != null && explanationDialog.isShowing()) {
            explanationDialog.dismiss();
        }

        // Request code 1 matches the one passed to requestPermissions in
        // requestLocationPermission.
        if (requestCode == 1) {
            if (!checkPermission()) {
                showGoToSettingsDialog();
            } else {
                checkLocation();
            }
        }
    }

    private void initView(){
        device_name_edit = findViewById(R.id.account_change_edit1);
        device_address_edit = findViewById(R.id.account_change_edit3);
        device_zipcode_edit = findViewById(R.id.account_change_edit2);
        device_city_edit = findViewById(R.id.account_change_edit4);
        device_state_edit = findViewById(R.id.account_change_edit5);

        device_country_edit = findViewById(R.id.install_country);
        account_change_edit1_name = findViewById(R.id.account_change_edit1_name);
        account_change_edit2_zip = findViewById(R.id.account_change_edit2_zip);
        account_change_edit3_address = findViewById(R.id.account_change_edit3_address);
        account_change_edit4_city = findViewById(R.id.account_change_edit4_city);
        install_state_text = findViewById(R.id.install_state_text);
        install_country_text = findViewById(R.id.install_country_text);

        install_information_view2 = findViewById(R.id.install_information_view2);
        install_information_view3 = findViewById(R.id.install_information_view3);
        install_information_view4 = findViewById(R.id.install_information_view4);
        install_information_view5 = findViewById(R.id.install_information_view5);
        install_sep_view = findViewById(R.id.install_sep_view);

        TextView topRightText = findViewById(R.id.top_right_text);
        topRightText.setVisibility(View.GONE);
        btNext = findViewById(R.id.button_next);
        TextView page_num = findViewById(R.id.page_num);

        // An existing group already has an address, so the address section is hidden before the
        // per-type labels are set.
        if (!isNewGroup) {
            hideAddressView();
        }

        // Sets the name hint and its floating label per product type; HUB and non-virtual sensors
        // also hide the address section whatever isNewGroup is.
        switch (productType) {
            case HUB:
                device_name_edit.setHint(this.getString(R.string.hubName));
                account_change_edit1_name.setText(this.getString(R.string.hubName));
                hideAddressView();
                break;
            case VALVE:
            case ZIGBEEVALVE:
                device_name_edit.setHint(this.getString(R.string.valveName));
                account_change_edit1_name.setText(this.getString(R.string.valveName));
                break;
            case SENSOR:
            case ZIGBEESENSOR:
                // Both branches use the same labels; the only difference is whether a non-virtual
                // sensor loses the address section.
                if (isSensorVirtual) {
                    device_name_edit.setHint(this.getString(R.string.sensorName));
                    account_change_edit1_name.setText(this.getString(R.string.sensorName));
                } else {
                    device_name_edit.setHint(this.getString(R.string.sensorName));
                    account_change_edit1_name.setText(this.getString(R.string.sensorName));
                    hideAddressView();
                }
                break;
            case PUMP:
                device_name_edit.setHint(this.getString(R.string.pumpName));
                account_change_edit1_name.setText(this.getString(R.string.pumpName));
                break;
            default:
                break;
        }
        // The step label is the same string whatever pageNo holds.
        page_num.setText(this.getString(R.string.installationStep1Of5));
    }

    private void initData(){
        // Skipped when the address section is hidden, so no country list, permission prompt or
        // location request happens then.
        if (!needLoaction) return;

        // Location setup runs inside the callback so the country list is filled before
        // getCountryNameByCode and the form's country field are used.
        Country.load(new Response.Listener<List<Country>>() {
            @Override
            public void onResponse(List<Country> response) {
                countries.addAll(response);
                // Defaults the country field to the US entry; if the list has no "US" code the
                // field is left empty.
                device_country_edit.setText(getCountryNameByCode("US"));

                //获取定位服务
                gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                // With enabledOnly set to true, getBestProvider returns null or an empty name when
                // no enabled provider matches, and the network provider is used instead.
                providerType = gpsLocationManager.getBestProvider(criteria, true);

                if (TextUtils.isEmpty(providerType)) {
                    providerType = LocationManager.NETWORK_PROVIDER;
                }

                if (!checkPermission()) {
                    requestLocationPermission();
                } else {
                    checkLocation();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the country list stays empty and the location flow never starts.
                ToastUtil.showException(mContext, volleyError);//toast error
            }
        });
    }

    /**
     * Linear search by code; returns an empty string when nothing matches or the list is still
     * empty.
     */
    private String getCountryNameByCode(String code) {
        for (Country item : countries) {
            if (item.code.equals(code)) {
                return item.name;
            }
        }
        return "";
    }
    /**
     * Reverse lookup by displayed name; unmatched or empty text maps to "US", so a country field
     * left blank is stored as US.
     */
    private String getCountryCodeByName(String name) {
        for (Country item : countries) {
            if (item.name.equals(name)) {
                return item.code;
            }
        }
        return "US";
    }

    private void hideAddressView() {
        // Clearing the flag also stops onPause from trying to remove location updates.
        needLoaction = false;
        device_address_edit.setVisibility(View.GONE);
        device_zipcode_edit.setVisibility(View.GONE);
        device_city_edit.setVisibility(View.GONE);
        device_state_edit.setVisibility(View.GONE);
        device_country_edit.setVisibility(View.GONE);

        // The country label becomes INVISIBLE and keeps its space, while the fields and separators
        // are GONE.
        install_country_text.setVisibility(View.INVISIBLE);
        install_information_view2.setVisibility(View.GONE);
        install_information_view3.setVisibility(View.GONE);
        install_information_view4.setVisibility(View.GONE);
        install_information_view5.setVisibility(View.GONE);
        install_sep_view.setVisibility(View.GONE);

        // With only the name field left, the keyboard's Next action just hides the keyboard;
        // returning false still lets the default handling run.
        device_name_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * One Watcher per text field drives its floating label; the country field opens the picker on
     * click instead of taking typed text.
     */
    private void listenerEdit(){
        btNext.setOnClickListener(this);
        device_name_edit.addTextChangedListener(new Watcher(device_name_edit));
        device_address_edit.addTextChangedListener(new Watcher(device_address_edit));
        device_zipcode_edit.addTextChangedListener(new Watcher(device_zipcode_edit));
        device_city_edit.addTextChangedListener(new Watcher(device_city_edit));
        device_state_edit.addTextChangedListener(new Watcher(device_state_edit));
        device_country_edit.setOnClickListener(this);
    }

    /**
     * Copies the form into the object matching productType; it must run before
     * infoIncompleteNotify and deviceToNext, which read those objects.
     */
    public void updateProductInfoFromTableView() {
        switch (productType) {
            case HUB:
                newHubInfo.name = device_name_edit.getText().toString().trim();
                if (!isNewGroup) { //addExpandHub,find current group
                    CurrentDeviceGroup currentGroup = CurrentDeviceGroup.getCurrent();
                    // Joining an existing group attaches the hub to the group currently selected
                    // in CurrentDeviceGroup.
                    newHubInfo.group_id = currentGroup.id;
                }
                break;
            case VALVE:
            case ZIGBEEVALVE:
            case PUMP:
            case CONTROLLER:
                newDeviceInfo.name = device_name_edit.getText().toString().trim();

                if (isNewGroup) {
                    newDeviceInfo.setting.address.street = device_address_edit.getText().toString();
                    // Spaces are removed and letters uppercased, so "k1a 0b1" is stored as
                    // "K1A0B1", the shape isValidCAZipcode accepts.
                    newDeviceInfo.setting.address.zipcode = device_zipcode_edit.getText().toString().replaceAll(" +", "").toUpperCase();
                    newDeviceInfo.setting.address.city = device_city_edit.getText().toString();
                    newDeviceInfo.setting.address.state = device_state_edit.getText().toString();
                    // The displayed country name is turned back into its code; an unmatched name
                    // becomes "US".
                    newDeviceInfo.setting.address.country = getCountryCodeByName(device_country_edit.getText().toString());
                    // Coordinates are written only when a location is known, otherwise the address
                    // keeps whatever values the object already had.
                    if (mLocationInfo != null) {
                        newDeviceInfo.setting.address.latitude = mLocationInfo.latitude;
                        newDeviceInfo.setting.address.longitude = mLocationInfo.longitude;
                    }
                } else { //addExpandDevice, find current group, set the device to current group
                    CurrentDeviceGroup currentGroup = CurrentDeviceGroup.getCurrent();
                    newDeviceInfo.group_id = currentGroup.id;
                    if (isExpand) {
                        newDeviceInfo.group_type = DeviceGroup.GroupType.EXPAND;
                    }
                    // The whole address, coordinates included, comes from the current group;
                    // anything typed in the hidden fields is ignored.
                    newDeviceInfo.setting.address.street = currentGroup.setting.address.street;
                    newDeviceInfo.setting.address.zipcode = currentGroup.setting.address.zipcode;
                    newDeviceInfo.setting.address.city = currentGroup.setting.address.city;
                    newDeviceInfo.setting.address.state = currentGroup.setting.address.state;
                    newDeviceInfo.setting.address.country = currentGroup.setting.address.country;
                    newDeviceInfo.setting.address.latitude = currentGroup.setting.address.latitude;
                    newDeviceInfo.setting.address.longitude = currentGroup.setting.address.longitude;
                }

                break;
            case SENSOR:
            case ZIGBEESENSOR:
                // Virtual sensors save name and address like a device; physical sensors save only
                // the trimmed name.
                if (isSensorVirtual) {
                    newSensorInfo.name = device_name_edit.getText().toString().trim();
                    newSensorInfo.address.street = device_address_edit.getText().toString();
                    newSensorInfo.address.zipcode = device_zipcode_edit.getText().toString().replaceAll(" +", "").toUpperCase();
                    newSensorInfo.address.city = device_city_edit.getText().toString();
                    newSensorInfo.address.state = device_state_edit.getText().toString();
                    newSensorInfo.address.country = getCountryCodeByName(device_country_edit.getText().toString());
                    if (mLocationInfo != null) {
                        newSensorInfo.address.latitude = mLocationInfo.latitude;
                        newSensorInfo.address.longitude = mLocationInfo.longitude;
                    }
                } else {
                    newSensorInfo.name = device_name_edit.getText().toString().trim();
                }
                break;
            default:
                break;
        }
    }

    //region Location
    private void checkLocation() {
        // Checks the GPS provider even though the fresh request may go to providerType; the
        // listener must exist before getLocation passes it to requestSingleUpdate.
        if (gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setLocationListener();
            getLocation();
        } else {
            // When GPS is off, the positive button opens location settings and the return is
            // handled in onActivityResult.
            new MaterialDialog.Builder(mContext)
                    .content(R.string.locationDisabled)
                    .positiveText(R.string.okay)
                    .negativeText(R.string.commonCancelUpper)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_LOCATION);
                        }
                    })
                    .show();
        }
    }

    private void getLocation() {
        try {
            // A cached GPS fix is used at once, skipping the progress dialog and the timer.
            Location location = gpsLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                getLocationInfo((float) location.getLatitude(), (float) location.getLongitude());
                fillLocationInfo();
                return;
            }
        } catch (SecurityException e) {
            Log.e("InformationFromControllerActivity", "location error: " + e);
        }

        gpsProgress = new MaterialDialog.Builder(mContext)
                .content(this.getString(R.string.progressDialogPositioning))
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        // Reset on each call so a new attempt gets the full countdown.
        gpsTimeout = 30;
        gpsTimer = new Timer();
        gpsTask = new TimerTask() {
            @Override
            public void run() {
                gpsTimeout--;
                // Once the countdown passes zero, the dialog is closed and the task cancels its
                // own timer; a fix arriving later is still handled by the listener.
                if (gpsTimeout < 0) {
                    SpriteUtils.hideDialog(gpsProgress);
                    // TimerTask runs on the Timer's background thread, which has no Looper, so the
                    // toast is shown on the UI thread.
                    runOnUiThread(() -> ToastUtil.Show(mContext,mContext.getString(R.string.toastUtilGetLocationFailed)));
                    stopGpsTimer();
                }
            }
        };
        // No initial delay and a period of 1000 ms, so the countdown ticks once per second.
        gpsTimer.schedule(gpsTask , 0, 1000);
        try {
            // A null looper delivers the callback on the calling thread, here the UI thread, so
            // the listener can touch views directly.
            gpsLocationManager.requestSingleUpdate(providerType,
                    myLocationListener,
                    null);
        } catch (SecurityException e) {
            Log.e("InformationFromControllerActivity", "request location error: " + e);
        }
    }

    /**
     * The coordinates are stored at once, so they are kept even when reverse geocoding is skipped
     * or fails. The reply replaces mLocationInfo later, on its own schedule, and fills the form
     * from it; code that reads it right after this returns sees the default values with these
     * coordinates.
     */
    private void getLocationInfo(final float latitude, final float longitude) {
        mLocationInfo = new LocationInfo();
        mLocationInfo.setDefaultValue();
        mLocationInfo.latitude = latitude;
        mLocationInfo.longitude = longitude;
        // On the China flavor no reverse geocoding is done and mLocationInfo keeps only the
        // coordinates.
        if (FlavorUtils.isChina()) {
            return;//大陆关闭
        }
        MapUtils.getLocationInfo(this, latitude, longitude, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The coordinates are set again from the fix after parsing, so the stored position
                // is always the measured one.
                mLocationInfo = MapUtils.getLocationInfoFromJson(response);
                mLocationInfo.latitude = latitude;
                mLocationInfo.longitude = longitude;
                fillLocationInfo();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the default values with the fix coordinates are kept, and the form is
                // not refilled.
                mLocationInfo = new LocationInfo();
                mLocationInfo.setDefaultValue();
                mLocationInfo.latitude = latitude;
                mLocationInfo.longitude = longitude;
            }
        });
    }

    private void fillLocationInfo() {
        if (mLocationInfo != null) {
            // Setting the zipcode text also fires the zipcode Watcher, which may start its own
            // postal-code lookup.
            if (!TextUtils.isEmpty(mLocationInfo.zipcode)) {//填写邮编
                account_change_edit2_zip.setVisibility(View.VISIBLE);
                device_zipcode_edit.setText(mLocationInfo.zipcode);
            } else {
                account_change_edit2_zip.setVisibility(View.INVISIBLE);
            }
            // Outside the US the geocoded state, city and street fill the form; for the US only
            // the postal code is used and city and state come from the server lookup below.
            if (!mLocationInfo.country.equals("US")) {
                device_country_edit.setText(getCountryNameByCode(mLocationInfo.country));
                if (!TextUtils.isEmpty(mLocationInfo.state)) {//填写州或者省份
                    install_state_text.setVisibility(View.VISIBLE);
                    device_state_edit.setText(mLocationInfo.state);
                }
                if (!TextUtils.isEmpty(mLocationInfo.city)) {//填写城市
                    account_change_edit4_city.setVisibility(View.VISIBLE);
                    device_city_edit.setText(mLocationInfo.city);
                }
                if (!TextUtils.isEmpty(mLocationInfo.number)
                        && !TextUtils.isEmpty(mLocationInfo.route)) {//填写地址
                    account_change_edit3_address.setVisibility(View.VISIBLE);
                    // Street number and route are joined with a space, e.g. "12" and "Main St"
                    // become "12 Main St".
                    device_address_edit.setText(mLocationInfo.number + " " + mLocationInfo.route);
                }
            } else {
                // Lookup errors are ignored, leaving the city and state fields as they were.
                WebAPI.getZipcodeInfo(mLocationInfo.zipcode, "US", new Response.Listener<ZipcodeInfo>() {
                    @Override
                    public void onResponse(ZipcodeInfo response) {
                        account_change_edit4_city.setVisibility(View.VISIBLE);
                        device_city_edit.setText(response.city);
                        install_state_text.setVisibility(View.VISIBLE);
                        device_state_edit.setText(response.state);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
            }
        }
    }

    /**
     * Called from the timer's own thread, from the location callback and from onDestroy; nulling
     * both fields makes repeated calls do nothing.
     */
    private void stopGpsTimer() {
        if (gpsTimer != null) {
            gpsTimer.cancel();
            if (gpsTask != null) {
                gpsTask.cancel();
            }
            gpsTimer = null;
            gpsTask = null;
        }
    }

    /**
     * Returns false as soon as either location permission is not granted.
     */
    private boolean checkPermission() {
        boolean isAuthorized = true;
        for (String permission : MULTI_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isAuthorized = false;
                break;
            }
        }
        return isAuthorized;
    }

    private void requestLocationPermission() {
        // The stored flag starts the first request; a pending rationale for either permission also
        // means the system prompt can still appear.
        boolean isFirstRequest = PermissionPF.getInstance().isLocationFirstRequest();

        for (String permission : MULTI_PERMISSIONS) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                isFirstRequest = true;
                break;
            }
        }
        // When the stored flag is cleared and no permission wants a rationale, the settings dialog
        // is shown instead of the system prompt.
        if ((!isFirstRequest)) {
            showGoToSettingsDialog();
        } else {
            showPermissionExplanationOverlay();
            // The flag is cleared before prompting, so later calls rely on the rationale check
            // alone.
            PermissionPF.getInstance().setLocationFirstRequest(false);

            ActivityCompat.requestPermissions(this, MULTI_PERMISSIONS, 1);
        }
    }

    private void showPermissionExplanationOverlay() {
        // On the Google flavor no overlay is shown, so explanationDialog may stay null.
        if (FlavorUtils.isGoogle()) return;

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_explanation, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(getString(R.string.locationPermissionDescription));

        // Not cancelable, so it only goes away when onRequestPermissionsResult dismisses it.
        explanationDialog = new AlertDialog.Builder(mContext).setView(view).setCancelable(false).create();

        // Placed at the top, full width, with a transparent background and no dimming, so the
        // system prompt below stays visible.
        Window window = explanationDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = 100;
        }
        explanationDialog.show();
    }

    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.locationPermissionDisabled))
                .setMessage(getString(R.string.preciseLocationDisabledToSettings))
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    // Opens this app's details page; the return arrives in onActivityResult under
                    // REQUEST_CODE_LOCATION.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_CODE_LOCATION);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void setLocationListener() {
        myLocationListener = new LocationListener() {
            // Provider 的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数，status：当前状态
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            // Provider 被 Enable 时触发此函数，比如 GPS 被打开
            @Override
            public void onProviderEnabled(String provider) {}
            // Provider 被 disable 时触发此函数，比如 GPS 被关闭
            @Override
            public void onProviderDisabled(String provider) {}

            //当坐标改变时触发此函数
            @Override
            public void onLocationChanged(Location location) {
                // Any fix ends the wait, even if the timeout already fired.
                if (location != null) {
                    Log.e("InformationFromControllerActivity", "location is obtained");
                    stopGpsTimer();
                    SpriteUtils.hideDialog(gpsProgress);
                    // Only the first fix fills the form; this also keeps a later update from
                    // overwriting edits the user made.
                    if (isFirstLocation) {
                        isFirstLocation = false;
                        getLocationInfo((float) location.getLatitude(), (float) location.getLongitude());
                        fillLocationInfo();
                    }
                } else {
                    Log.e("InformationFromControllerActivity", "location is null");
                }
            }
        };
    }
    //end

    @Override
    public void onClick(View v) {
        // Shared handler for the title buttons, the country field and Next; the top-right text is
        // hidden in initView, so that case is rarely reached.
        switch(v.getId()) {
            case R.id.top_back_text:
            case R.id.top_back:
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;
            case R.id.top_right_text:
                startActivity(new Intent(this, WebActivity.class));
                break;
            case R.id.install_country:
                selectCountry();
                break;
            case R.id.button_next:
                // Copies the fields first so the checks below read the current form values.
                updateProductInfoFromTableView();

                // Disabled to stop repeated taps while checks and server calls run; the branches
                // below and the lookup callbacks enable it again.
                btNext.setEnabled(false);
                // Products that carry an address, virtual sensors included, go through address
                // validation.
                if (productType == ProductType.CONTROLLER ||
                        productType == ProductType.VALVE ||
                        isSensorVirtual ||
                        productType == ProductType.ZIGBEEVALVE ||
                        productType == ProductType.PUMP) {
                    String notify = infoIncompleteNotify();
                    if (notify != null) {
                        new MaterialDialog.Builder(mContext)
                                .content(notify)
                                .positiveText(R.string.okay)
                                .show();
                        btNext.setEnabled(true);
                        return;
                    }
                    // A new group has its postal code confirmed with the server before moving on;
                    // an existing group goes straight to the next screen.
                    if (isNewGroup) {
                        switch (productType) {
                            case VALVE:
                            case ZIGBEEVALVE:
                            case PUMP:
                            case CONTROLLER:
                                checkZipCodeAndToNext(newDeviceInfo.setting.address);
                                break;
                            case SENSOR:
                            case ZIGBEESENSOR:
                                if (isSensorVirtual) {
                                    checkZipCodeAndToNext(newSensorInfo.address);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        btNext.setEnabled(true);
                        deviceToNext();
                    }
                } else if (productType == ProductType.HUB) {
                    btNext.setEnabled(true);
                    if (TextUtils.isEmpty(newHubInfo.name)) {
                        new MaterialDialog.Builder(mContext).
                                content(R.string.hubNameError)
                                .positiveText(R.string.okay)
                                .show();
                    } else {
                        deviceToNext();
                    }
                } else {
                    if (TextUtils.isEmpty(newSensorInfo.name)) {
                        new MaterialDialog.Builder(mContext)
                                .content(R.string.sensorNameError)
                                .positiveText(R.string.okay)
                                .show();
                        btNext.setEnabled(true);
                    } else {
                        btNext.setEnabled(true);
                        Intent intent = new Intent();
                        intent.putExtra(this.getString(R.string.intent_key_product_type),productType.toString());
                        intent.putExtra(this.getString(R.string.intent_key_product_model),productModel);
                        intent.putExtra(this.getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString());
                        intent.putExtra(this.getString(R.string.intent_key_sensor), newSensorInfo);
                        intent.putExtra(this.getString(R.string.intent_key_page_num),pageNo+1);
                        // The next screen depends on the flow: controller installation with step
                        // and connect types, or zigbee linking with the link type.
                        if (!isLinkZigbeeDeviceModel) {
                            intent.putExtra(this.getString(R.string.intent_key_step_type),installType.toString());
                            intent.putExtra(this.getString(R.string.intent_key_connect_type),installationConnectType.toString());
                            intent.setClass(this,InstallationControllerActivity.class);
                        } else {
                            intent.putExtra(this.getString(R.string.intent_key_step_type),linkType.toString());
                            intent.setClass(this,LinkZigbeeDeviceActivity.class);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
                break;
            case R.id.noButton:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing SelectItemViewControllerActivity
                // in the task and closes the screens above it.
                Intent intent = new Intent(this, SelectItemViewControllerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    private void selectCountry() {
        List<String> countryNames = new ArrayList<>();
        for (Country country : countries) {
            countryNames.add(country.name);
        }
        // Names are sorted alphabetically for the picker, independent of the order of the loaded
        // list.
        Collections.sort(countryNames);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View wheelView = inflater.inflate(R.layout.wheel_view, new LinearLayout(mContext),false);
        final WheelView wv = wheelView.findViewById(R.id.wheel_view_wv);
        wv.setOffset(2);//偏移量
        wv.setItems(countryNames);

        String selectedCountry = device_country_edit.getText().toString();
        // Preselects the country already shown, if it appears in the list.
        for (int i = 0; i < countryNames.size(); ++i) {
            if (countryNames.get(i).equals(selectedCountry)) {
                wv.setSeletion(i);
                break;
            }
        }

        new AlertDialog.Builder(mContext)
                .setView(wheelView)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the displayed name is stored; it is mapped back to a code when the
                        // form is read.
                        device_country_edit.setText(wv.getSeletedItem());
                    }
                })
                .setNegativeButton(getString(R.string.commonCancelUpper), null)
                .show();
    }

    /**
     * Returns a message to show, or null when the form passes. Later checks overwrite earlier
     * ones, so the last failing check wins: a new group with an empty name and empty postal code
     * gets zipcodeError.
     */
    private String infoIncompleteNotify() {
        String notify = null;

        switch (productType) {
            case VALVE:
            case ZIGBEEVALVE:
            case PUMP:
            case CONTROLLER:
                // For a non-empty device name, a Canadian postal code is checked for length and
                // pattern.
                if (newDeviceInfo.name.length() == 0 && !isSensorVirtual) {
                    notify = getString(R.string.deviceNameError);
                } else {
                    notify = checkCAZipcode(newDeviceInfo.setting.address);
                }
                break;
            case SENSOR:
            case ZIGBEESENSOR:
                // An empty sensor name is reported only for virtual sensors; physical sensors go
                // on to the Canada check.
                if (newSensorInfo.name.length() == 0 && isSensorVirtual) {
                    notify = getString(R.string.sensorNameError);
                } else {
                    notify = checkCAZipcode(newSensorInfo.address);
                }
                break;
            default:
                break;
        }
        if (isNewGroup) {
            switch (productType) {
                case VALVE:
                case ZIGBEEVALVE:
                case PUMP:
                case CONTROLLER:
                    if (newDeviceInfo.setting.address.zipcode.length() == 0) {
                        notify = getString(R.string.zipcodeError);
                    } else if (newDeviceInfo.setting.address.state.length() == 0) {
                        notify = getString(R.string.stateEmpty);
                    } else if (newDeviceInfo.setting.address.city.length() == 0) {
                        notify = getString(R.string.cityError);
                    }
                    // US codes are cut to five characters, e.g. "941031234" becomes "94103"; this
                    // changes the saved address before the server lookup.
                    if (newDeviceInfo.setting.address.country.equals("US") &&
                            newDeviceInfo.setting.address.zipcode.length() > 5) {
                        newDeviceInfo.setting.address.zipcode = newDeviceInfo.setting.address.zipcode.substring(0, 5);
                    }
                    // Addresses outside the US need a fix with nonzero coordinates, which also
                    // seed the record built in uploadZipcodeInfo; this check overrides every
                    // earlier message.
                    if (!newDeviceInfo.setting.address.country.equals("US") &&
                            (mLocationInfo == null || mLocationInfo.longitude == 0 || mLocationInfo.latitude == 0)) {
                        notify = getString(R.string.locationError);
                    }
                    break;
                case SENSOR:
                case ZIGBEESENSOR:
                    if (isSensorVirtual) {
                        if (newSensorInfo.address.zipcode.length() == 0) {
                            notify = getString(R.string.zipcodeError);
                        } else if (newSensorInfo.address.state.length() == 0) {
                            notify = getString(R.string.stateEmpty);
                        } else if (newSensorInfo.address.city.length() == 0) {
                            notify = getString(R.string.cityError);
                        }
                        if (newSensorInfo.address.country.equals("US") &&
                                newSensorInfo.address.zipcode.length() > 5) {
                            newSensorInfo.address.zipcode = newSensorInfo.address.zipcode.substring(0, 5);
                        }
                        if (!newSensorInfo.address.country.equals("US") &&
                                (mLocationInfo == null || mLocationInfo.longitude == 0 || mLocationInfo.latitude == 0)) {
                            notify = getString(R.string.locationError);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return notify;
    }

    /**
     * One instance per field, identified by reference, toggling that field's floating label and,
     * for the postal code, starting a lookup.
     */
    class Watcher implements TextWatcher {
        private EditText editText;
        public Watcher(EditText editText){
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            String string = s.toString();
            // The label shows while the field has text and is hidden, keeping its space, when it
            // is empty.
            if (editText == device_name_edit) { //name
                account_change_edit1_name.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(string)) {
                    account_change_edit1_name.setVisibility(View.INVISIBLE);
                }
            } else if (editText == device_zipcode_edit) { //Zip/Postal Code
                account_change_edit2_zip.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(string)) {
                    account_change_edit2_zip.setVisibility(View.INVISIBLE);
                }
                // The country is read from the displayed name each time, so changing the country
                // changes how later postal-code edits are checked.
                String country = getCountryCodeByName(device_country_edit.getText().toString());
                // A lookup starts once there are at least three characters that are all digits, or
                // for Canada; each further qualifying keystroke sends another request.
                if (string.length() >= 3 && (StringUtils.isNumeric(string) || country.equals("CA"))) {
                    // Canadian codes are looked up only when complete: "K1A 0B1" becomes "K1A0B1"
                    // and passes, while "K1A" or lowercase input stops here.
                    if (country.equals("CA") && !isValidCAZipcode(string.replaceAll(" ", ""))) {
                       return;
                    }
                    // The raw text, spaces included, is sent; a reply fills city and state, and
                    // errors are ignored.
                    WebAPI.getZipcodeInfo(string, country, new Response.Listener<ZipcodeInfo>() {
                        @Override
                        public void onResponse(ZipcodeInfo response) {
                            account_change_edit4_city.setVisibility(View.VISIBLE);
                            device_city_edit.setText(response.city);
                            install_state_text.setVisibility(View.VISIBLE);
                            device_state_edit.setText(response.state);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {}
                    });
                }
            } else if (editText == device_address_edit) { //街道地址
                account_change_edit3_address.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(string)) {
                    account_change_edit3_address.setVisibility(View.INVISIBLE);
                }
            } else if (editText == device_city_edit) { //城市
                account_change_edit4_city.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(string)) {
                    account_change_edit4_city.setVisibility(View.INVISIBLE);
                }
            } else if (editText == device_state_edit) {//州/省份
                install_state_text.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(string)) {
                    install_state_text.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Wires the title bar buttons to onClick and sets their text; the right text keeps its
     * listener although initView hides it.
     */
    private void viewTitle(){
        TextView back_text = findViewById(R.id.top_back_text);
        ImageButton back_image = findViewById(R.id.top_back);
        TextView right_text = findViewById(R.id.top_right_text);

        back_text.setOnClickListener(this);
        back_image.setOnClickListener(this);
        right_text.setOnClickListener(this);

        back_image.setVisibility(View.VISIBLE);
        back_text.setText(this.getString(R.string.commonBack));
        right_text.setText(this.getString(R.string.commonHelp));
    }

    /**
     * Only Canadian addresses are checked: length first, then pattern, e.g. "K1A0B" gives the
     * length message and "11A0B1" the letter message; other countries return null.
     */
    private String checkCAZipcode(Address address) {
        if (address.country.equals("CA")) {
            if (address.zipcode.replaceAll(" ", "").length() != 6) {
                return getString(R.string.canadaZipcodeNumberError);
            } else if (!isValidCAZipcode(address.zipcode.replaceAll(" ", ""))) {
                return getString(R.string.canadaZipcodeLetterError);
            }
        }
        return null;
    }

    /**
     * The progress dialog stays open until the lookup succeeds, the US error toast shows, or
     * uploadZipcodeInfo finishes.
     */
    private void checkZipCodeAndToNext(final Address address) {
        nextProgress = new MaterialDialog.Builder(mContext)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.getZipcodeInfo(address.zipcode, address.country, new Response.Listener<ZipcodeInfo>() {
            @Override
            public void onResponse(ZipcodeInfo response) {
                SpriteUtils.hideDialog(nextProgress);
                btNext.setEnabled(true);
                // With autoFixState on, the server's country and state replace what the user
                // entered before the object is sent on.
                if (SpriteConfig.autoFixState) {
                    address.country = response.country;
                    address.state = response.state;
                }
                deviceToNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btNext.setEnabled(true);
                // A failed lookup stops a US address with an error, while other countries register
                // the code through uploadZipcodeInfo and continue if that succeeds.
                if (address.country.equals("US")) {
                    SpriteUtils.hideDialog(nextProgress);
                    ToastUtil.showException(mContext, error);//toast error
                } else {
                    uploadZipcodeInfo(address);
                }
            }
        });
    }

    private void uploadZipcodeInfo(final Address address) {
        // Starts from the current location data, then takes postal code, country, state and city
        // from the form, so the form's values win where both exist.
        ZipcodeInfo mZipcodeInfo = new ZipcodeInfo();
        mZipcodeInfo.setZipcodeInfo(mLocationInfo);
        mZipcodeInfo.zipcode = address.zipcode;
        mZipcodeInfo.country = address.country;
        mZipcodeInfo.state = address.state;
        mZipcodeInfo.city = address.city;
        WebAPI.addZipcodeInfo(mZipcodeInfo, new Response.Listener<ZipcodeInfo>() {
            @Override
            public void onResponse(ZipcodeInfo response) {
                SpriteUtils.hideDialog(nextProgress);
                // Applies the same server correction of country and state as the lookup path
                // before continuing.
                if (SpriteConfig.autoFixState) {
                    address.country = response.country;
                    address.state = response.state;
                }
                deviceToNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(nextProgress);
                ToastUtil.showException(mContext, error);//toast error
            }
        });
    }

    /**
     * Builds the next screen's Intent from the object matching productType; physical sensors add
     * no sensor here, since onClick handles them itself.
     */
    private void deviceToNext() { //to next page
        Intent intent = new Intent();
        intent.putExtra(this.getString(R.string.intent_key_product_type),productType.toString());
        intent.putExtra(this.getString(R.string.intent_key_product_model),productModel);
        switch (productType) {
            case VALVE:
            case ZIGBEEVALVE:
            case PUMP:
            case CONTROLLER:
                intent.putExtra(this.getString(R.string.intent_key_device),newDeviceInfo);
                break;
            case SENSOR:
            case ZIGBEESENSOR:
                if (isSensorVirtual) {
                    intent.putExtra(this.getString(R.string.intent_key_sensor),newSensorInfo);
                    intent.putExtra(this.getString(R.string.intent_key_sensor_virtual),isSensorVirtual.toString());
                }
                break;
            case HUB:
                intent.putExtra(this.getString(R.string.intent_key_hub),newHubInfo);
                break;
            default:
                break;
        }
        intent.putExtra(this.getString(R.string.intent_key_page_num),pageNo+1);
        intent.putExtra(this.getString(R.string.intent_key_is_expand),isExpand);
        // Zigbee products go to LinkZigbeeDeviceActivity; BLE connections go to
        // ConnectBleDeviceActivity without the connect type; everything else goes to
        // InstallationControllerActivity with both step and connect types.
        if (isLinkZigbeeDeviceModel) {
            intent.putExtra(this.getString(R.string.intent_key_step_type),linkType.toString());
            intent.setClass(this,LinkZigbeeDeviceActivity.class);
        } else {
            if (isConnectBleDeviceModel) {
                intent.putExtra(this.getString(R.string.intent_key_step_type),installType.toString());
                intent.setClass(this,ConnectBleDeviceActivity.class);
            } else {
                intent.putExtra(this.getString(R.string.intent_key_step_type),installType.toString());
                intent.putExtra(this.getString(R.string.intent_key_connect_type),installationConnectType.toString());
                intent.setClass(this,InstallationControllerActivity.class);
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Accepts exactly six characters alternating uppercase letter and digit, with no spaces, e.g.
     * "K1A0B1" is valid and "k1a0b1" or "K1A 0B1" is not, so callers strip spaces first.
     */
    public boolean isValidCAZipcode(String str){
        String regex= "^[A-Z][0-9][A-Z][0-9][A-Z][0-9]$";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(str);
        return m.matches();
    }
}
