/*
 * Turns each WeatherProviderModel into a WeatherListItemView row, filled through setData and
 * reused when the list hands one back.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldevio.home.utils.model.WeatherProviderModel;
import com.teldevio.home.view.WeatherListItemView;

import java.util.List;

/**
 * Weather provider rows. Each row is a Checkable WeatherListItemView, so the list's choice mode
 * ticks the chosen provider.
 */
public class WeatherListAdapter extends BaseAdapter {

    private Context context;
    private List<WeatherProviderModel> dataList;

    public WeatherListAdapter(Context context, List<WeatherProviderModel> dataList) {
        this.context = context;
        // The list is kept by reference and must not be null, since getCount reads its size.
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeatherListItemView itemView;
        // Only a recycled row of this type is reused; a null or foreign view gets a new one.
        if (convertView instanceof WeatherListItemView) {
            itemView = (WeatherListItemView) convertView;
        } else {
            // Built in code with no attributes instead of inflated from a layout.
            itemView = new WeatherListItemView(context, null);
        }
        itemView.setData(dataList.get(position));
        return itemView;
    }
}
