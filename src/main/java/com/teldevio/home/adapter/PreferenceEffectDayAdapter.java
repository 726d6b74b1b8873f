/*
 * Binds each integer in effectiveDays to a row labelled by WeatherConstraint.effectiveDescription,
 * and shows the check image when the value is in selected or equals 0. Both lists are held by
 * reference, so changes made by the caller appear only after the adapter is refreshed.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.WeatherConstraint;

import java.util.List;

/**
 * Adapter for choosing preference effect days, marking the selected ones.
 */
public class PreferenceEffectDayAdapter  extends BaseAdapter {
    Context mContext;
    List<Integer> effectiveDays;
    List<Integer> selected;

    public PreferenceEffectDayAdapter(Context context, List<Integer> effectiveDays, List<Integer> selected){
        mContext = context;
        this.effectiveDays = effectiveDays;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return effectiveDays.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the day value stored at that position.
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
            holder.item_programs_zones_text1 = (TextView) convertView.findViewById(R.id.item_program_zones_text1);
            holder.item_programs_zones_image1 = (ImageView) convertView.findViewById(R.id.item_program_zones_image1);
            holder.item_programs_zone_lin = (LinearLayout)convertView.findViewById(R.id.item_program_zones_linear);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        Integer mInteger = effectiveDays.get(position);
        // Unboxing throws if effectiveDays holds a null entry.
        int mInt = mInteger;
        holder.item_programs_zone_lin.setVisibility(View.VISIBLE);
        holder.item_programs_zones_text1.setText(WeatherConstraint.effectiveDescription(mContext, mInt));
        // The image is reset to GONE before the checks so a recycled row does not keep an earlier
        // row's check mark.
        holder.item_programs_zones_image1.setVisibility(View.GONE);
        if (selected.contains(mInteger))
            holder.item_programs_zones_image1.setVisibility(View.VISIBLE);

        // A value of 0 always shows the check, whether or not selected contains it.
        if (mInt == 0){
            holder.item_programs_zones_image1.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public static class ViewHolder{
        public TextView item_programs_zones_text1;
        public ImageView item_programs_zones_image1;
        LinearLayout item_programs_zone_lin;
    }
}
