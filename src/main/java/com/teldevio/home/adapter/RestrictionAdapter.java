/*
 * Binds constraint names into item_list_adapter rows, caching each row's views in a ViewHolder
 * tag. The isOpen flag, set through openSwitch, shows or hides every row's delete and open images.
 * A tap on the delete image toggles that row's delete text, and a tap on the text passes the row
 * position to the listener from setOnDelete. The adapter itself removes nothing; the listener has
 * to change the list and refresh it.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Constraint;

import java.util.List;

/**
 * Lists constraints by name. In edit mode (openSwitch(true)) each row shows its delete image, which
 * toggles the row's delete text; tapping that text reports the row to OnsetDelete.
 */
public class RestrictionAdapter extends BaseAdapter {

    List<Constraint> constraintList;
    Context context;
    /**
     * False by default, so rows start without the edit images.
     */
    boolean isOpen;
    /**
     * May stay null, in which case a tap on the delete text does nothing.
     */
    private OnsetDelete Onclick;

    public RestrictionAdapter(List<Constraint> constraintList, Context context) {
        this.constraintList = constraintList;
        this.context = context;
    }

    public interface OnsetDelete {
        void onClickButton(int position);
    }

    @Override
    public int getCount() {
        return constraintList.size();
    }

    @Override
    public Object getItem(int position) {
        return constraintList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_list_adapter, null);
            holder.item_text = convertView.findViewById(R.id.item_text);
            holder.item_delete_text = convertView.findViewById(R.id.item_delete_text);
            holder.item_delete_image = convertView.findViewById(R.id.item_delete_image);
            holder.item_open_image = convertView.findViewById(R.id.item_open_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.item_text.setText(constraintList.get(position).name);
        holder.item_delete_image.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        holder.item_open_image.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        // Every rebind closes an open delete confirmation.
        holder.item_delete_text.setVisibility(View.GONE);

        // A final copy so the anonymous listener can reach this row's views.
        final ViewHolder finalHolder = holder;
        // Listeners are reattached on every bind, so a recycled row reports its current position
        // rather than the one it was built for.
        holder.item_delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.item_delete_text.setVisibility(
                        finalHolder.item_delete_text.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        holder.item_delete_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Onclick != null) {
                    Onclick.onClickButton(position);
                }
            }
        });
        return convertView;
    }

    /**
     * The rebind also hides any delete text left open, because getView resets it.
     */
    public void openSwitch(boolean isOpen) {
        this.isOpen = isOpen;
        notifyDataSetChanged();
    }

    public void setOnDelete(OnsetDelete onDelete) {
        Onclick = onDelete;
    }

    private class ViewHolder {
        TextView item_text;
        TextView item_delete_text;
        ImageView item_delete_image;
        ImageView item_open_image;
    }
}
