/*
 * Shows each Business's name as one row inflated from item_discover_adapter, reusing rows through
 * convertView.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.home.R;
import com.yelp.clientlib.entities.Business;

import java.util.List;

/**
 * Local businesses on the Discover page, one text row each.
 */
public class DiscoverAdapter extends BaseAdapter {

    private Context context;
    private List<Business> businessList;

    public DiscoverAdapter(Context context, List<Business> businessList) {
        this.context = context;
        // The list is kept by reference, so changes to it show once notifyDataSetChanged is
        // called.
        this.businessList = businessList;
    }

    @Override
    public int getCount() {
        // The list must not be null; unlike the dialog adapter, there is no null check here.
        return businessList.size();
    }

    @Override
    public Object getItem(int position) {
        return businessList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_discover_adapter, parent, false);
        }
        // The name view is looked up on every bind, since no holder is kept.
        TextView name = convertView.findViewById(R.id.discover_business_name);
        name.setText(businessList.get(position).getName());
        return convertView;
    }
}
