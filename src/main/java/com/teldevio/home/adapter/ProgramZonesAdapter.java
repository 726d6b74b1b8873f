/*
 * Lists zones for selection, showing each enabled zone's name with a check image when its id is in
 * selected. Disabled zones keep their row but hide its content. Both lists are held by reference,
 * so the caller's edits appear after the adapter is refreshed.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Zone;

import java.util.List;

public class ProgramZonesAdapter extends BaseAdapter {

    List<Zone> zones;
    /**
     * Ids of the checked zones; matched against each zone's id with List.contains, so equals on
     * the boxed id decides a match.
     */
    List<Long> selected;

    public ProgramZonesAdapter(List<Zone> zones, List<Long> selected) {
        this.zones = zones;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            holder =new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_program_zones_adapter, null);
            holder.item_program_zones_text1 = (TextView) convertView.findViewById(R.id.item_program_zones_text1);
            holder.item_program_zones_image1 = (ImageView) convertView.findViewById(R.id.item_program_zones_image1);
            holder.item_program_zones_linear = (LinearLayout) convertView.findViewById(R.id.item_program_zones_linear);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        Zone model = zones.get(position);
        // The content is made visible first because a recycled row may come from a disabled zone
        // that hid it.
        holder.item_program_zones_linear.setVisibility(View.VISIBLE);
        if (model.enabled) {
            holder.item_program_zones_text1.setText(model.getName());
            holder.item_program_zones_image1.setVisibility(View.GONE);
            if (selected.contains(model.id))
                holder.item_program_zones_image1.setVisibility(View.VISIBLE);
            else
                holder.item_program_zones_image1.setVisibility(View.GONE);
        } else {
            // Only the inner layout is hidden, so the row itself still takes a position in the
            // list.
            holder.item_program_zones_linear.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder{
        public TextView item_program_zones_text1;
        public ImageView item_program_zones_image1;
        LinearLayout item_program_zones_linear;
    }
}
