/*
 * Shows linked Zigbee devices as list rows with name, model and status text, and picks each row's
 * icon from the status and the model. ONLINE or WATERING, STANDBY or SLEEPING, and any other
 * status map to the online, standby and offline valve icons when the model contains "PIXIE". Any
 * other model gets the small sensor icon whatever its status. getItem and getItemId return fixed
 * values, so a caller that needs a device has to take it from the list it passed in.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.LinkedZigbeeDevicesInfo;

import java.util.List;

public class LinkedZigbeeDeviceListAdapter extends BaseAdapter {
    List<LinkedZigbeeDevicesInfo> list;
    /**
     * Keeps the caller's list itself rather than a copy of it. The list must not be null, because
     * getCount reads its size directly.
     */
    public LinkedZigbeeDeviceListAdapter(List<LinkedZigbeeDevicesInfo> linkedZigbeeDevicesInfo) {
        this.list = linkedZigbeeDevicesInfo;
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
        ViewHolder viewHolder;

        // A new row is inflated and its views are looked up once; a recycled row brings its holder
        // back through the tag, so only the text and icon below are rebound.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_zigbee_device_list_adapter, null);
            viewHolder.linked_item_image = (ImageView) convertView.findViewById(R.id.linked_item_image);
            viewHolder.linked_item_name = (TextView) convertView.findViewById(R.id.linked_item_name);
            viewHolder.linked_item_model = (TextView) convertView.findViewById(R.id.linked_item_model);
            viewHolder.linked_item_status = (TextView) convertView.findViewById(R.id.linked_item_status);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.linked_item_name.setText(list.get(position).name);
        viewHolder.linked_item_model.setText(list.get(position).model);
        viewHolder.linked_item_status.setText(list.get(position).status);
        // The status checks put the constant first, so a null status reaches the final branch
        // instead of throwing; the model must still be non-null for contains. For example, status
        // SLEEPING with a model containing PIXIE selects the standby valve icon.
        if ("ONLINE".equals(list.get(position).status) || "WATERING".equals(list.get(position).status)){
            if (list.get(position).model.contains("PIXIE")){
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_valve_online);
            }else {
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_sensor_small);
            }

        }else if("STANDBY".equals(list.get(position).status) || "SLEEPING".equals(list.get(position).status)){
            if (list.get(position).model.contains("PIXIE")){
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_valve_standby);
            } else {
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_sensor_small);
            }

        }else {
            if (list.get(position).model.contains("PIXIE")){
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_valve_offline);
            } else {
                viewHolder.linked_item_image.setImageResource(R.drawable.icon_zigbee_sensor_small);
            }

        }
        return convertView;
    }
    private class ViewHolder {
        ImageView linked_item_image;
        TextView linked_item_name;
        TextView linked_item_model;
        TextView linked_item_status;

    }
}
