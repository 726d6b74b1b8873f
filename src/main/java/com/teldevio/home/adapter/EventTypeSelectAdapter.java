/*
 * Shows every event reason type as a checkbox row and tracks which ones are ticked. The ticks are
 * kept both in a per-instance list of positions and in a static map from position to reason type
 * that outside code can read. The constructor copies the starting positions and rebuilds the
 * static map from them, so creating a new adapter wipes any selection an earlier one left there.
 * Each checkbox click adds its position to, or removes it from, both structures.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EventTypeSelectAdapter extends BaseAdapter {

	private Context context;
	private List<Event.Reason_type> allTypes;

	/**
	 * Static, so all instances share it; keys are indexes into allTypes, values the Reason_type at
	 * that index.
	 */
	public static HashMap<Integer, Object> selectedEventTypes = new HashMap<Integer, Object>();

	/**
	 * Ticked positions as indexes into allTypes; checked on every bind to set each checkbox.
	 */
	public List<Integer> selectEventTypePosition;

	public EventTypeSelectAdapter(Context context, List<Event.Reason_type> allTypes, List<Integer> selectEventTypePosition) {
		this.context = context;
		this.allTypes = allTypes;

		this.selectEventTypePosition = new ArrayList<Integer>();
		// Copying into a fresh list keeps later clicks from changing the caller's list.
		this.selectEventTypePosition.addAll(selectEventTypePosition);

		selectedEventTypes.clear();
		for (int i = 0; i < selectEventTypePosition.size(); i++) {
			Integer p = selectEventTypePosition.get(i);
			// Each starting position must be a valid index, or get throws
			// IndexOutOfBoundsException during construction; duplicates stay in the list but
			// collapse to one map entry.
			Event.Reason_type reasonType = allTypes.get(p);
			selectedEventTypes.put(p, reasonType);
		}
	}

	@Override
	public int getCount() {
		return allTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return allTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
			holder.textview = (TextView) convertView.findViewById(R.id.textview);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Checked state is reset on every bind so a recycled row never keeps the tick of the type
		// it showed before.
		if (selectEventTypePosition.contains(position)) {
			holder.cb.setChecked(true);
		} else {
			holder.cb.setChecked(false);
		}

		Event.Reason_type eventType = allTypes.get(position);
		switch (eventType) {
		case SYS_WEATHER:
			holder.textview.setText(context.getString(R.string.eventWeatherHeader));
			break;
		case USER_CONSTRAINT:
			holder.textview.setText(context.getString(R.string.settingRestrictionsCell));
			break;
		case FIX_SCHEDULE:
			// For FIX_SCHEDULE and SMART_SCHEDULE, the label depends on whether the current device
			// group is virtual; with no current group, the non-virtual label is used.
			if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().isVirtual()) {
				holder.textview.setText(context.getString(R.string.settingRemindersCell));
			} else {
				holder.textview.setText(context.getString(R.string.settingProgramsCell));
			}
			break;
		case REGULATION:
			holder.textview.setText(context.getString(R.string.settingRegulationsCell));
			break;
		case SMART_SCHEDULE:
			if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().isVirtual()) {
				holder.textview.setText(context.getString(R.string.scheduleRecommendationHeader));
			} else {
				holder.textview.setText(context.getString(R.string.scheduleSmartHeader));
			}
			break;
		case MANUAL_SCHEDULE:
			holder.textview.setText(context.getString(R.string.manualSettingWaterNowTitle));
			break;
		case SYS_MOISTURE:
			holder.textview.setText(context.getString(R.string.eventMoistureHeader));
			break;
		default:
			break;
		}

		// A new listener is set on every bind and captures this row's final position, so a
		// recycled checkbox updates the entry for the type it now shows.
		holder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// By the time a CheckBox's click listener runs, the box has already toggled, so
				// isChecked gives the new state.
				if (holder.cb.isChecked()) {
					// The contains guard keeps a position from being added twice.
					if (!selectEventTypePosition.contains(position)) {
						Event.Reason_type reasonType = allTypes.get(position);
						selectedEventTypes.put(position, reasonType);
						selectEventTypePosition.add(position);
					}
				} else {
					if (selectEventTypePosition.contains(position)) {
						selectedEventTypes.remove(position);
						// Removing through the iterator deletes every copy of the position without
						// a ConcurrentModificationException.
						for (Iterator<Integer> iterator = selectEventTypePosition.iterator(); iterator.hasNext();) {
							int i = iterator.next();
							if (i == position) {
								iterator.remove();
							}
						}
					}
				}
			}
		});
		return convertView;
	}

	public class ViewHolder {
		TextView textview;
		CheckBox cb;
	}
}
