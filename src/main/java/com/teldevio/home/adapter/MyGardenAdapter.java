/*
 * Supplies zone rows for the current device group, using the standalone item layout when the group
 * is virtual and the normal layout otherwise. The zone list is filled once in the constructor and
 * rebuilt from the current group on each notifyDataSetChanged. Callers refresh the data by calling
 * that method rather than by editing the list.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.view.GardenItemView;
import com.teldevio.home.view.GardenItemViewNormal;

import java.util.ArrayList;
import java.util.List;

public class MyGardenAdapter extends BaseAdapter {
	private static final String TAG = "MyGardenAdapter";

	private Context mContext;
	List<Zone> allZone = new ArrayList<>();
	private CurrentDeviceGroup currentDeviceGroup;


	public MyGardenAdapter(Context context) {
		mContext = context;
		allZone.clear();
		currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		if (currentDeviceGroup != null) {
			allZone.addAll(Zone.getEnabledZones());
		}
	}

	@Override
	public int getCount() {
		return allZone.size();
	}

	@Override
	public Object getItem(int position) {
		return allZone.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the same view type, decided by the group rather than the position, so a
		// recycled view always matches the branch getView takes. Two types are declared so the
		// list keeps separate recycling pools if the group changes kind.
		return currentDeviceGroup.isVirtual() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Zone zone = allZone.get(position);
		GardenItemView view;
		if (currentDeviceGroup.isVirtual()) {
			if (convertView == null) {
				view = new GardenItemView(mContext, R.layout.item_garden_standalone, null);
			} else {
				view = (GardenItemView) convertView;
			}
		} else {
			if (convertView == null) {
				view = new GardenItemViewNormal(mContext, R.layout.item_garden_normal, null);
			} else {
				view = (GardenItemViewNormal) convertView;
			}
		}
		view.setView(zone);
		view.setupBasicMoisture(zone);
		view.setupWaterTime(zone, currentDeviceGroup.isBle());
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// The list is cleared and reloaded before super is called, so the list view sees the new
		// count when it asks for it again.
		allZone.clear();
		currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		if (currentDeviceGroup != null) {
			allZone.addAll(currentDeviceGroup.getEnabledZones());
		}
		super.notifyDataSetChanged();
	}
}
