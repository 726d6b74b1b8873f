/*
 * Renders notification rows with a title, a time, an unread marker and a device icon. Rows from
 * today show a 12-hour clock time and older rows show a date. For device notifications, the icon
 * is chosen by looking the device id up across all device groups, once for its category and, for
 * valves and pumps, again for its model. Hub notifications get the hub icon and any other type
 * gets the sensor image.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.DeviceInfo;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    private Context mContext;
    private List<Notification> mList;

    public NotificationAdapter(Context context, List<Notification> data) {
        mContext = context;
        mList = data;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.view_notification, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = mList.get(position);
        holder.titleView.setText(notification.title);
        // The check is made on the local date; the time or the date is then formatted from the
        // matching local field.
        if (SpriteUtils.isToday(notification.notify_time.local_date)) {
            holder.timeView.setText(DateStringUtil.getDateString("hh:mm a",
                    notification.notify_time.local_time));
        } else {
            holder.timeView.setText(DateStringUtil.getDateString("yyyy-MM-dd",
                    notification.notify_time.local_date));
        }

        // Visibility is set both ways so a recycled row does not keep the marker left over from an
        // unread notification.
        if (notification.status == Notification.NotificationStatus.UNREAD) {
            holder.tagView.setVisibility(View.VISIBLE);
        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        if (notification.device_type == Notification.DeviceType.DEVICE) {
            // An id that is not found in any group comes back as an irrigation controller, so it
            // falls through to the controller icon.
            Device.DeviceCategory deviceCategory = sortDeviceTypes(notification.device_id);
            if (deviceCategory == Device.DeviceCategory.VALVE_TIMER) {
                String model = getDeviceModel(notification.device_id);
                // A model containing "-Z" selects the Zigbee valve icon. An unknown id gives an
                // empty model, which never contains it, so the plain valve icon is used.
                if (model.contains("-Z")){
                    holder.iconView.setImageResource(R.drawable.icon_zigbee_valve_small);
                } else{
                    holder.iconView.setImageResource(R.drawable.icon_valve_small);
                }
                
            } else if (deviceCategory == Device.DeviceCategory.PUMP) {
                String model = getDeviceModel(notification.device_id);
                // A pump model containing "Eco" gets the Eco stream icon; every other pump model,
                // including the empty string for an unknown id, gets the plain stream icon.
                if (model.contains("Eco")){
                    holder.iconView.setImageResource(R.drawable.icon_stream_eco_small);
                }else {
                    holder.iconView.setImageResource(R.drawable.icon_stream_small);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.setting_controller);
            }
        } else if (notification.device_type == Notification.DeviceType.HUB) {
            holder.iconView.setImageResource(R.drawable.icon_hub_small);
        } else {
            holder.iconView.setImageResource(R.drawable.sensor_image);
        }

        return convertView;
    }

    /**
     * Scans every device in every group in order and returns the first id match. The cost grows
     * with the total device count and is paid on each row bind.
     */
    private Device.DeviceCategory sortDeviceTypes(int deviceId) {
        for (DeviceGroup deviceGroup : DeviceGroup.get()) {
            for (DeviceInfo device : deviceGroup.devices) {
                if (device.id == deviceId) {
                    return device.category;
                }
            }
        }
        return Device.DeviceCategory.IRRIGATION_CONTROLLER;
    }

    /**
     * Runs the same scan as sortDeviceTypes, but an unmatched id yields an empty string, so
     * callers can use contains without a null check.
     */
    private String getDeviceModel(int deviceId) {
        for (DeviceGroup deviceGroup : DeviceGroup.get()) {
            for (DeviceInfo device : deviceGroup.devices) {
                if (device.id == deviceId) {
                    return device.model;
                }
            }
        }
        return "";
    }

    class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView timeView;
        View tagView;

        public ViewHolder(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.notification_icon);
            titleView = (TextView) convertView.findViewById(R.id.notification_title);
            timeView = (TextView) convertView.findViewById(R.id.notification_time);
            tagView = convertView.findViewById(R.id.notification_read_tag);
        }
    }
}
