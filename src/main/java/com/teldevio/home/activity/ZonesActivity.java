/*
 * Shows the current device group's zones in two lists, enabled zones first and disabled zones
 * second, each with a pair of header views shown only when that list has entries. The lists are
 * refilled in onStart, so changes made in ZoneDetailsActivity appear on return, and tapping a zone
 * opens those details while forwarding zoneSource. When opened from an install flow, a finish
 * button replaces the back button; it reloads the device group and then opens the user manual for
 * the group's product type whether the reload succeeds or fails.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.ZoneAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller set up sub-page the zone`s list
 */

public class ZonesActivity extends BaseActivity {
    Context context;
    ListViewForScrollView zones_list1, zones_list2;
    ZoneAdapter zonesAdapter1, zonesAdapter2;
    /**
     * Enabled zones, shown by zones_list1.
     */
    List<Zone> listTrue = new ArrayList<>();
    /**
     * Disabled zones, shown by zones_list2.
     */
    List<Zone> listFalse = new ArrayList<>();
    //Finish the installation of controller settings Finish button
    ImageButton top_finish_all;
    /**
     * Compared with the two install-flow names to choose between the finish and back buttons, and
     * passed on to zone details.
     */
    String zoneSource = null;
    /**
     * Header views: 1 and 2 belong to the enabled list, 3 and 4 to the disabled list.
     */
    View zones_view1, zones_view2, zones_view3, zones_view4;
    private String reloadSchedule = null;
    /**
     * Finish button progress
     */
    private MaterialDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones);

        context = this;
        initView();
        //get the parameter - from the installation device page of the device setting page
        zoneSource = getIntent().getStringExtra("zoneSource");
        // Both install-device sources show the finish button; any other or missing source gets a
        // back button that only finishes this page.
        if (zoneSource != null && (
                zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromInstallDevice.name())
                        || zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromSettingInstallDevice.name()))) {//when from the installation device page for zone setup
            top_finish_all.setVisibility(View.VISIBLE);
        } else {
            ImageView top_back = (ImageView) findViewById(R.id.top_back);
            top_back.setVisibility(View.VISIBLE);
            top_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                }
            });
        }
        // initList comes after initView because it attaches listeners to the views that initView
        // binds.
        initList();
    }

    @Override
    protected void onStart() {
        // Reloading in onStart rather than in onCreate refreshes the lists each time the page
        // returns to the front.
        initDate();
        super.onStart();
    }

    private void initList() {
        zones_list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, ZoneDetailsActivity.class);
                if (zoneSource != null) {
                    intent.putExtra("zoneSource", zoneSource);
                }

                intent.putExtra("zone_id", listTrue.get(position).id);
                // zoneNo is sent only for enabled zones.
                intent.putExtra("zoneNo", String.valueOf(1));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        zones_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, ZoneDetailsActivity.class);
                intent.putExtra("zone_id", listFalse.get(position).id);
                if (zoneSource != null) {
                    intent.putExtra("zoneSource", zoneSource);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

            }
        });
        top_finish_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog cannot be dismissed by tapping outside and stays up until
                // the group reload answers.
                progress = new MaterialDialog.Builder(context).content(R.string.homeLoading).progress(true,
                        0).canceledOnTouchOutside(false).show();

                backToUserManual();
            }
        });
    }

    private void initDate() {

        listTrue.clear();
        listFalse.clear();
        CurrentDeviceGroup group = CurrentDeviceGroup.getCurrent();
        // Without a current device group both lists stay empty and all four header views remain
        // hidden.
        if (group != null) {
            listTrue.addAll(Zone.getEnabledZones());
            listFalse.addAll(Zone.getDisabledZones());
        }
        zones_view1.setVisibility(View.GONE);
        zones_view2.setVisibility(View.GONE);
        zones_view3.setVisibility(View.GONE);
        zones_view4.setVisibility(View.GONE);
        if (!listTrue.isEmpty()) {
            zones_view1.setVisibility(View.VISIBLE);
            zones_view2.setVisibility(View.VISIBLE);
        }
        if (!listFalse.isEmpty()) {
            zones_view3.setVisibility(View.VISIBLE);
            zones_view4.setVisibility(View.VISIBLE);
        }

        // The adapters were built over listTrue and listFalse, so they are invalidated once those
        // lists are refilled.
        zonesAdapter1.notifyDataSetInvalidated();
        zonesAdapter2.notifyDataSetInvalidated();
    }

    private void initView() {
        setTitle(getString(R.string.settingZonesCell));
        zones_list1 = (ListViewForScrollView) findViewById(R.id.zones_list1);
        zonesAdapter1 = new ZoneAdapter(listTrue, context);
        zones_list1.setAdapter(zonesAdapter1);

        zones_list2 = (ListViewForScrollView) findViewById(R.id.zones_list2);
        zonesAdapter2 = new ZoneAdapter(listFalse, context);
        zones_list2.setAdapter(zonesAdapter2);

        top_finish_all = (ImageButton) findViewById(R.id.top_finish_all);

        zones_view1 = findViewById(R.id.zones_view1);
        zones_view2 = findViewById(R.id.zones_view2);
        zones_view3 = findViewById(R.id.zones_view3);
        zones_view4 = findViewById(R.id.zones_view4);
        // permissionSetting runs after both lists are bound because it may disable them.
        permissionSetting();
    }


    /**
     * set permission
     */
    private void permissionSetting() {
        CurrentDeviceGroup deviceGroup = CurrentDeviceGroup.getCurrent();
        if (deviceGroup == null) {
            return;
        }
        // A PLAYER share relationship disables both lists, so no zone can be opened.
        if (deviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            zones_list1.setEnabled(false);
            zones_list2.setEnabled(false);
        }
    }

    private void backToUserManual() {
        // The success and error callbacks both dismiss the progress dialog and continue, so a
        // failed reload still leads to the user manual.
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                progress.dismiss();
                gotoUserManual();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                gotoUserManual();
            }
        });
    }

    private void gotoUserManual() {
        Intent intent = new Intent(this, UserManualActivity.class);
        intent.putExtra("from_install", true);
        // CLEAR_TOP closes any activities above an existing UserManualActivity in the task instead
        // of stacking another one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Product type defaults to CONTROLLER; SENSOR, PIXIE and PUMP groups map to SENSOR, VALVE
        // and PUMP, and a missing group or any other device type keeps CONTROLLER.
        ProductType type = ProductType.CONTROLLER;
        CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
        if (current != null) {
            if (current.device_type == DeviceGroup.GroupSerial.SENSOR)
                type = ProductType.SENSOR;
            else if (current.device_type == DeviceGroup.GroupSerial.PIXIE)
                type = ProductType.VALVE;
            else if (current.device_type == DeviceGroup.GroupSerial.PUMP)
                type = ProductType.PUMP;
        }
        intent.putExtra(getString(R.string.support_intent_product_category), type.index);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }


}
