/*
 * Shows every device group as a tile with its name and image, and marks the one whose id matches
 * the current device group with a selection image. The list comes from DeviceGroup.get() once, at
 * construction, and the adapter has no method to replace it. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.teldevio.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup;

import java.util.List;

public class HomeTopAdapter extends BaseAdapter {
	List<DeviceGroup> deviceGroups;

	public HomeTopAdapter() {
		super();
		// Taken once; later changes reach the view only if made to this same list.
		deviceGroups = DeviceGroup.get();
	}

	@Override
	public int getCount() {
		return deviceGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			// The adapter holds no context, so the inflater comes from the parent view.
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_home_top_adapter, parent, false);
			viewHolder.item_home_top_text = (TextView) convertView.findViewById(R.id.item_home_top_text);
			viewHolder.item_home_top_image = (ImageView) convertView.findViewById(R.id.item_home_top_image);
			viewHolder.item_home_top_select = (ImageView) convertView.findViewById(R.id.item_home_top_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DeviceGroup deviceGroup = deviceGroups.get(position);
		viewHolder.item_home_top_text.setText(deviceGroup.name);

		CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
		// Virtual groups always use the sensor image; others use the group's own image resource.
		if (deviceGroup.isVirtual()) {
			viewHolder.item_home_top_image.setBackgroundResource(R.drawable.sensor_image);
		} else {
			viewHolder.item_home_top_image.setBackgroundResource(deviceGroup.getImageRes());
		}
		// The mark shows only when a current group exists and its id equals this group's id;
		// otherwise it is GONE, which also clears it on recycled rows.
		if (current != null && current.id == deviceGroup.id) {
			viewHolder.item_home_top_select.setVisibility(View.VISIBLE);
		} else {
			viewHolder.item_home_top_select.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView item_home_top_text;
		public ImageView item_home_top_image;
		public ImageView item_home_top_select;
	}

}
