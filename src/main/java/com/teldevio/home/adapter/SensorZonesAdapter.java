/*
 * Lists the zones whose ids are passed in, ordered by ascending id, and shows a marker image on
 * the row whose zone id equals the selected id. The constructor builds the list once and nothing
 * changes it afterwards, so the row count and order stay fixed for the adapter's life. Rows are
 * recycled through a holder kept in the view tag.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SensorZonesAdapter extends BaseAdapter {
    List<Zone> zones = new ArrayList<>();
    /**
     * Compared with each zone id in getView; if no zone has this id, no row shows the marker.
     */
    long intSelected;
    public SensorZonesAdapter( long intSelected,long[] zonesIds) {
        this.intSelected=intSelected;
        zones.clear();
        // With no current device group or an empty id array the list stays empty, so the adapter
        // shows no rows.
        if (CurrentDeviceGroup.getCurrent() != null && zonesIds.length > 0) {
            for (int i = 0; i < zonesIds.length; i++) {
                zones.add(Zone.get(zonesIds[i]));
            }
        }
        // Orders rows by zone id whatever the array order, so ids {7, 3, 5} appear as 3, 5, 7.
        Collections.sort(zones, new Comparator<Zone>() {
            @Override
            public int compare(Zone o1, Zone o2) {
                return Long.compare(o1.id, o2.id);
            }
        });
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public Object getItem(int position) {
        return zones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_program_zones_adapter, null);
            holder.item_programs_zones_text1 = convertView.findViewById(R.id.item_program_zones_text1);
            holder.item_programs_zones_image1 =convertView.findViewById(R.id.item_program_zones_image1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Zone zone = zones.get(position);
        holder.item_programs_zones_text1.setText(zone.getName());
        // Hidden first on every bind so a recycled row that showed the marker is cleared before
        // the selection check.
        holder.item_programs_zones_image1.setVisibility(View.GONE);
        if(zone.id==intSelected){
            holder.item_programs_zones_image1.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView item_programs_zones_text1;
        public ImageView item_programs_zones_image1;
    }
}
