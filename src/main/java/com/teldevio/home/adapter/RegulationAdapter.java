/*
 * Shows regulations as rows with a name, a date range, a source image and an enable switch, plus
 * one trailing row that shows only an add-new layout. The index set through setSelection decides
 * which row gets the selected background. Touching the source image opens WebSupportActivity with
 * the regulation's source as the URL. Touching the switch flips it, writes a user status onto the
 * Regulation object in the list and reports the change through OnRegulationEnableChanged.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.utils.DateStringUtil;

import java.util.ArrayList;
import java.util.List;

public class RegulationAdapter extends BaseAdapter {
    Context mContext;
    List<Regulation> mList;
    OnRegulationEnableChanged onEnableChanged;
    /**
     * Index of the highlighted row; -1 means no row is highlighted.
     */
    private int clickTemp = -1;

    public interface OnRegulationEnableChanged {
        void onRegulationEnableChanged(int index, boolean enable);
    }

    /**
     * A null list is replaced with an empty one, which gives a count of 1: only the add-new row.
     */
    public RegulationAdapter(Context mContext, List<Regulation> mList, OnRegulationEnableChanged onEnableChanged) {
        this.mContext = mContext;
        this.onEnableChanged = onEnableChanged;
        this.mList = mList;
        if (mList == null) {
            this.mList = new ArrayList<>();
        }
    }

    public void setSelection(int position) {
        // Only stores the index; the backgrounds change the next time rows are drawn.
        clickTemp = position;
    }

    public int getSelection() {
        return clickTemp;
    }

    // One extra row at the end for adding a new regulation
    @Override
    public int getCount() {
        return mList.size() + 1;
    }

    @Override
    public Object getItem(final int position) {
        // The trailing add-new row has no regulation, so it maps to null here and to -1 in
        // getItemId.
        if (position >= mList.size()) {
            return null;
        } else {
            return mList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position >= mList.size()) {
            return -1;
        } else {
            return mList.get(position).id;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_regulation, null);
            holder.bgView = (RelativeLayout) convertView.findViewById(R.id.regulation_bg);
            holder.nameView = (TextView) convertView.findViewById(R.id.regulation_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.regulation_date);
            holder.sourceView = (ImageView) convertView.findViewById(R.id.regulation_source);
            holder.enableView = (Switch) convertView.findViewById(R.id.regulation_enable);
            holder.addNewLayout = (LinearLayout) convertView.findViewById(R.id.regulation_add_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The add-new row returns right after showing its layout, so no regulation fields are read
        // for it.
        if (position < mList.size()) {
            holder.addNewLayout.setVisibility(View.GONE);
        } else {
            holder.addNewLayout.setVisibility(View.VISIBLE);
            return convertView;
        }
        final Regulation mRegulation = mList.get(position);
        if (clickTemp == position) {
            holder.bgView.setBackgroundResource(R.drawable.regulation_select);
        } else {
            holder.bgView.setBackgroundResource(R.drawable.regulation_unselect);
        }
        holder.nameView.setText(mRegulation.name);
        // Both ends are formatted as year-month-day and joined with a literal " to ".
        String dateString = DateStringUtil.getDateString("yyyy-MM-dd", mRegulation.start_on) + " to " + DateStringUtil.getDateString("yyyy-MM-dd", mRegulation.end_on);
        holder.dateView.setText(dateString);

        holder.sourceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Every touch event is consumed, and the activity is started only on release, so
                // it opens once per tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(mContext, WebSupportActivity.class);
                    intent.putExtra(mContext.getString(R.string.support_intent_key_title), mContext.getString(R.string.mainTitleRegulation));
                    intent.putExtra(mContext.getString(R.string.support_intent_key_url), mRegulation.source);
                    mContext.startActivity(intent);
                }
                return true;
            }
        });

        final ViewHolder enableHolder = holder;
        // Consuming every touch event stops the switch from toggling itself; the handler flips it
        // on release, so the checked state, the status and the callback stay in step.
        holder.enableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean result = !enableHolder.enableView.isChecked();
                    enableHolder.enableView.setChecked(result);
                    // The status written is always a user status, USER_YES or USER_NO, replacing
                    // any system status on the Regulation object held in mList.
                    if (result) {
                        mRegulation.status = Regulation.RegulationStatus.USER_YES;
                    } else {
                        mRegulation.status = Regulation.RegulationStatus.USER_NO;
                    }
                    // This callback is called with no null check, so a listener must be passed to
                    // the constructor.
                    onEnableChanged.onRegulationEnableChanged(position, result);
                }
                return true;
            }
        });
        // Checked for SYS_YES or USER_YES, while null or any other status leaves the switch off;
        // because this runs on every bind, a recycled row never keeps the previous regulation's
        // state.
        if (mRegulation.status != null && (mRegulation.status == Regulation.RegulationStatus.SYS_YES || mRegulation.status == Regulation.RegulationStatus.USER_YES)) {
            holder.enableView.setChecked(true);
        } else {
            holder.enableView.setChecked(false);
        }
        return convertView;
    }

    private class ViewHolder {
        RelativeLayout bgView;
        TextView nameView;
        TextView dateView;
        ImageView sourceView;
        Switch enableView;
        LinearLayout addNewLayout;
    }
}
