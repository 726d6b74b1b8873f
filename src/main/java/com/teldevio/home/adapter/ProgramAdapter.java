/*
 * Renders watering programs in one of two row forms. With isBle set, a row shows start time, first
 * duration, repeat days and next watering time; otherwise it shows only the program name. An edit
 * mode switched through openSwitch reveals delete and open images on every row. Tapping the delete
 * image toggles a delete text, and tapping that text reports the row position and the adapter's
 * one-time and backup flags to the listener given to setOnDelete. The list and flags are held as
 * passed and read on each bind.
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
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.WateringTaskManager;

import java.util.Date;
import java.util.List;

/**
 * List adapter for watering programs.
 */

public class ProgramAdapter extends BaseAdapter{

    List<Program> programList;
    Context context;
    boolean isBle;
    boolean isOneTimeProgram;
    boolean isBackupProgram;
    String [] weekdays;
    /**
     * Edit-mode flag read by getView; change it through openSwitch so the visible rows are
     * redrawn.
     */
    boolean isOpen;
    /**
     * Delete listener; while it is null, tapping the delete text does nothing.
     */
    private OnsetDelete Onclick = null;

    public ProgramAdapter(List<Program> programList, Context context, boolean isBle, boolean isOneTimeProgram, boolean isBackupProgram) {
        this.programList = programList;
        this.context = context;
        this.isBle = isBle;
        this.isOneTimeProgram = isOneTimeProgram;
        this.isBackupProgram = isBackupProgram;
        // Short weekday names in Sunday-first order, passed to Program.getRepeatOpt to build the
        // repeat text.
        this.weekdays = new String[]{context.getString(R.string.weekShortSun), context.getString(R.string.weekShortMon), context.getString(R.string.weekShortTue), context.getString(R.string.weekShortWed), context.getString(R.string.weekShortThu), context.getString(R.string.weekShortFri), context.getString(R.string.weekShortSat)};
    }

    @Override
    public int getCount() {
        return programList.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object or id; the delete callback identifies a program only by its
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static interface OnsetDelete {
        /**
         * Receives the tapped row's position together with the one-time and backup flags this
         * adapter was built with.
         */
        public void onClickButton(int i, boolean isOnetime, boolean isbackup);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_list_adapter, null);
            holder.item_name = (LinearLayout) convertView.findViewById(R.id.item_name);
            holder.item_details = (LinearLayout) convertView.findViewById(R.id.item_details);
            holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
            holder.item_start_time_text = (TextView) convertView.findViewById(R.id.item_start_time_text);
            holder.item_start_time = (TextView) convertView.findViewById(R.id.item_start_time);
            holder.item_duration = (TextView) convertView.findViewById(R.id.item_duration);
            holder.item_repeat = (TextView) convertView.findViewById(R.id.item_repeat);
            holder.item_next_water_time = (TextView) convertView.findViewById(R.id.item_next_water_time);
            holder.item_delete_text = (TextView) convertView.findViewById(R.id.item_delete_text);
            holder.item_delete_image = (ImageView) convertView.findViewById(R.id.item_delete_image);
            holder.item_open_image = (ImageView) convertView.findViewById(R.id.item_open_image);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        if (isBle) {
            holder.item_name.setVisibility(View.GONE);
            holder.item_details.setVisibility(View.VISIBLE);
            holder.item_start_time_text.setText(context.getString(R.string.ruleFormStartTimeCell) + ": ");
            holder.item_start_time.setText(DateStringUtil.getDateString("HH:mm", programList.get(position).start_time));
            // Only the first duration is shown, rounded to whole minutes. For example, 1.6 gives 2
            // with the plural unit, while 0.4 gives 0 and 1.2 gives 1, both with the singular
            // unit, since only values above 1 take the plural.
            double mDouble = programList.get(position).durations[0];
            long mlong = Math.round(mDouble);
            String sunit =  mlong > 1 ? context.getString(R.string.minutesShort) : context.getString(R.string.minuteShort);
            holder.item_duration.setText(context.getString(R.string.textProgramDetailsDurationSection) + ": " + mlong + sunit);
            // One-time programs hide both the repeat view and the next-watering view.
            if(isOneTimeProgram) {
                holder.item_repeat.setVisibility(View.GONE);
                holder.item_next_water_time.setVisibility(View.GONE);
            }
            else {
                holder.item_repeat.setVisibility(View.VISIBLE);
                holder.item_repeat.setText(programList.get(position).getRepeatOpt(weekdays, context));
                // The next start is looked up by program id in the shared WateringTaskManager and
                // is shown only when one exists and the program is enabled.
                Date date = WateringTaskManager.getInstance().getNextWateringTime(programList.get(position).id);            /*find the next start time*/
                if (date != null && programList.get(position).enabled) {
                    holder.item_next_water_time.setVisibility(View.VISIBLE);
                    holder.item_next_water_time.setText(String.format("%s: %s", context.getString(R.string.nextIn), DateStringUtil.getDateString("yyyy/MM/dd HH:mm", date)));
                } else {
                    holder.item_next_water_time.setVisibility(View.GONE);
                }
            }
        }else {
            holder.item_name.setVisibility(View.VISIBLE);
            holder.item_details.setVisibility(View.GONE);
            holder.item_text.setText(programList.get(position).name);
        }

        // Both edit images follow isOpen on every bind, so a call to openSwitch affects all rows
        // at once.
        if(isOpen){
            holder.item_delete_image.setVisibility(View.VISIBLE);
            holder.item_open_image.setVisibility(View.VISIBLE);
        }else{
            holder.item_delete_image.setVisibility(View.GONE);
            holder.item_open_image.setVisibility(View.GONE);
        }
        // The delete text is hidden on every bind, so a confirmation opened on one row does not
        // carry over to a recycled row or survive an openSwitch refresh.
        holder.item_delete_text.setVisibility(View.GONE);

        // Listeners are attached again on every bind so they refer to this row's current views and
        // position; the final copy lets the anonymous class capture the holder.
        final ViewHolder finalHolder = holder;
        holder.item_delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalHolder.item_delete_text.getVisibility() == View.VISIBLE) {
                    finalHolder.item_delete_text.setVisibility(View.GONE);
                }
                else{
                    finalHolder.item_delete_text.setVisibility(View.VISIBLE);
                }
            }
        });

        holder.item_delete_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Onclick!=null){
                    Onclick.onClickButton(position, isOneTimeProgram, isBackupProgram);
                }
            }
        });

        return convertView;
    }

    public void openSwitch(boolean isOpen){
        this.isOpen = isOpen;
        // notifyDataSetChanged rebinds the visible rows, which applies the new edit-mode
        // visibility and hides any open delete text.
        notifyDataSetChanged();
    }

    public void setOnDelete(OnsetDelete onDelete) {
        Onclick = onDelete;
    }

    private class ViewHolder{
        LinearLayout item_name;
        LinearLayout item_details;
        TextView item_text;
        TextView item_start_time_text;
        TextView item_start_time;
        TextView item_duration;
        TextView item_repeat;
        TextView item_next_water_time ;
        TextView item_delete_text;
        ImageView item_delete_image;
        ImageView item_open_image;
    }
}
