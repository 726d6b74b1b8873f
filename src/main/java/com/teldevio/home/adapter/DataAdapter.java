/*
 * Feeds a list of Data to a grid, one checkable text cell per entry showing its name, with
 * inflated cells reused through convertView.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.home.utils.Data;

import java.util.ArrayList;

/**
 * Single-choice grid cells of one MyPagerAdapter page; getItem returns the cell's Data.
 */
public class DataAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Data> list;

    public DataAdapter(Context context, ArrayList<Data> list) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.list = list == null ? new ArrayList<Data>() : list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A checkable row, so the grid's single-choice mode marks the chosen cell.
        if (convertView == null) {
            // The platform single-choice row is itself a checkable TextView, which is why the cast
            // below holds.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        ((TextView) convertView).setText(list.get(position).name);
        return convertView;
    }
}
