/*
 * Shows one hub, found by the id in the starting intent, and lets the user rename it, change its
 * Wi-Fi or remove it. Renaming takes two steps: the name row opens EditTextActivity, whose result
 * only updates the on-screen text. The title-bar save button then copies that text into the hub
 * and sends an update. Removal is refused while the hub still has devices or sensors; otherwise it
 * asks for confirmation and destroys the hub. A successful update or removal posts the hub-reload
 * EventBus message that HubsActivity listens for, then finishes.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class HubDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the name editor; onActivityResult matches on it to apply the returned name.
     */
    public static final int HUB_NAME = 1;
    private TextView name_text;
    private TextView serial_number;
    private TextView version;
    private TextView sw_version_wifi;
    private TextView sw_version_zigbee;
    private TextView hub_last_active;
    private TextView hub_change_wifi_text;

    private RelativeLayout hub_name;
    private RelativeLayout hub_change_wifi;
    private RelativeLayout hub_remove;
    /**
     * Null when the id from the intent matches no hub.
     */
    private Hub currentHub;
    private Context context;
    /**
     * A single dialog, built once in onCreate, is reused for both the update call and the destroy
     * call.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_details);
        context = this;

        Intent intent = getIntent();
        // A missing extra gives -1, which is passed to Hub.get like any other id.
        long hubID = intent.getLongExtra(getString(R.string.intent_key_common_hub_id), -1);
        currentHub = Hub.get(hubID);
        // If no hub is found, onCreate returns before the title, listeners, views and
        // progressDialog are set up. Nothing on the screen then responds to taps.
        if (currentHub == null) return;

        // Built but not shown here; each server call sets its content and shows it.
        progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .build();

        setTitle(getString(R.string.settingHubCell));
        // The activity itself handles the save tap, which arrives in onClick under the
        // top_right_text id and calls update().
        setRightText(getString(R.string.save), this);
        bindExit();
        // initView binds the text views that initData then fills, so this order is required.
        initView();
        initData();
    }

    private void initView() {
        hub_name = (RelativeLayout) findViewById(R.id.hub_name);
        hub_change_wifi = (RelativeLayout) findViewById(R.id.hub_change_wifi);
        hub_remove = (RelativeLayout) findViewById(R.id.hub_remove);
        name_text = (TextView) findViewById(R.id.name_text);
        serial_number = (TextView) findViewById(R.id.serial_number);
        version = (TextView) findViewById(R.id.version);
        sw_version_wifi = (TextView) findViewById(R.id.sw_version_wifi);
        sw_version_zigbee = (TextView) findViewById(R.id.sw_version_zigbee);
        hub_last_active = (TextView) findViewById(R.id.hub_last_active);
        hub_change_wifi_text = (TextView) findViewById(R.id.hub_change_wifi_text);

        hub_name.setOnClickListener(this);
        hub_change_wifi.setOnClickListener(this);
        hub_remove.setOnClickListener(this);
    }

    private void initData() {
        name_text.setText(currentHub.name);
        serial_number.setText(currentHub.serial);
        version.setText(currentHub.version);
        sw_version_wifi.setText(currentHub.sw_version_wifi);
        sw_version_zigbee.setText(currentHub.sw_version_zigbee);
        // A hub with no last_active value shows the "unavailable" string instead of a date.
        if (currentHub.last_active != null) {
            hub_last_active.setText(DateStringUtil.getFullStringFromDateTime(currentHub.last_active.local_date, currentHub.last_active.local_time));
        } else {
            hub_last_active.setText(getString(R.string.sensorSettingLastReportUnavailableTitle));
        }
    }


    @Override
    public void onClick(View v) {
        // Only the hub_name case uses this intent; the Wi-Fi case builds its own.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.hub_change_wifi:
                // Opens the installation flow in changeProductWifi mode over a BLE connection for
                // a HUB product. It passes the hub's model, the hub object itself and a page
                // number of 3.
                InstallControllerData.InstallationType changeProductWifi = InstallControllerData.InstallationType.changeProductWifi;
                ProductType hub = ProductType.HUB;
                InstallControllerData.InstallationConnectType bleConnect = InstallControllerData.InstallationConnectType.bleConnect;
                Intent infoIntent = new Intent(this, InstallationControllerActivity.class);
                infoIntent.putExtra(getString(R.string.intent_key_step_type), changeProductWifi.name());
                infoIntent.putExtra(getString(R.string.intent_key_product_type), hub.name());
                infoIntent.putExtra(getString(R.string.intent_key_connect_type), bleConnect.name());
                infoIntent.putExtra(getString(R.string.intent_key_product_model), currentHub.model);
                infoIntent.putExtra(getString(R.string.intent_key_hub), currentHub);
                infoIntent.putExtra(getString(R.string.intent_key_page_num), 3);
                startActivity(infoIntent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.top_right_text:
                update();
                break;
            case R.id.hub_name:
                intent.setClass(this, EditTextActivity.class);
                // Passes the displayed name, not currentHub.name, so a rename not yet saved is
                // what the editor starts from.
                intent.putExtra(getString(R.string.intent_key_common_message), name_text.getText().toString().trim());
                startActivityForResult(intent, HUB_NAME);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.hub_remove:
                if (currentHub == null) return;
                // The hub can only be removed when it has no devices and no sensors. For example,
                // 2 devices and 0 sensors gives 2 > 0, so the refusal dialog is shown.
                if (currentHub.devices.length + currentHub.sensors.length > 0) {
                    new MaterialDialog.Builder(context)
                            .content(R.string.hubSettingRemoveFailOnZigbeeDevice)
                            .positiveText(R.string.okay)
                            .show();

                } else {
                    new MaterialDialog.Builder(context)
                            .content(R.string.hubSettingRemoveConfirm)
                            .negativeText(R.string.cancel)
                            .positiveText(R.string.okay)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The content is reset because the same dialog instance is
                                    // shared with update().
                                    progressDialog.setContent(getString(R.string.homeLoading));
                                    progressDialog.show();
                                    currentHub.destroy(new Response.Listener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {
                                                progressDialog.dismiss();
                                                ToastUtil.Show(context, getString(R.string.commonSuccess));
                                                // Tells HubsActivity to reload its hub list before
                                                // this screen closes.
                                                EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_load_hub_view)));
                                                finish();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                progressDialog.dismiss();
                                                ToastUtil.showException(context, error);
                                            }
                                        }
                                    );
                                }
                            }).show();
                }
                break;
        }
    }

    private void update() {
        if (currentHub == null) return;

        // The name comes from the text view, which holds either the original name or the last
        // EditTextActivity result.
        String hub_name = name_text.getText().toString().trim();
        // The hub object is changed before the request is sent, so it still holds the new name if
        // the update fails.
        currentHub.name = hub_name;
        progressDialog.setContent(getString(R.string.homeLoading));
        progressDialog.show();
        currentHub.update(
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                        progressDialog.dismiss();
                        EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_load_hub_view)));
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        ToastUtil.showException(context, error);
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result, for example when the editor closes without sending data, leaves the name
        // unchanged. The resultCode is not checked, so any result that carries data is applied.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case HUB_NAME:
                // The new name is only shown here; it reaches the server when save calls update().
                name_text.setText(data.getStringExtra((getString(R.string.intent_key_request_data))));
                break;

        }
    }
}
