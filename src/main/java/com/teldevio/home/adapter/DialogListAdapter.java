/*
 * Shows each string as one text row from the platform's simple list layout, reusing rows through
 * convertView.
 */
package com.teldevio.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Plain text rows for the list dialog of ViewUtil.showDialog.
 */
public class DialogListAdapter extends BaseAdapter {

    private List<String> data;

    public DialogListAdapter(List<String> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView are never asked for one.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform row is a bare TextView, so the cast below holds.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(data.get(position));
        return convertView;
    }
}
