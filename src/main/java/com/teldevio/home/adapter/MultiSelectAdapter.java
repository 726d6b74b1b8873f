/*
 * Lists text labels in the zone-item layout and shows each row's check image only where the flag
 * at the same index in the parallel boolean array is true. The row count comes from the label
 * array, so the flag array must be at least as long. Both arrays are kept by reference, so
 * flipping a flag and then notifying the adapter updates that row's mark.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;

//多选遍历适配器
public class MultiSelectAdapter extends BaseAdapter {
    boolean list[];
    String data[];
    public MultiSelectAdapter(String data[],boolean list[]){
        this.data = data;
        this.list = list;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_program_zones_adapter, null);
            viewHolder.item_text = (TextView) convertView.findViewById(R.id.item_program_zones_text1);
            viewHolder.item_image = (ImageView) convertView.findViewById(R.id.item_program_zones_image1);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (MultiSelectAdapter.ViewHolder) convertView.getTag();
        }
        viewHolder.item_text.setText(data[position]);
        if(list[position]){
            viewHolder.item_image.setVisibility(View.VISIBLE);
        }else {
            // GONE rather than INVISIBLE lets unchecked rows give up the image's space. Visibility
            // is set in both branches because a recycled row keeps its previous state.
            viewHolder.item_image.setVisibility(View.GONE);
        }
        return convertView;
    }
    public class ViewHolder {
        public TextView item_text;
        public ImageView item_image;

    }
}
