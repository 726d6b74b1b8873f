/*
 * Lists devices by name with a second line that shows either the device's Wi-Fi status, as text
 * from the current device group, or its battery level with a percent sign, depending on the flag
 * given at construction.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.utils.SpriteUtils;

import java.util.List;

public class HomeInfoListAdapter extends BaseAdapter {
	List<Device> list;
	Context context;
	/**
	 * Unboxed in getView to pick the status line (true) or the battery line (false).
	 */
	Boolean isStatus;

	public HomeInfoListAdapter(List<Device> list, Context context, Boolean isStatus) {
		super();
		this.list = list;
		this.context = context;
		this.isStatus = isStatus;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent; viewHolder keeps both text views for reuse.
			convertView = View.inflate(context, R.layout.home_info_list_item, null);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			viewHolder.itemInfo = (TextView) convertView.findViewById(R.id.item_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Device currentDevcie = list.get(position);
		viewHolder.itemName.setText(currentDevcie.name);

		if (isStatus) {
			// The current device group must be set here, since it turns the device's status into
			// text.
			String deviceStatus = CurrentDeviceGroup.getCurrent().getWifiStatusString(currentDevcie.status);
			viewHolder.itemInfo.setText(deviceStatus);
		} else {
			// The value from SpriteUtils.getRealBatteryLevel gets a "%" appended.
			String batteryStr = SpriteUtils.getRealBatteryLevel(currentDevcie.battery_level) + "%";
			viewHolder.itemInfo.setText(batteryStr);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView itemName;
		TextView itemInfo;
	}
}
