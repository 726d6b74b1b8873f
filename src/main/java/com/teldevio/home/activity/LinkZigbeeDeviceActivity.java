/*
 * Runs one page of a multi-page flow that pairs a Zigbee valve or plant sensor with a hub over
 * MQTT. Each page is a new instance of this same activity, built from intent extras that carry the
 * page number, link type, product type and the device or sensor. initShow picks the page's work,
 * and the setup button moves to the next page, a retry or a follow-up screen. MQTT replies reach
 * the callback set by setMqttCallback, which stores the reply's action in a shared volatile
 * string; pool-thread pollers check that string once a second for up to 60 seconds before they
 * show an error. A reported end device is matched against known devices and, if it is new, saved
 * through the server with delayed retries before its network status is awaited.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.DeviceInfo;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.CustomAlertDialog;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.LinkZigbeeDeviceData;
import com.teldevio.home.utils.MyExecutorService;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkZigbeeDeviceActivity extends InstallBaseActivity implements View.OnClickListener {

    /**
     * Log tag used by the MQTT callback; the pollers log under their own literal tag instead.
     */
    private String TGA = "linkZigbeeDeviceACT";

    private Button button_setup,
            noButton;
    private TextView installText,
            numPage,
            backText,
            addDeviceText;
    private ImageButton back,
            finish,
            help;
    private RelativeLayout re_button_setup;
    Context context;
    private LinkZigbeeDeviceActivity linkZigbeeDeviceActivity;
    private ImageView installImage,
            errorHelp;
    ProgressDialog pd;
    private ProgressBar load_progress_bar;

    // common item
    private int pageNo;
    /**
     * Static handle to the most recently created instance; onCreate sets it and nothing here
     * clears it.
     */
    public static LinkZigbeeDeviceActivity instance = null;
    private String mLocationInfoStr;

    /**
     * Selects the valve or sensor branch throughout; ZIGBEEVALVE and ZIGBEESENSOR are the only
     * cases the switches handle, and any other type falls through them.
     */
    private ProductType zigbeeDeviceType;                   // Valve or sensor
    /**
     * Hub whose serial every MQTT command here addresses; onCreate copies it from the device or
     * sensor, and it stays 0 for other product types.
     */
    private long selectHubId;
    /**
     * Counts end-device info reports accepted on the confirm page; initShow resets it to 0 and a
     * report is handled only while it is still 0, so only the first matching report is processed.
     */
    private int reportEndDeviceCount;

    // Target end device
    private Sensor newSensorInfo = new Sensor();
    /**
     * For valves this object is replaced by the intent's device, then overwritten with the serial,
     * category, model, zone count and versions from the hub's report before it is saved.
     */
    private Device newDeviceInfo = new Device();

    // link type
    private LinkZigbeeDeviceData.LinkType linkType;
    /**
     * Supplies the image, text, page label and help text of the current page, but only after init
     * has run in initShow.
     */
    private LinkZigbeeDeviceData linkZigbeeDeviceData = new LinkZigbeeDeviceData();

    // check mqtt
    private volatile String strMessageFromProduct = "";
    /**
     * isTryAgain is set true by each error handler so the setup button repeats the hub check
     * instead of advancing; the callback clears it when the hub answers.
     */
    private Boolean isTryAgain = false,
            isSuccessAddProduct,
            isSensorVirtual = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_controller);
        context = this;
        linkZigbeeDeviceActivity = this;
        instance = this;

        // A missing page number defaults to 1.
        pageNo = getIntent().getIntExtra(getString(R.string.intent_key_page_num), 1);
        // Enum.valueOf throws when the step type or product type extra is missing or names no
        // constant, so every launch of this activity has to pass both.
        linkType = Enum.valueOf(LinkZigbeeDeviceData.LinkType.class,
                getIntent().getStringExtra(getString(R.string.intent_key_step_type)));
        zigbeeDeviceType = Enum.valueOf(ProductType.class,
                getIntent().getStringExtra(getString(R.string.intent_key_product_type)));
        mLocationInfoStr = getIntent().getStringExtra(getString(R.string.intent_key_location));

        // Only valves and sensors load their end device from the intent; the hub id is copied from
        // it so that later MQTT commands address that hub.
        if (ProductType.ZIGBEEVALVE == zigbeeDeviceType) {
            newDeviceInfo = (Device) getIntent().getSerializableExtra(getString(R.string.intent_key_device));
            selectHubId = newDeviceInfo.hub_id;
        }
        if (ProductType.ZIGBEESENSOR == zigbeeDeviceType) {
            newSensorInfo = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
            // The virtual flag travels as a string; Boolean.valueOf gives false for null or for
            // anything other than "true" ignoring case.
            isSensorVirtual = Boolean.valueOf(getIntent().getStringExtra(getString(R.string.intent_key_sensor_virtual)));
            selectHubId = newSensorInfo.hub_id;
        }

        // initView must bind the views before initShow uses them, and the listeners are attached
        // only after the page state is set.
        fitBothBars();
        initView();
        initShow();
        initListener();
    }

    /**
     * Fills the page from linkZigbeeDeviceData, then starts the page's work. Each page that waits
     * on the hub installs the MQTT callback before it starts its poller, so a fast reply already
     * finds the listener. gotoCheckHubStatus calls this again to rerun the hub check on the same
     * page.
     */
    private void initShow() {
        if (linkType != null) {
            linkZigbeeDeviceData.init(zigbeeDeviceType, linkType, pageNo, context);
            installImage.setImageResource(linkZigbeeDeviceData.getInstallImage());
            installText.setText(linkZigbeeDeviceData.getViewText());
            numPage.setText(linkZigbeeDeviceData.getDvPage());
        }
        // The hub check page hides every button and the back link while polling; either the
        // callback on success or the poller on timeout shows them again.
        if (pageNo == LinkZigbeeDeviceData.LinkStep.checkHubStatus.toValue()) {
            pd = ProgressDialog.show(this, "", getString(R.string.homeLoading));
            // Hide buttons
            button_setup.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            re_button_setup.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);
            // Set mqtt callback
            setMqttCallback();
            MyExecutorService.getInstance().execute(new GetHubNetworkStatusThread());
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue()) {
            // The opening text replaces the page text set above; the callback swaps in the
            // instruction text once the hub confirms that joining is enabled.
            installText.setText(getResources().getString(R.string.localNetworkOpening));
            showAnimationView();
            pd = ProgressDialog.show(this, "", getString(R.string.homeLoading));
            // Set mqtt callback
            setMqttCallback();
            MyExecutorService.getInstance().execute(new OpenHubNetworkThread());
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.restartEndDevice.toValue()) {
            showAnimationView();
            button_setup.setVisibility(View.VISIBLE);
            re_button_setup.setVisibility(View.VISIBLE);
            if (ProductType.ZIGBEEVALVE == zigbeeDeviceType) {
                errorHelp.setVisibility(View.VISIBLE);
            }
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
            // We only handle one end device report
            reportEndDeviceCount = 0;
            showAnimationView();
            // The progress bar stays until successLinkEndDevice or errorGetEndDeviceNetworkStatus
            // hides it.
            load_progress_bar.setVisibility(View.VISIBLE);
            re_button_setup.setVisibility(View.VISIBLE);
            // Set mqtt callback
            setMqttCallback();
            MyExecutorService.getInstance().execute(new GetEndDeviceInfoThread());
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

    private void initView() {
        button_setup = (Button) findViewById(R.id.button_setup);
        noButton = (Button) findViewById(R.id.noButton);
        installText = (TextView) findViewById(R.id.install_text);
        numPage = (TextView) findViewById(R.id.page_num);
        re_button_setup = (RelativeLayout) findViewById(R.id.re_button_setup);
        installImage = (ImageView) findViewById(R.id.install_image);
        backText = (TextView) findViewById(R.id.top_back_text);
        back = (ImageButton) findViewById(R.id.top_back);
        errorHelp = (ImageView) findViewById(R.id.install_error_help);
        help = (ImageButton) findViewById(R.id.add_device_help);
        finish = (ImageButton) findViewById(R.id.top_finish_all);
        addDeviceText = (TextView) findViewById(R.id.add_device_text);
        load_progress_bar = (ProgressBar) findViewById(R.id.load_progress_bar);

        // The help button stays hidden on every page, and the finish button is always offered so
        // the user can leave the flow from any page.
        help.setVisibility(View.GONE);
        finish.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        backText.setText(getString(R.string.commonBack));
        addDeviceText.setVisibility(View.GONE);
    }

    private void initListener() {
        button_setup.setOnClickListener(this);
        noButton.setOnClickListener(this);
        errorHelp.setOnClickListener(this);
        finish.setOnClickListener(this);
        back.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The setup button's meaning depends on the page and on isTryAgain; setupButtonClicked
            // decides.
            case R.id.button_setup:
                setupButtonClicked();
                break;
            case R.id.install_error_help:
                // The help text comes from linkZigbeeDeviceData, so it matches the current page;
                // the icon is shown only on the valve's restart page.
                new PromptDialog(context, R.style.dialog, -1, getString(R.string.dialogHowToFix),
                        linkZigbeeDeviceData.getHelpText(),
                        new PromptDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.top_finish_all:
                // Leaving through finish also closes the hub's join network on the pages where it
                // may be open.
                backHomeFragment();
                break;
            // Only errorOpenHubNetwork makes this button visible, as Exit, so it acts on the
            // open-network page only.
            case R.id.noButton:
                if (pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue()) {
                    backHomeFragment();
                }
                break;
            case R.id.add_device_help:
                Intent intent = new Intent(this, WebActivity.class);
                startActivity(intent);
                break;
            case R.id.top_back:
            case R.id.top_back_text:
                // Back finishes only this page, so the previous page instance of the flow shows
                // again.
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                break;
        }
    }

    /**
     * Routes the main button by page. On the hub check, open-network and confirm pages, a failure
     * sets isTryAgain, which sends the user to the hub status check instead of onward; for
     * example, a confirm page that timed out opens a fresh check page. After a successful confirm,
     * a valve or a sensor gets its own follow-up dialog, and every other page simply advances.
     */
    private void setupButtonClicked() {
        if (pageNo == LinkZigbeeDeviceData.LinkStep.beginToLinkEndDevice.toValue()) {
            gotoInformationController();
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.checkHubStatus.toValue()) {
            if (isTryAgain) {
                gotoCheckHubStatus();
            } else {
                gotoNextSetup();
            }
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue()) {
            if (isTryAgain) {
                gotoCheckHubStatus();
            } else {
                gotoNextSetup();
            }
        } else if (pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
            if (isTryAgain) {
                gotoCheckHubStatus();
            } else {
                switch (zigbeeDeviceType) {
                    case ZIGBEEVALVE:
                        gotoUpdateZigbeeValveSetup();
                        break;
                    case ZIGBEESENSOR:
                        gotoUpdateZigbeeSensorSetup();
                        break;
                }
            }
        } else {
            gotoNextSetup();
        }
    }

    /**
     * The first page hands over to the controller information screen with the same device data and
     * page number n + 1, so that screen continues the count.
     */
    private void gotoInformationController() {
        Intent intent = new Intent(this, InformationFromControllerActivity.class);
        intent.putExtra(getString(R.string.intent_key_step_type), linkType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), zigbeeDeviceType.toString());
        if (ProductType.ZIGBEEVALVE == zigbeeDeviceType) {
            intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
        } else if (ProductType.ZIGBEESENSOR == zigbeeDeviceType) {
            intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
            intent.putExtra(getString(R.string.intent_key_sensor_virtual), isSensorVirtual.toString());
        }
        intent.putExtra(getString(R.string.intent_key_page_num), pageNo + 1);
        intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * On the check page itself the check is rerun in place through initShow; from a later page a
     * new instance is opened at the check page with the same device data, so the earlier pages
     * stay on the back stack.
     */
    private void gotoCheckHubStatus() {
        if (pageNo == LinkZigbeeDeviceData.LinkStep.checkHubStatus.toValue()) {
            initShow();
        } else {
            Intent intent = new Intent(this, LinkZigbeeDeviceActivity.class);
            intent.putExtra(getString(R.string.intent_key_step_type), linkType.toString());
            intent.putExtra(getString(R.string.intent_key_product_type), zigbeeDeviceType.toString());
            if (ProductType.ZIGBEEVALVE == zigbeeDeviceType) {
                intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
            } else if (ProductType.ZIGBEESENSOR == zigbeeDeviceType) {
                intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
                intent.putExtra(getString(R.string.intent_key_sensor_virtual), isSensorVirtual.toString());
            }
            intent.putExtra(getString(R.string.intent_key_page_num), LinkZigbeeDeviceData.LinkStep.checkHubStatus.toValue());
            intent.putExtra(getString(R.string.intent_key_location), mLocationInfoStr);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Opens the next page as a new instance with page number n + 1; its onCreate parses these
     * extras again, so the step and product type must always be included.
     */
    private void gotoNextSetup() {
        Intent intent = new Intent(this, LinkZigbeeDeviceActivity.class);
        intent.putExtra(getString(R.string.intent_key_page_num), pageNo + 1);
        intent.putExtra(getString(R.string.intent_key_step_type), linkType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), zigbeeDeviceType.toString());
        if (ProductType.ZIGBEEVALVE == zigbeeDeviceType) {
            intent.putExtra(getString(R.string.intent_key_device), newDeviceInfo);
        } else if (ProductType.ZIGBEESENSOR == zigbeeDeviceType) {
            intent.putExtra(getString(R.string.intent_key_sensor), newSensorInfo);
            intent.putExtra(getString(R.string.intent_key_sensor_virtual), isSensorVirtual.toString());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Asks whether to set up zones for the new valve. The positive button opens the zone list, or
     * the zone details of the only zone when the group has exactly one; the negative button goes
     * to the user manual.
     */
    private void gotoUpdateZigbeeValveSetup() {
        new CustomAlertDialog(this).builder()
                .setTitle(getString(R.string.customAlertDialogInstallationControllerTitle))
                .setMsg(getString(R.string.customAlertDialogInstallationControllerMsg))
                .setPositiveButton(getString(R.string.commonYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                        Intent intent = new Intent(linkZigbeeDeviceActivity, ZonesActivity.class);
                        // With zone_num 1 the zone list is skipped and the first zone's id is
                        // passed to the details screen.
                        if (currentDeviceGroup.zone_num == 1) {
                            intent = new Intent(linkZigbeeDeviceActivity, ZoneDetailsActivity.class);
                            intent.putExtra("zone_id", currentDeviceGroup.getZones().get(0).id);
                        }
                        intent.putExtra("zoneSource", InstallControllerData.fromWhereConfigureZone.fromInstallDevice.name());
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.customAlertDialogInstallationControllerNegativeButton), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUserManual();
            }
        }).show();
    }

    /**
     * Asks whether to set up the new sensor; yes opens its details screen, no goes home or to the
     * manual, depending on how many sensors the group holds.
     */
    private void gotoUpdateZigbeeSensorSetup() {
        new CustomAlertDialog(this).builder()
                .setTitle(getString(R.string.installationStepSetupSensor))
                .setMsg(getString(R.string.customAlertDialogInstallationSensorMsg))
                .setPositiveButton(getString(R.string.commonYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setUpZigbeeSensorInfo();
                    }
                })
                .setNegativeButton(getString(R.string.customAlertDialogInstallationControllerNegativeButton), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkZigbeeSensorBack();
                    }
                })
                .show();
    }

    /**
     * The Google flavor with a corporation role goes to the device group list; all other users go
     * to the user manual. CLEAR_TOP drops the flow pages above an existing instance of that
     * screen.
     */
    private void gotoUserManual() {
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, DeviceGroupListActivity.class);
        } else {
            intent = new Intent(this, UserManualActivity.class);
            // Tell the user manual it was opened from the install flow
            intent.putExtra("from_install", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The product type's index tells the target screen which product category to show.
        intent.putExtra(getString(R.string.support_intent_product_category), zigbeeDeviceType.index);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    /**
     * newSensorInfo.id comes from the intent, or from isEndDeviceInCurrentHub when the reported
     * sensor was already known, and the details screen is told it was opened from the add-sensor
     * flow.
     */
    private void setUpZigbeeSensorInfo() {
        Intent intent = new Intent(context, SensorDetailsActivity.class);
        intent.putExtra(getString(R.string.intent_key_common_sensor_id), newSensorInfo.id);
        intent.putExtra(getString(R.string.intent_key_common_serial), newSensorInfo.serial);
        intent.putExtra(getString(R.string.intent_key_from_add_sensor), true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * The group's sensor list decides: with only one sensor, for example just the new one, the
     * user manual opens; with two or more, a zone update event is posted and the home screen
     * opens.
     */
    private void linkZigbeeSensorBack() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup.getSensors().size() > 1) {
            EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
            backHomeFragment();
        } else {
            gotoUserManual();
        }
    }

    /**
     * Returns to the home screen of the current role and flavor. On the open-network, restart and
     * confirm pages the hub may still accept new devices, so the close command is sent first.
     */
    private void backHomeFragment() {
        // Close the hub's join network on the steps where it may be open
        if (pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue() || pageNo == LinkZigbeeDeviceData.LinkStep.restartEndDevice.toValue() || pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
            closeHubNetwork();
        }
        Intent intent;
        if (FlavorUtils.isGoogle() && User.getRole() == User.UserRole.CORPORATION) {
            intent = new Intent(this, CorpHomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // Tell the home screen which page to show after a sensor was added
        if (ProductType.ZIGBEESENSOR == zigbeeDeviceType && pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
            intent.putExtra(getString(R.string.intent_key_back_home), 2);
        }
        // CLEAR_TOP reuses the existing home instance and removes every flow page above it from
        // the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
    }

    /**
     * Installs the single MQTT listener for this page, replacing any earlier one. Each branch
     * checks both the action and pageNo, so a reply meant for another page is ignored. Writing the
     * action into strMessageFromProduct is what ends the matching poller's loop.
     */
    private void setMqttCallback() {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String topic, String action, String message, String payload) {
                Log.e(TGA, "=success getMessage callback===" + action);
                // A network status report on the check page means the hub is online: the online
                // image and the Next button are shown, and isTryAgain is cleared so the button
                // advances.
                if (action.equals(MqttAPI.Actions.ReportNetworkStatus.toString()) && pageNo == LinkZigbeeDeviceData.LinkStep.checkHubStatus.toValue()) {
                    strMessageFromProduct = action;
                    isTryAgain = false;
                    installText.setText(R.string.hubNetworkStatusNormal);
                    installImage.setImageResource(R.drawable.hub_online);
                    hideLoading();
                    button_setup.setText(getString(R.string.commonNext));
                    button_setup.setVisibility(View.VISIBLE);
                    re_button_setup.setVisibility(View.VISIBLE);
                    back.setVisibility(View.VISIBLE);
                    backText.setVisibility(View.VISIBLE);
                }
                // Join confirmed on the open-network page: the loading dialog closes and the
                // instruction text and buttons come back.
                if (action.equals(MqttAPI.Actions.ConfirmEnableJoin.toString()) && pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue()) {
                    strMessageFromProduct = action;
                    isTryAgain = false;
                    hideLoading();
                    installText.setText(getResources().getString(R.string.installationZigbeeValveOpenInstruction));
                    button_setup.setVisibility(View.VISIBLE);
                    re_button_setup.setVisibility(View.VISIBLE);
                    back.setVisibility(View.VISIBLE);
                    backText.setVisibility(View.VISIBLE);
                }
                // The error is only recorded here; OpenHubNetworkThread sees it within about a
                // second and shows the error view on the UI thread.
                if (action.equals(MqttAPI.Actions.EnableJoinError.toString()) && pageNo == LinkZigbeeDeviceData.LinkStep.openHubNetwork.toValue()) {
                    strMessageFromProduct = action;
                }
                if (action.equals(MqttAPI.Actions.ReportEndDeviceInfo.toString()) && pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
                    // Only the first matching report with a non-empty payload is handled, because
                    // the count is raised once a report is accepted.
                    if (reportEndDeviceCount == 0 && !TextUtils.isEmpty(payload)) {
                        try {
                            JSONObject data = new JSONObject(payload);
                            switch (zigbeeDeviceType) {
                                case ZIGBEEVALVE:
                                    // A report whose category lacks the expected marker is
                                    // ignored, so the count stays 0 and the poller keeps waiting
                                    // for a matching device.
                                    if (data.getString("category").contains("VALVE_TIMER")) {
                                        reportEndDeviceCount++;
                                        strMessageFromProduct = action;
                                        newDeviceInfo.serial = data.getString("serial");
                                        newDeviceInfo.category = Device.DeviceCategory.valueOf(data.getString("category"));
                                        newDeviceInfo.model = data.getString("model");
                                        newDeviceInfo.zone_num = data.getInt("zone_num");
                                        newDeviceInfo.version = data.getString("hw_version");
                                        newDeviceInfo.sw_version = data.getString("sw_version");
                                        // With the reported serial filled in, the device is looked
                                        // up among known devices to decide whether to wait, show
                                        // an error or add it.
                                        isEndDeviceInCurrentHub();
                                    }
                                    break;
                                case ZIGBEESENSOR:
                                    if (data.getString("category").contains("PLANT_SENSOR")) {
                                        reportEndDeviceCount++;
                                        strMessageFromProduct = action;
                                        newSensorInfo.serial = data.getString("serial");
                                        newSensorInfo.model = data.getString("model");
                                        newSensorInfo.version = data.getString("hw_version");
                                        newSensorInfo.sw_version = data.getString("sw_version");
                                        isEndDeviceInCurrentHub();
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // On the confirm page a network status report counts as success only when its
                // message text contains the new device's serial; for example, a report naming a
                // different serial leaves the page waiting.
                if (action.equals(MqttAPI.Actions.ReportNetworkStatus.toString()) && pageNo == LinkZigbeeDeviceData.LinkStep.confirmAddEndDevice.toValue()) {
                    String targetSerial = "";
                    switch (zigbeeDeviceType) {
                        case ZIGBEEVALVE:
                            targetSerial = newDeviceInfo.serial;
                            break;
                        case ZIGBEESENSOR:
                            targetSerial = newSensorInfo.serial;
                            break;
                    }
                    if (message.contains(targetSerial)) {
                        strMessageFromProduct = action;
                        successLinkEndDevice();
                    }
                }
            }

            @Override
            public void onFailure(String topic, Throwable throwable) {
                Log.e(TGA, "mqtt failure: " + topic);
            }

            @Override
            public void onFailNetwork(VolleyError error) {
                Log.e(TGA, "mqtt onFailNetwork: " + error);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                // After an automatic reconnect the client subscribes again to the selected hub's
                // serial, so the hub's replies keep reaching this listener.
                if (reconnect) {
                    Log.e(TGA, "reconnect");
                    MqttAPI.subscribeToTopic(Hub.get(selectHubId).serial);
                }
            }
        });
    }

    /**
     * Checks whether the reported end device is already known: if it belongs to the selected hub,
     * waits for its network status, if it belongs to another hub, shows an error, otherwise adds it.
     */
    private void isEndDeviceInCurrentHub() {
        // Set true once a known device or sensor with the reported serial is found; in that case
        // nothing is saved.
        Boolean isReceivedServerResp = false;
        switch (zigbeeDeviceType) {
            case ZIGBEEVALVE:
                // Scans every device group's devices for the serial. The break ends only the scan
                // of the current group; the outer loop goes on to the next group.
                for (DeviceGroup deviceGroup : DeviceGroup.get()) {
                    for (DeviceInfo device : deviceGroup.devices) {
                        if (!device.serial.equals(newDeviceInfo.serial)) {
                            continue;
                        }
                        isReceivedServerResp = true;
                        // Already known and on the selected hub: the device only has to report its
                        // network status.
                        if (Hub.hasTargetDevice(device.id, selectHubId)) {
                            // wait for the device network status
                            MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
                        } else {
                            // Known but not on the selected hub: the dialog names the hub that
                            // owns it and then leads home.
                            Hub hub = Hub.getHubByEndDeviceId(device.id, Notification.DeviceType.DEVICE);
                            dialogLinkHubError(hub.name);
                        }
                        break;
                    }
                }
                // add device
                if (!isReceivedServerResp) {
                    // Serial found nowhere, so the valve is saved to the server, which starts the
                    // status poller on success.
                    addZigbeeValve();
                }
                break;
            case ZIGBEESENSOR:
                for (Sensor sensor : Sensor.getAllSensors()) {
                    if (!sensor.serial.equals(newSensorInfo.serial)) {
                        continue;
                    }
                    isReceivedServerResp = true;
                    // The known sensor's id is copied so the sensor details screen opened later
                    // gets the right sensor.
                    newSensorInfo.id = sensor.id;
                    if (Hub.hasTargetSensor(sensor.id, selectHubId)) {
                        // wait for the sensor network status
                        MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
                    } else {
                        Hub hub = Hub.getHubByEndDeviceId(sensor.id, Notification.DeviceType.SENSOR);
                        dialogLinkHubError(hub.name);
                    }
                    break;
                }
                // add sensor
                if (!isReceivedServerResp) {
                    // The virtual flag from the intent chooses the standalone form of the save.
                    addZigbeeSensor(isSensorVirtual);
                }
                break;
        }
    }

    /**
     * Polls once a second for up to 60 seconds until the callback stores ReportNetworkStatus,
     * sending the status request at seconds 0, 10, 20, 30, 40 and 50, so six times in all.
     * strMessageFromProduct is volatile, so the callback's write is seen on this pool thread
     * without locking.
     */
    private class GetHubNetworkStatusThread implements Runnable {

        @Override
        public void run() {
            // A looper is prepared only when the pool thread has none, since preparing twice on
            // one thread throws.
            if (Looper.myLooper() == null) Looper.prepare();
            try {
                int i = 0;
                while (60 > i && !strMessageFromProduct.equals(MqttAPI.Actions.ReportNetworkStatus.toString())) {
                    if (i % 10 == 0) {
                        MqttAPI.setHub(Hub.get(selectHubId).serial);
                    }
                    SpriteUtils.sleep(1000);
                    i++;
                }
                // Times out into the hub offline view only when no reply at all was stored; UI
                // changes are posted to the main thread.
                if (TextUtils.isEmpty(strMessageFromProduct)) {
                    linkZigbeeDeviceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isTryAgain = true;
                            button_setup.setText(getString(R.string.installationStepTryAgain));
                            installText.setText(R.string.hubNetworkStatusError);
                            installImage.setImageResource(R.drawable.hub_offline);
                            hideLoading();
                            button_setup.setVisibility(View.VISIBLE);
                            re_button_setup.setVisibility(View.VISIBLE);
                            back.setVisibility(View.VISIBLE);
                            backText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The looper is told to quit before loop is entered, so loop handles only messages
            // already due and then returns, freeing the pool thread.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Asks the hub to open its join network and waits up to 60 seconds for ConfirmEnableJoin,
     * resending the request every 10 seconds.
     */
    private class OpenHubNetworkThread implements Runnable {

        @Override
        public void run() {
            if (Looper.myLooper() == null) Looper.prepare();
            try {
                Log.e("linkZigbeeDeviceAct", "enter to loop");
                int i = 0;
                while (60 > i && !strMessageFromProduct.equals(MqttAPI.Actions.ConfirmEnableJoin.toString())) {
                    // The join error is checked before each resend; after showing the error view
                    // the loop stops at once instead of running to 60 seconds.
                    if (strMessageFromProduct.equals(MqttAPI.Actions.EnableJoinError.toString())) {
                        linkZigbeeDeviceActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorOpenHubNetwork();
                            }
                        });
                        break;
                    }
                    if (i % 10 == 0) {
                        MqttAPI.setHubNetwork(Hub.get(selectHubId).serial);
                    }
                    Log.e("linkZigbeeDeviceAct", "contown" + i);
                    SpriteUtils.sleep(1000);
                    i++;
                }
                // When the loop stopped on the error the string is no longer empty, so the error
                // view is not shown a second time.
                if (TextUtils.isEmpty(strMessageFromProduct)) {
                    linkZigbeeDeviceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorOpenHubNetwork();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Waits up to 60 seconds for the end device to report its info. For the first 30 seconds it
     * only listens, then it requests the info at seconds 30, 40 and 50, three requests in all.
     */
    private class GetEndDeviceInfoThread implements Runnable {

        @Override
        public void run() {
            if (Looper.myLooper() == null) Looper.prepare();
            try {
                Log.e("linkZigbeeDeviceAct", "enter to loop");
                int i = 0;
                while (60 > i && !strMessageFromProduct.equals(MqttAPI.Actions.ReportEndDeviceInfo.toString())) {
                    if (i >= 30 && i % 10 == 0) {
                        MqttAPI.getZigbeeDeviceInfo(Hub.get(selectHubId).serial);
                    }
                    Log.e("linkZigbeeDeviceAct", "contown" + i);
                    SpriteUtils.sleep(1000);
                    i++;
                }
                // Any stored action, including one recorded on an earlier page of this instance,
                // counts as non-empty here and suppresses the error.
                if (TextUtils.isEmpty(strMessageFromProduct)) {
                    linkZigbeeDeviceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorGetEndDeviceNetworkStatus();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Waits up to 60 seconds for the new device's network status, listening for 30 seconds and
     * then asking the valve or sensor directly at seconds 30, 40 and 50. Both the known-device
     * path and every successful save start it.
     */
    private class GetEndDeviceNetworkStatusThread implements Runnable {

        @Override
        public void run() {
            if (Looper.myLooper() == null) Looper.prepare();
            try {
                Log.e("linkZigbeeDeviceAct", "enter to loop");
                int i = 0;
                while (60 > i && !strMessageFromProduct.equals(MqttAPI.Actions.ReportNetworkStatus.toString())) {
                    if (i >= 30 && i % 10 == 0) {
                        switch (zigbeeDeviceType) {
                            case ZIGBEEVALVE:
                                MqttAPI.setDevice(newDeviceInfo.serial, null);
                                break;
                            case ZIGBEESENSOR:
                                MqttAPI.setSensor(newSensorInfo.serial);
                                break;
                        }
                    }
                    Log.e("linkZigbeeDeviceAct", "contown" + i);
                    SpriteUtils.sleep(1000);
                    i++;
                }
                // Equality is checked here rather than emptiness, because on this path the string
                // already holds ReportEndDeviceInfo from the earlier report.
                if (!strMessageFromProduct.equals(MqttAPI.Actions.ReportNetworkStatus.toString())) {
                    linkZigbeeDeviceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorGetEndDeviceNetworkStatus();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Shows the open-network failure with Exit and Try again. Exit goes home through
     * backHomeFragment, which also sends the close command, and Try again returns to the hub check
     * page.
     */
    private void errorOpenHubNetwork() {
        isTryAgain = true;
        installText.setText(getResources().getString(R.string.localNetworkOpenError));
        hideLoading();
        noButton.setText(R.string.exit);
        button_setup.setText(R.string.installationStepTryAgain);
        noButton.setVisibility(View.VISIBLE);
        button_setup.setVisibility(View.VISIBLE);
        re_button_setup.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by both end-device pollers: it marks the page for retry, shows a type-specific image
     * and stops the progress bar.
     */
    private void errorGetEndDeviceNetworkStatus() {
        isTryAgain = true;
        switch (zigbeeDeviceType) {
            case ZIGBEEVALVE:
                installImage.setImageResource(R.drawable.link_zigbee_valve_error);
                break;
            case ZIGBEESENSOR:
                installImage.setImageResource(R.drawable.link_zigbee_sensor_begin);
                break;
        }
        installText.setText(getResources().getString(R.string.linkZigbeeDeviceFail));
        button_setup.setText(getString(R.string.installationStepTryAgain));
        button_setup.setVisibility(View.VISIBLE);
        re_button_setup.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
        load_progress_bar.setVisibility(View.GONE);
    }

    /**
     * Shows the success text and image for the type and turns the setup button into Done; since
     * isTryAgain is false, pressing it opens the follow-up dialog for the valve or sensor.
     */
    private void successLinkEndDevice() {
        switch (zigbeeDeviceType) {
            case ZIGBEEVALVE:
                installText.setText(getResources().getString(R.string.installationAddValveSuccessInstruction));
                installImage.setImageResource(R.drawable.link_zigbee_valve_complete);
                break;
            case ZIGBEESENSOR:
                installText.setText(getResources().getString(R.string.installationAddSensorSuccessInstruction));
                installImage.setImageResource(R.drawable.link_zigbee_sensor_begin);
                break;
        }
        button_setup.setVisibility(View.VISIBLE);
        button_setup.setText(getString(R.string.done));
        re_button_setup.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
        load_progress_bar.setVisibility(View.GONE);
    }

    /**
     * The cast requires the image set by initShow from linkZigbeeDeviceData to be an
     * AnimationDrawable; the buttons hide while the animation runs and the page's callback or
     * poller shows them again.
     */
    private void showAnimationView() {
        AnimationDrawable animationDrawable = (AnimationDrawable) installImage.getDrawable();
        animationDrawable.start();
        button_setup.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        re_button_setup.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        backText.setVisibility(View.GONE);
    }

    /**
     * The hub name is formatted into the message string, and OK leaves the flow for the home
     * screen.
     */
    private void dialogLinkHubError(String hubName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.zigbeeDeviceLinkToHubErrorForAndroid), hubName))
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backHomeFragment();
                    }
                });
        builder.show();
    }

    /**
     * The restart page sets no MQTT callback in initShow, so one is registered here before the
     * close command is sent to the selected hub.
     */
    private void closeHubNetwork() {
        if (pageNo == LinkZigbeeDeviceData.LinkStep.restartEndDevice.toValue()) {
            setMqttCallback();
        }
        MqttAPI.setHubNetworkClose(Hub.get(selectHubId).serial);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called after the last save attempt fails, and only swaps the image and text to the
     * no-connection view; the buttons are left as they are.
     */
    public void failReturnNetwork() {
        installImage.setImageResource(R.drawable.install_controller_reconnect);
        installText.setText(getString(R.string.homeWiFiUnconnected));
    }

    /**
     * Network API
     * Add zigbee valve to the target hub, retrying after 15 seconds on failure
     */
    private void addZigbeeValve() {
        // Saves the valve. Each failure schedules the next attempt 15 seconds later through
        // singleAddZigbeeValve and oneMoreSingleAddZigbeeValve, so a valve that keeps failing is
        // tried four times over roughly 45 seconds of waiting before the error dialog appears. Any
        // success starts the network status poller.
        newDeviceInfo.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device device) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        singleAddZigbeeValve();
                    }
                };
                // The handler is built on the main looper, so the delayed retry runs on the UI
                // thread whichever thread delivered the error.
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    private void singleAddZigbeeValve() {
        newDeviceInfo.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device device) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddZigbeeValve();
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Third attempt; its failure schedules a fourth and last save whose error shows the exception
     * dialog and the no-connection view.
     */
    private void oneMoreSingleAddZigbeeValve() {
        newDeviceInfo.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device device) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        newDeviceInfo.save(new Response.Listener<Device>() {
                            @Override
                            public void onResponse(Device device) {
                                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.showDialogException(context, error);
                                failReturnNetwork();
                            }
                        });
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Same four-attempt chain as the valve, with the standalone flag carried unchanged through
     * every retry into the sensor save.
     */
    private void addZigbeeSensor(boolean isStandalone) {
        newSensorInfo.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor sensor) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        singleAddZigbeeSensor(isStandalone);
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Second sensor attempt; a failure schedules the third 15 seconds later.
     */
    private void singleAddZigbeeSensor(boolean isStandalone) {
        newSensorInfo.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor sensor) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddZigbeeSensor(isStandalone);
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Third sensor attempt; a failure schedules the final save 15 seconds later, and that save's
     * error ends the chain with the error dialog.
     */
    private void oneMoreSingleAddZigbeeSensor(boolean isStandalone) {
        newSensorInfo.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor sensor) {
                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        newSensorInfo.save(isStandalone, new Response.Listener<Sensor>() {
                            @Override
                            public void onResponse(Sensor sensor) {
                                MyExecutorService.getInstance().execute(new GetEndDeviceNetworkStatusThread());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.showDialogException(context, error);
                                failReturnNetwork();
                            }
                        });
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(runnable, 15000);
            }
        });
    }

    /**
     * Closes the loading dialog shown by the hub check and open-network pages; the callback and
     * the pollers both call it once their wait ends.
     */
    public void hideLoading() {
        SpriteUtils.hideDialog(pd);
    }
}
