/*
 * Lets the user pick a set of zones and returns their ids to the calling screen. The starting
 * selection arrives in the intent as a serializable list of ids, and initData builds the list of
 * choices. The adapter is given both lists and onItemClick edits the same zoneIDs list, so the
 * checkmarks and the result stay in step. Pressing the back arrow or the back key calls setIntent,
 * which puts that list into the result with code 1 and finishes.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.ProgramZonesAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.view.ListViewForScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProgramZonesActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private ListViewForScrollView setting_program_zones_list;
    private ProgramZonesAdapter adapter;
    private ImageView view;
    private List<Zone> zones = new ArrayList<>();
    /**
     * Replaced in onCreate by the list from the intent and shared by reference with the adapter,
     * so every edit here is what the adapter and the returned result see.
     */
    private List<Long> zoneIDs = new ArrayList<>();
    /**
     * When true, the choices are narrowed to zones a sensor may use and at most three can be
     * selected.
     */
    private boolean forSensorZones = false;//  for 多区域


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_program_zones);

        zoneIDs = (List<Long>) getIntent().getSerializableExtra(getString(R.string.intent_key_selected_zone));
        forSensorZones = getIntent().getBooleanExtra(getString(R.string.key_sensor_multi_zones),false);

        initData();

        initView();

    }

    private void initData() {
        zones.clear();
        if (forSensorZones) {
            //控制器界面对传感器多区域选择

            Sensor sensor = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
            // A zone qualifies if it is already bound to this sensor or has no sensor at all;
            // zones bound to other sensors are left out.
            for (Zone z : Zone.getEnabledZones()) {
                //没有传感器的区域和已绑定传感器的区域
                if (sensor.zones.length > 0) {
                    for (long id : sensor.zones)
                        if (z.id == id)
                            zones.add(z);
                }
                if (!z.hasSensor())
                    zones.add(z);
            }

        } else {
            //普通程序选择区域
            zones.addAll(Zone.getEnabledZones());
        }

    }

    private void initView() {

        if (CurrentDeviceGroup.getCurrent().isVirtual()) {
            setTitle(getString(R.string.settingSensorsCell));
        } else {
            setTitle(getString(R.string.settingZonesCell));
        }

        view = (ImageView) findViewById(R.id.top_back);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntent();
            }
        });


        setting_program_zones_list = (ListViewForScrollView) findViewById(R.id.setting_program_zones_list);
        adapter = new ProgramZonesAdapter(zones,zoneIDs);
        setting_program_zones_list.setAdapter(adapter);
        setting_program_zones_list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's checkmark visibility is the selection state: visible means the zone id is in
        // zoneIDs, so this tap removes it.
        ProgramZonesAdapter.ViewHolder holder = (ProgramZonesAdapter.ViewHolder) view.getTag();
        long zone_id = zones.get(position).id;
        if (holder.item_program_zones_image1.getVisibility() == View.VISIBLE) {//  删除选中的区域
            // The stored Long is unboxed to a long for the comparison, and only the first match is
            // removed.
            for (int i = 0, j = zoneIDs.size(); i < j; i++) {
                if(zoneIDs.get(i) == zone_id){
                    zoneIDs.remove(i);
                    holder.item_program_zones_image1.setVisibility(View.GONE);
                    break;
                }
            }

        } else {//  添加选中的区域

            if (forSensorZones){
                //控制器界面对传感器多区域选择 选中最多三个区域，不点确定的情况下，再去取消，再去选择,三条的限制还在
                if (zoneIDs.size() < 3){
                    zoneIDs.add(zone_id);
                }else{
                    return ;
                }
            }else {//普通程序
                zoneIDs.add(zone_id);
            }
            holder.item_program_zones_image1.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setIntent();
        }
        // setIntent has already set the result and called finish; the key still gets its default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    private void setIntent() {
        Intent intent = new Intent();
        // The whole list is returned, even when it is empty.
        intent.putExtra(getString(R.string.intent_key_request_data),(Serializable) zoneIDs);
        setResult(1, intent);
        finish();
    }


}
