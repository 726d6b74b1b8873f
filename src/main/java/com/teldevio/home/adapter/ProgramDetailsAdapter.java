/*
 * Lists zones with a duration text looked up in listmap by zone id, treating each value as a
 * Double number of minutes. A value under a minute is shown in seconds, exactly one as a single
 * minute, and anything else as rounded minutes. A zone with no entry shows a fixed 10 minutes.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Zone;

import java.util.List;
import java.util.Map;

public class ProgramDetailsAdapter extends BaseAdapter {

    List<Zone> listzone;
    /**
     * Raw map keyed by zone id; every value must be a Double, because getView casts each one.
     */
    Map listmap;

    public ProgramDetailsAdapter(List<Zone> listzone, Map listmap) {
        this.listzone = listzone;
        this.listmap = listmap;
    }

    @Override
    public int getCount() {
        return listzone.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Uses the zone's own id as the row id, while getItem returns the position.
        return listzone.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            holder =new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_program_details_adapter, null);
            holder.item_details_zones_text1 = (TextView) convertView.findViewById(R.id.item_details_zones_text1);
            holder.item_details_zones_text2 = (TextView) convertView.findViewById(R.id.item_details_zones_text2);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        Zone model = listzone.get(position);
        holder.item_details_zones_text1.setText(model.getName());
        // If the map has no entry for this zone, the branch below is skipped and the text is set
        // to 10 minutes.
        if (listmap.get(model.id) != null) {
            // Example: 0.5 becomes 30 seconds, and 0.999 rounds to 60 seconds.
            if ((Double) listmap.get(model.id) < 1) {//less than a minute, show seconds instead.
                int secondsValue = (int) Math.round((Double) listmap.get(model.id) * 60);
                holder.item_details_zones_text2.setText(secondsValue + " " + parent.getContext().getString(R.string.seconds));
            } else if ((Double) listmap.get(model.id) == 1) {
                int minuteValue = (int) Math.round((Double) listmap.get(model.id));
                holder.item_details_zones_text2.setText(minuteValue + " " + parent.getContext().getString(R.string.minute));
            } else {
                int minutesValue = (int) Math.round((Double) listmap.get(model.id));
                holder.item_details_zones_text2.setText(minutesValue + " " + parent.getContext().getString(R.string.minutes));
            }
        }
        else
            holder.item_details_zones_text2.setText("10" + " " + parent.getContext().getString(R.string.minutes));
        return convertView;
    }

    public class ViewHolder{
        public TextView item_details_zones_text1;
        public TextView item_details_zones_text2;
    }
}
