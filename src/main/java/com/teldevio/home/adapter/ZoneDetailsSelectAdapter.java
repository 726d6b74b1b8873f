/*
 * Shows a single-choice list of name and description pairs, with a check image on the row at
 * selIndex. Row count comes from content_name, so content_text must be at least as long. When a
 * row's description is empty, the description is hidden and the name gets fixed vertical padding
 * instead; otherwise the name's padding is restored from values captured at inflation.
 */
package com.teldevio.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;

public class ZoneDetailsSelectAdapter extends BaseAdapter {

    String[] content_name;
    String[] content_text;
    /**
     * Fixed at construction; an index outside 0..count-1 leaves every check image hidden.
     */
    int selIndex;

    public ZoneDetailsSelectAdapter(String[] content_name, String[] content_text, int index){
        this.content_name=content_name;
        this.content_text=content_text;
        selIndex=index;
    }

    @Override
    public int getCount() {
        return content_name.length;
    }

    @Override
    public Object getItem(int i) {
        return content_name[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder=null;
        if(view==null){
            holder=new ViewHolder();
            // Inflating with the parent but without attaching lets the layout's own layout params
            // apply to the row.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_zone_details_select_adapter, viewGroup, false);
            holder.zone_details_select_name = view.findViewById(R.id.zone_details_select_name);
            holder.zone_details_select_text = view.findViewById(R.id.zone_details_select_text);
            holder.zone_details_select_image = view.findViewById(R.id.zone_details_select_image);
            // The layout's original padding is recorded once per new view, so a recycled view that
            // was given the 20-pixel padding can be set back.
            holder.name_padding = new int[]{holder.zone_details_select_name.getPaddingLeft(),
                    holder.zone_details_select_name.getPaddingTop(),
                    holder.zone_details_select_name.getPaddingRight(),
                    holder.zone_details_select_name.getPaddingBottom()};
            view.setTag(holder);
        }else{holder=(ViewHolder) view.getTag();}

        holder.zone_details_select_name.setText(content_name[position]);
        holder.zone_details_select_text.setText(content_text[position]);
        if(content_text[position].isEmpty()){
            holder.zone_details_select_text.setVisibility(View.GONE);
            // setPadding takes raw pixels, so this is 20 px above and below the name, not
            // density-scaled.
            holder.zone_details_select_name.setPadding(0, 20, 0,20);
        }else{
            holder.zone_details_select_text.setVisibility(View.VISIBLE);
            holder.zone_details_select_name.setPadding(holder.name_padding[0], holder.name_padding[1],
                    holder.name_padding[2], holder.name_padding[3]);}
        // The check is hidden first and then shown only on the selected row, so recycled views
        // never keep a stale check.
        holder.zone_details_select_image.setVisibility(View.GONE);
        if (selIndex == position){holder.zone_details_select_image.setVisibility(View.VISIBLE);}

        return view;
    }

    private class ViewHolder{
        TextView zone_details_select_name;
        TextView zone_details_select_text;
        ImageView zone_details_select_image;
        int[] name_padding;
    }
}
