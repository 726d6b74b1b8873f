/*
 * Rebuilds the list from Device.get() on every resume, and opens DeviceDetailsActivity for a
 * tapped row, passing the device's id under the intent_key_common_device_id key.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current group's devices by name; a tap opens the device's details.
 */
public class DevicesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView devices_list;
    /**
     * Kept in the same order as the adapter's names, so a row position indexes the device
     * directly; empty until onResume.
     */
    private List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        setTitle(getString(R.string.settingControllersCell));
        bindExit();
        devices_list = (ListView) findViewById(R.id.devices_list);
        devices_list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a rename or removal in the details shows here.
        devices = Device.get();
        List<String> names = new ArrayList<>();
        for (Device d : devices) {
            names.add(d.name);
        }
        // A new adapter replaces the old one on each resume instead of being updated.
        devices_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DeviceDetailsActivity.class);
        // position is valid in devices because both lists are rebuilt together in onResume.
        intent.putExtra(getString(R.string.intent_key_common_device_id), devices.get(position).id);
        startActivity(intent);
        // The details screen slides in from the right.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
