/*
 * Feeds device groups into rows built from the custom info-window layout, each showing the group's
 * image, name, a formatted customer line and how long ago it was last active. The list is swapped
 * through setDeviceGroupList or updateListView, each followed by a redraw, and views are recycled
 * through a ViewHolder kept in each row's tag. Before the age is computed, the current time is
 * moved back by the device's zone and daylight offsets.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.utils.DateStringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceMapAdapter extends BaseAdapter {
	private Context mContext;

	private List<DeviceGroup> deviceList;

	public DeviceMapAdapter(List<DeviceGroup> devices, Context mContext) {
		this.deviceList = devices;
		this.mContext = mContext;
	}

	/**
	 * Stores the given list by reference, null included, and triggers a redraw.
	 */
	public void setDeviceGroupList(List<DeviceGroup> list) {
		this.deviceList = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Null becomes an empty list, so the adapter then reports zero rows.
	 */
	public void updateListView(List<DeviceGroup> list) {
		if (list != null) {
			deviceList = list;
		} else {
			deviceList = new ArrayList<DeviceGroup>();
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the group's own id rather than its position.
		return deviceList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_custom_info_window, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		DeviceGroup deviceGroup = deviceList.get(position);

		holder.deviceImg.setImageResource(deviceGroup.getImageRes());
		holder.deviceName.setText(deviceGroup.name);
		// The customer line is written only when the group has a non-empty customer, and cleared otherwise.
		if (!TextUtils.isEmpty(deviceGroup.customer())) {
			// The customer name fills the localized customer format string.
			holder.deviceCustomer.setText(String.format(mContext.getString(R.string.deviceCustomerFormat), deviceGroup.customer()));
		} else {
			holder.deviceCustomer.setText("");
		}
		// Shift local time back to UTC to compare with the UTC last-active time
		Calendar c = Calendar.getInstance();
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET);
		// Example: a zone offset of 3,600,000 ms plus a DST offset of 3,600,000 ms moves the
		// calendar back 7,200,000 ms, two hours, before the difference is taken.
		c.add(Calendar.MILLISECOND, -(dstOffset + zoneOffset));
		long currentTime = c.getTimeInMillis();

		// Read once and null-checked; null shows the "last report unavailable" text.
		Date lastUpdateTime = deviceGroup.last_active().utc;
		if (lastUpdateTime != null) {
			// Milliseconds are divided by 1000 and truncated, so 59,999 ms gives 59 seconds.
			long diffSeconds = (currentTime - lastUpdateTime.getTime()) / 1000;
			// Hyphens in the DateStringUtil text become spaces, and the localized "ago" word is
			// appended.
			String updateText = DateStringUtil.getTimeString(diffSeconds, mContext).replace("-", " ") + " " + mContext.getString(R.string.commonAgo);
			holder.deviceUpdateTime.setText(String.format(mContext.getString(R.string.deviceUpdateTime), updateText));
		} else {
			holder.deviceUpdateTime.setText(mContext.getString(R.string.sensorSettingLastReportUnavailableTitle));
		}
		return convertView;
	}

	public class ViewHolder {
		TextView deviceCustomer;
		ImageView deviceImg;
		TextView deviceName;
		TextView deviceUpdateTime;

		public ViewHolder(View itemView) {
			deviceCustomer = (TextView) itemView.findViewById(R.id.device_customer);
			deviceImg = (ImageView) itemView.findViewById(R.id.device_img);
			deviceName = (TextView) itemView.findViewById(R.id.device_name);

			deviceUpdateTime = (TextView) itemView.findViewById(R.id.device_update_time);

		}
	}
}
