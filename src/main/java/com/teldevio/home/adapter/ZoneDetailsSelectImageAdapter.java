/*
 * Builds rows from item_zone_details_select_image_adapter out of three parallel arrays: names,
 * descriptions and image resources. The name array sets the row count, and the other two may be
 * shorter. Each row's views are cached in a ViewHolder tag and rebound in full on every getView,
 * so recycled rows carry nothing over.
 */
package com.teldevio.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;

/**
 * Single-choice list with a picture, a name, a description and a check mark on the row at
 * selIndex. A null image array (recipes) hides the pictures.
 */
public class ZoneDetailsSelectImageAdapter extends BaseAdapter {

    String[] content_name;
    String[] content_text;
    int[] content_image;
    /**
     * Only the row whose position equals selIndex shows the check mark; an index outside the rows,
     * such as -1, marks none.
     */
    int selIndex;

    public ZoneDetailsSelectImageAdapter(String[] content_name, String[] content_text, int[] content_image, int index) {
        this.content_name = content_name;
        this.content_text = content_text;
        this.content_image = content_image;
        selIndex = index;
    }

    @Override
    public int getCount() {
        // The name array sets the count; the description and image arrays may be shorter.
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
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_zone_details_select_image_adapter, viewGroup, false);
            holder.zone_details_image = view.findViewById(R.id.zone_details_image);
            holder.zone_details_select_name = view.findViewById(R.id.zone_details_select_name);
            holder.zone_details_select_text = view.findViewById(R.id.zone_details_select_text);
            holder.zone_details_select_image = view.findViewById(R.id.zone_details_select_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A picture shows only when the array exists and has an entry for this position: with 3
        // images and 5 names, rows 3 and 4 have none.
        if (content_image != null && position < content_image.length) {
            holder.zone_details_image.setVisibility(View.VISIBLE);
            holder.zone_details_image.setImageResource(content_image[position]);
        } else {
            holder.zone_details_image.setVisibility(View.GONE);
        }
        holder.zone_details_select_name.setText(content_name[position]);
        // The description array must not be null, since its length is read. A missing or empty
        // entry hides the text, leaving just the name.
        String text = position < content_text.length ? content_text[position] : "";
        holder.zone_details_select_text.setText(text);
        holder.zone_details_select_text.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        holder.zone_details_select_image.setVisibility(selIndex == position ? View.VISIBLE : View.GONE);
        return view;
    }

    private class ViewHolder {
        ImageView zone_details_image;
        TextView zone_details_select_name;
        TextView zone_details_select_text;
        ImageView zone_details_select_image;
    }
}
