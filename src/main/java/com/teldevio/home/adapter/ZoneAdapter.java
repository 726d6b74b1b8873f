/*
 * Lists the given zones by name, each labelled enabled or disabled, and hides each row's image
 * when the current group's share relationship is PLAYER. Rows come straight from the list passed
 * to the constructor, which the adapter keeps by reference.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Zone;

import java.util.List;

public class ZoneAdapter extends BaseAdapter {

    List<Zone> listTrue;
    Context context;

    public ZoneAdapter(List<Zone> listTrue, Context context) {
        this.listTrue = listTrue;
        this.context = context;

    }

    @Override
    public int getCount() {
        return listTrue.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // New views are inflated only when there is none to recycle; recycled views bring their
        // holder back through the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_zones_adapter, null);
            holder.item_zones_text1 = (TextView) view.findViewById(R.id.item_text);
            holder.item_zones_text2 = (TextView) view.findViewById(R.id.item_delete_text);
            holder.item_zones_image = (ImageView) view.findViewById(R.id.item_zones_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Zone zone = listTrue.get(i);
        holder.item_zones_text1.setText(zone.getName());
        if (zone.enabled) {
            holder.item_zones_text2.setText(viewGroup.getContext().getString(R.string.commonEnabled));
        } else {
            holder.item_zones_text2.setText(viewGroup.getContext().getString(R.string.commonDisabled));
        }
        // The null check skips the relationship lookup when no group is current, in which case the
        // image keeps its existing visibility.
        if (CurrentDeviceGroup.getCurrent() != null &&CurrentDeviceGroup.getCurrent().relationship() == Share.ShareRelationship.PLAYER){
            holder.item_zones_image.setVisibility(View.GONE);
        }
        return view;
    }


    private class ViewHolder {
        TextView item_zones_text1;
        TextView item_zones_text2;
        ImageView item_zones_image;
    }
}
