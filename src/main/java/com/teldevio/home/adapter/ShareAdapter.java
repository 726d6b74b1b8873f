/*
 * Shows each Share's name and email in a row and lets the user request its removal. When
 * openDelete turns delete mode on, each row shows an image that toggles a delete label. Tapping
 * that label passes the share's id to the OnUserDelete listener handed to the constructor. Rows
 * are recycled through a holder kept in the view tag, so visibility is set again on every bind.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Share;

import java.util.List;

public class ShareAdapter extends BaseAdapter {
    List<Share> shareList;
    Context context;
    /**
     * May be null; each tap checks it before calling.
     */
    private OnUserDelete onUserDelete;

    boolean isDeleteOpen = false;

    public ShareAdapter(List<Share> shareList, Context context, OnUserDelete onUserDelete) {
        this.shareList = shareList;
        this.context = context;
        this.onUserDelete = onUserDelete;
    }

    @Override
    public int getCount() {
        return shareList.size();
    }

    @Override
    public Object getItem(int i) {
        return shareList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The share's own id serves as the item id instead of its position.
        return shareList.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_share, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Image visibility follows the delete-mode flag on every bind, so recycled rows match the
        // current mode.
        if (isDeleteOpen)
            viewHolder.imageView.setVisibility(View.VISIBLE);
        else
            viewHolder.imageView.setVisibility(View.GONE);

        // Hidden on each bind so an opened label does not carry over to another share in a
        // recycled row.
        viewHolder.delete_text.setVisibility(View.GONE);

        Share share = shareList.get(i);
        viewHolder.name_text.setText(share.name);
        viewHolder.email_text.setText(share.email);

        // Both listeners are replaced on each bind and capture this row's holder and share, so a
        // recycled row reports the share now shown.
        viewHolder.imageView.setOnClickListener(view1 -> {
            if (viewHolder.delete_text.getVisibility() == View.VISIBLE)
                viewHolder.delete_text.setVisibility(View.GONE);
            else viewHolder.delete_text.setVisibility(View.VISIBLE);
        });
        viewHolder.delete_text.setOnClickListener(view1 -> {
            // Sends the share id, not the position, so the caller can find the entry whatever its
            // place in the list.
            if (onUserDelete != null) onUserDelete.deleteUser(share.id);
        });
        return view;
    }

    public interface OnUserDelete{
        void deleteUser(long shareId);
    }

    public class ViewHolder {
        TextView name_text, email_text, delete_text;
        ImageView imageView;

        /**
         * Looks up the four child views once per inflated row.
         */
        public ViewHolder(View view) {
            imageView = view.findViewById(R.id.item_device_user_image);
            name_text = view.findViewById(R.id.item_device_user_name);
            email_text = view.findViewById(R.id.item_device_user_email);
            delete_text = view.findViewById(R.id.item_device_user_delete);
        }
    }

    public void openDelete(boolean isDeleteOpen) {
        this.isDeleteOpen = isDeleteOpen;
        // Rebinds the visible rows so the image visibility changes at once.
        notifyDataSetChanged();
    }
}
