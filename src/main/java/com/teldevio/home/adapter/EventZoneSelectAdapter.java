/*
 * Shows every zone as a checkbox row with its name and tracks which ones are ticked. The ticks are
 * kept in a per-instance list of positions and in a static map from position to zone id that
 * outside code can read. The constructor copies the starting positions and rebuilds the static
 * map, discarding what an earlier adapter left there, and each click adds or removes one position
 * in both.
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
import com.teldevio.home.spriteData.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventZoneSelectAdapter extends BaseAdapter {

	private Context context;
	private List<Zone> allZone;

	/**
	 * Shared by all instances; keys are indexes into allZone, values that zone's id.
	 */
	public static HashMap<Integer, Object> selectedZoneIds = new HashMap<Integer, Object>();

	public List<Integer> selectZone;

	public EventZoneSelectAdapter(Context context, List<Zone> allZones, List<Integer> zonePositions) {
		this.context = context;
		this.allZone = allZones;

		this.selectZone = new ArrayList<Integer>();
		this.selectZone.addAll(zonePositions);

		selectedZoneIds.clear();
		for (int i = 0; i < zonePositions.size(); i++) {
			Integer p = zonePositions.get(i);
			// Every starting position must index allZones, or construction throws
			// IndexOutOfBoundsException.
			selectedZoneIds.put(p, allZones.get(p).id);
		}
	}

	@Override
	public int getCount() {
		return allZone.size();
	}

	@Override
	public Object getItem(int position) {
		return allZone.get(position);
	}

	@Override
	public long getItemId(int position) {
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

		Zone zone = allZone.get(position);
		holder.textview.setText(zone.getName());
		// Reset on every bind so a recycled row drops the previous zone's tick.
		if (selectZone.contains(position)) {
			holder.cb.setChecked(true);
		} else {
			holder.cb.setChecked(false);
		}

		holder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (holder.cb.isChecked()) {
					if (!selectZone.contains(position)) {
						// The contains guard prevents duplicate positions.
						selectedZoneIds.put(position, allZone.get(position).id);
						selectZone.add(position);
					}
				} else {
					if (selectZone.contains(position)) {
						selectedZoneIds.remove(position);
						// get(i) is unboxed for a numeric compare, remove(i) removes by index, and
						// i-- revisits the shifted slot: removing 2 from [2, 5, 2] leaves [5].
						for (int i = 0; i < selectZone.size(); i++) {
							if (selectZone.get(i) == position) {
								selectZone.remove(i);
								i--;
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
