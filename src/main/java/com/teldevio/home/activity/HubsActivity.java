/*
 * Shows every hub in a single-row grid and, below it, the zigbee devices and sensors linked to the
 * selected hub. On every resume, and whenever a MessageEvent with the hub-reload string arrives,
 * the hub list is reloaded and the first hub is selected. HubDetailsActivity posts that message
 * after an update or removal. Tapping a grid cell changes the selection and rebuilds the linked
 * list. The adapter's button callback opens HubDetailsActivity for that hub's id. The activity
 * stays registered with EventBus from onCreate to onDestroy.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.HubAdapter;
import com.teldevio.home.adapter.LinkedZigbeeDeviceListAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.LinkedZigbeeDevicesInfo;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HubsActivity extends BaseActivity implements HubAdapter.EnterDetailsView {

    private static final String TAG = "HubsActivity";

    HubAdapter adapter;
    LinkedZigbeeDeviceListAdapter zigbeeDeviceAdapter;
    /**
     * When the reloaded list is empty this keeps its previous value, but it is then not used
     * because the linked list is only rebuilt when hubs exist.
     */
    Hub currentHub;
    List<Hub> mHubList;
    /**
     * Cleared and refilled on each rebuild, although a new adapter is also created every time.
     */
    List<LinkedZigbeeDevicesInfo> linkedZigbeeDevices = new ArrayList<>();
    GridView hub_items;
    /**
     * Looked up only inside showLinkedZigbeeDevices, so it stays null until a hub has been shown
     * at least once.
     */
    ListViewForScrollView linked_item_list;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_list);
        hub_items = (GridView) findViewById(R.id.hub_items);
        scrollView = (ScrollView) findViewById(R.id.hub_scrollview);

        setTitle(getString(R.string.settingHubCell));
        bindExit();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is used directly, so Hub.get() must not return null.
        mHubList = Hub.get();
        if (mHubList.size() > 0) {
            currentHub = mHubList.get(0);
        }
        initView();
    }

    /**
     * Delivered on the main thread because initView changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        if (event.getMessage().equals(getString(R.string.intent_need_load_hub_view))) {
            mHubList = Hub.get();
            if (mHubList.size() > 0) {
                currentHub = mHubList.get(0);
            }
            initView();
        }
    }

    private void initView() {
        adapter = new HubAdapter(this, mHubList);
        if (mHubList.size() > 0) {
            adapter.setSelection(0);
        }
        ViewGroup.LayoutParams params = hub_items.getLayoutParams();
        // The grid is 330 dp per hub plus 14 dp. If that total is narrower than the screen width
        // minus 14 dp, the extra 14 dp is dropped. For example, if dip2px gives 660 px for 330 dp
        // and 28 px for 14 dp on a 1080 px screen, one hub gives 688, which is less than 1052, so
        // the width becomes 660. Two hubs give 1348, so that width is kept.
        params.width = DensityUtil.dip2px(this, 330) * mHubList.size() + DensityUtil.dip2px(this, 14);
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        if (params.width < (screenWidth - DensityUtil.dip2px(this, 14))) {
            params.width = DensityUtil.dip2px(this, 330) * mHubList.size();
        }
        hub_items.setLayoutParams(params);
        // One column per hub keeps every hub in a single row.
        hub_items.setNumColumns(mHubList.size());
        hub_items.setAdapter(adapter);
        adapter.enterDetailsView(this);
        hub_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selection, long id) {
                adapter.setSelection(selection);
                currentHub = mHubList.get(selection);
                adapter.notifyDataSetChanged();
                showLinkedZigbeeDevices();
            }
        });

        // With no hubs, the linked list is emptied only if its view was found during an earlier
        // call.
        if (mHubList.size() > 0) {
            showLinkedZigbeeDevices();
        } else if (linked_item_list != null) {
            linkedZigbeeDevices.clear();
            zigbeeDeviceAdapter = new LinkedZigbeeDeviceListAdapter(linkedZigbeeDevices);
            linked_item_list.setAdapter(zigbeeDeviceAdapter);
        }
    }

    private void showLinkedZigbeeDevices() {
        linkedZigbeeDevices.clear();
        // Devices are added before sensors, both taken from the selected hub's arrays.
        linkedZigbeeDevices.addAll(LinkedZigbeeDevicesInfo.getCurrentHubLinkedDevices(currentHub.devices));
        linkedZigbeeDevices.addAll(LinkedZigbeeDevicesInfo.getCurrentHubLinkedSensors(currentHub.sensors));
        linked_item_list = (ListViewForScrollView) findViewById(R.id.linked_item_list);
        zigbeeDeviceAdapter = new LinkedZigbeeDeviceListAdapter(linkedZigbeeDevices);

        linked_item_list.setAdapter(zigbeeDeviceAdapter);
    }

    @Override
    public void onClickButton(long id) {
        Intent intent = new Intent();
        intent.setClass(this, HubDetailsActivity.class);
        // The id comes from the adapter and is read by HubDetailsActivity with Hub.get.
        intent.putExtra(getString(R.string.intent_key_common_hub_id), id);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
