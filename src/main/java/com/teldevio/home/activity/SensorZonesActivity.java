/*
 * Shows a list of zones for choosing the sensor's master zone and returns the tapped zone's name
 * and id with result code 1. The currently chosen master zone id and the list of selected zone ids
 * come from the intent and are passed to SensorZonesAdapter.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.SensorZonesAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class SensorZonesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListViewForScrollView setting_programs_zones_list;
    SensorZonesAdapter adapter;
    long longSelectedZone;
    List<Long> selectedZoneId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_zones);
        // Defaults to 0 when the caller passes no master zone id.
        longSelectedZone = getIntent().getLongExtra(getString(R.string.intent_key_select_master_zone), 0);
        selectedZoneId = (List<Long>) getIntent().getSerializableExtra(getString(R.string.intent_key_selected_zone));
        initView();
    }

    private void initView() {
        bindCancel();
        setTitle(getString(R.string.sensorSettingMasterZoneCell));
        setting_programs_zones_list = (ListViewForScrollView) findViewById(R.id.setting_program_zones_list);
        // Unboxes the id list into a primitive array, the form the adapter's constructor takes.
        long[] selectedId = new long[selectedZoneId.size()];
        for (int i = 0; i < selectedZoneId.size(); i++){
            selectedId[i] = selectedZoneId.get(i).longValue();
        }
        adapter = new SensorZonesAdapter(longSelectedZone, selectedId);
        setting_programs_zones_list.setAdapter(adapter);
        setting_programs_zones_list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is cast to Zone and read for its name and id.
        final Zone zone = (Zone) adapter.getItem(position);
        final Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_request_data), zone.getName());
        intent.putExtra(getString(R.string.intent_key_request_data_id), zone.id);
        setResult(1, intent);
        finish();
    }
}
