/*
 * Feeds a list view with one row per device group, showing its image, name, zip code, street, city
 * and how long ago it was last active. When built with grouping on, the row at the first index
 * holding a given customer value also shows a customer header; every other row hides it. The list
 * is replaced through setDeviceGroupList or updateListView, each followed by a redraw, and rows
 * are recycled through a ViewHolder kept in each view's tag.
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
import java.util.Date;
import java.util.List;

public class DeviceGroupListAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Fixed at construction; when false, no row ever shows the customer header.
	 */
	private boolean isGrouping;

	private List<DeviceGroup> deviceGroupList;

	/**
	 * The list is kept by reference, not copied; only updateListView swaps a null list for an
	 * empty one.
	 */
	public DeviceGroupListAdapter(List<DeviceGroup> devices, Context mContext, boolean isGrouping) {
		this.deviceGroupList = devices;
		this.mContext = mContext;
		this.isGrouping = isGrouping;
	}

	/**
	 * Stores the given list by reference, null included, then asks the attached view to redraw.
	 */
	public void setDeviceGroupList(List<DeviceGroup> deviceGroupList) {
		this.deviceGroupList = deviceGroupList;
		this.notifyDataSetChanged();
	}

	/**
	 * A null list becomes an empty one, so getCount then returns 0 instead of dereferencing null.
	 */
	public void updateListView(List<DeviceGroup> deviceList) {
		if (deviceList != null) {
			deviceGroupList = deviceList;
		} else {
			deviceGroupList = new ArrayList<DeviceGroup>();
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return deviceGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the group's own id, not its position.
		return deviceGroupList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries the holder that the else branch attached to its tag on
		// first inflation.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		DeviceGroup deviceGroup = deviceGroupList.get(position);

		if (!isGrouping) {
			holder.deviceCustomer.setVisibility(View.GONE);
		} else if (position == getFirstPosition(deviceGroup.customer())) {
			holder.deviceCustomer.setVisibility(View.VISIBLE);
			String customer = deviceGroup.customer();
			// TextUtils.isEmpty is true for null or "", so in either case the header shows the
			// group's user_name instead.
			if (TextUtils.isEmpty(deviceGroup.customer())) {
				customer = deviceGroup.user_name;
			}
			holder.deviceCustomer.setText(customer);
		} else {
			holder.deviceCustomer.setVisibility(View.GONE);
		}

		holder.deviceImg.setImageResource(deviceGroup.getImageRes());
		holder.deviceName.setText(deviceGroup.name);
		holder.deviceZipcode.setText(deviceGroup.setting.address.zipcode);
		holder.deviceStreet.setText(deviceGroup.setting.address.street);
		holder.deviceCity.setText(deviceGroup.setting.address.city);
		Date currentTime = new Date();
		// Without a last-active UTC time, the row shows the "last report unavailable" text instead
		// of an age.
		if (deviceGroup.last_active().utc != null) {
			Date lastUpdateTime = DateStringUtil.getUtcTime(deviceGroup.last_active().utc);
			// The difference is truncated to whole seconds; for example, 90,500 ms apart gives 90.
			long diffSeconds = (currentTime.getTime() - lastUpdateTime.getTime()) / 1000;
			// Hyphens in the text from DateStringUtil.getTimeString become spaces, and the
			// localized "ago" word is appended after a space before the text is put into the
			// update-time format.
			String updateText = DateStringUtil.getTimeString(diffSeconds, mContext).replace("-", " ") + " " + mContext.getString(R.string.commonAgo);
			holder.deviceUpdateTime.setText(String.format(mContext.getString(R.string.deviceUpdateTime), updateText));
		} else {
			holder.deviceUpdateTime.setText(mContext.getString(R.string.sensorSettingLastReportUnavailableTitle));
		}
		return convertView;
	}

	/**
	 * Scans from index 0 each time, so every grouped row costs a pass over the list; returns -1
	 * when no group matches, which never equals a row position.
	 */
	private int getFirstPosition(String customer) {
		for (int i = 0; i < getCount(); i++) {
			if (deviceGroupList.get(i).customer().equals(customer)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Caches the child views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView deviceCustomer;
		ImageView deviceImg;
		TextView deviceName;
		TextView deviceZipcode;
		TextView deviceStreet;
		TextView deviceCity;
		TextView deviceUpdateTime;

		public ViewHolder(View itemView) {
			deviceCustomer = (TextView) itemView.findViewById(R.id.device_customer);
			deviceImg = (ImageView) itemView.findViewById(R.id.device_img);
			deviceName = (TextView) itemView.findViewById(R.id.device_name);
			deviceZipcode = (TextView) itemView.findViewById(R.id.device_zipcode);
			deviceStreet = (TextView) itemView.findViewById(R.id.device_street);
			deviceCity = (TextView) itemView.findViewById(R.id.device_city);

			deviceUpdateTime = (TextView) itemView.findViewById(R.id.device_update_time);

		}
	}

}
