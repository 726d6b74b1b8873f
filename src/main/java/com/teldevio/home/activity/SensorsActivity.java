/*
 * Shows the current device group's sensors in a list, opens a sensor's details on tap, and in edit
 * mode deletes a sensor after the user confirms. onCreate builds the views and the adapter once
 * over the shared sensorData list. onStart refills that list each time the screen becomes visible,
 * so it is current again after returning from the details screen. The top-right text toggles edit
 * mode, and the adapter calls back onClickButton when a row's delete control is pressed. A
 * successful delete reloads the list, refetches the index through WebAPI and posts an EventBus
 * message so other screens can update.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.SensorAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SensorsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SensorAdapter.OnsetDelete {
    ListViewForScrollView setting_sensor_list;
    Context context;
    /**
     * The adapter is built over this exact list object, so it is cleared and refilled in place and
     * never replaced; a new list would leave the adapter showing stale rows.
     */
    List<Sensor> sensorData = new ArrayList<>();
    CurrentDeviceGroup currentDeviceGroup;
    SensorAdapter sensorAdapter;
    LinearLayout setting_sensor_add;
    TextView setting_sensor_add_text, top_right_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restrictions);
        initView();

    }

    @Override
    protected void onStart() {
        super.onStart();
        initSensors();
    }

    /**
     * Refills sensorData from Sensor.get() only when a current device group exists; with no group
     * the list is just left empty.
     */
    private void initSensors() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // Clearing first keeps repeated onStart calls from appending duplicate entries.
        sensorData.clear();
        if (currentDeviceGroup != null) {
            sensorData.addAll(Sensor.get());
            sensorAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        context = this;
        bindExit();
        setTitle(getString(R.string.settingSensorsCell));

        top_right_text = findViewById(R.id.top_right_text);
        top_right_text.setText(getString(R.string.edit));
        top_right_text.setOnClickListener(this);

        setting_sensor_list = findViewById(R.id.setting_restrictions_list);
        sensorAdapter = new SensorAdapter(sensorData);
        setting_sensor_list.setAdapter(sensorAdapter);
        setting_sensor_list.setOnItemClickListener(this);
        sensorAdapter.setOnDelete(this);

        setting_sensor_add = findViewById(R.id.setting_restrictions_add);
        setting_sensor_add_text = findViewById(R.id.setting_restriction_add_text);

        permissionSetting();


    }

    /**
     * Hides the add row and its label in every case; with no current group it returns before the
     * ownership check.
     */
    private void permissionSetting() {
        setting_sensor_add.setVisibility(View.GONE);
        setting_sensor_add_text.setVisibility(View.GONE);

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        // 非Owner無法修改
        if (currentDeviceGroup.relationship() != Share.ShareRelationship.OWNER) {
            setRightText("", null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_text:
                //點選後變成編輯狀態
                String editString = top_right_text.getText().toString().trim();
                // The mode is read back from the label instead of a field, so the label must hold
                // exactly the edit or done string for the toggle to work.
                if (editString.equals(getString(R.string.edit))) {
                    top_right_text.setText(getString(R.string.done));
                    sensorAdapter.openSwitch(true);
                    // Item clicks are detached while editing so that tapping a row to delete it
                    // doesn't also open the details screen.
                    setting_sensor_list.setOnItemClickListener(null);
                } else {
                    //結束編輯狀態
                    setting_sensor_list.setOnItemClickListener(this);
                    top_right_text.setText(getString(R.string.edit));
                    sensorAdapter.openSwitch(false);
                }
                break;
        }
    }

    /**
     * position indexes sensorData directly, which matches the row order because the adapter
     * displays the same list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context, SensorDetailsActivity.class);
        intent.putExtra(getString(R.string.intent_key_common_sensor_id), sensorData.get(position).id);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Called by the adapter's delete control; it only asks for confirmation, and cancel closes the
     * dialog with no action.
     */
    @Override
    public void onClickButton(final int position) {
        final Sensor sensor = sensorData.get(position);
        AlertDialog.Builder builderEdit = new AlertDialog.Builder(this);
        builderEdit.setMessage(getString(R.string.sensorSettingDeleteSensorMsg));
        builderEdit.setNegativeButton(getString(R.string.cancel), null);
        builderEdit.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For a virtual group, getProgramOccupy gives the titles of programs using the
                // sensor's master_zone; if any exist the delete is refused and they are listed.
                // Non-virtual groups skip this check.
                List<String> title = ViewUtil.getProgramOccupy(sensor.master_zone, currentDeviceGroup);
                if (currentDeviceGroup.isVirtual() && title.size() != 0) {
                    ViewUtil.showDialog(title, context, getString(R.string.sensorDeleteFailOnReminder));
                } else {
                    sensor.destroy(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            // Reloading first drops the deleted sensor from the list before the
                            // index request returns.
                            initSensors();
                            // If a virtual group has no sensors left, the index is loaded with -1L
                            // and a delete-device event is posted; otherwise the group's own index
                            // is reloaded and a zone-update event posted. The success toast
                            // appears only after the index load succeeds.
                            if (currentDeviceGroup.isVirtual() && currentDeviceGroup.getSensors().size() < 1) {
                                WebAPI.loadIndex(-1L, result -> {
                                    EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_key_delete_device)));
                                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                                }, error -> ToastUtil.Show(context, getString(R.string.commonNetworkError)));

                            } else {
                                WebAPI.loadIndex(currentDeviceGroup.id, result -> {
                                    EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
                                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                                }, error -> ToastUtil.Show(context, getString(R.string.commonNetworkError)));

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed destroy call leaves the list untouched and reports the
                            // Volley error.
                            ToastUtil.showException(context, error);
                        }
                    });
                }
            }
        }).show();
    }
}
