/*
 * Fills one list row per Sensor with its name and lets the user request a row's deletion. The edit
 * flag set through openSwitch decides whether each row shows its two images. Tapping the delete
 * image toggles a hidden delete label, and tapping that label reports the row position to the
 * listener given to setOnDelete. getView reuses recycled rows through a holder kept in the view
 * tag, so it resets every visibility on each bind.
 */
package com.teldevio.home.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Sensor;

import java.util.List;

public class SensorAdapter extends BaseAdapter {
    /**
     * Only the caller's list reference is stored, so getCount and getView always read its current
     * contents.
     */
    List<Sensor> listTrue;
    /**
     * Starts false, so rows show no images until openSwitch(true) is called.
     */
    boolean isOpen;
    public SensorAdapter(List<Sensor> listTrue){
        this.listTrue=listTrue;
    }
    @Override
    public int getCount() {
        return listTrue.size();
    }
    public interface OnsetDelete{
        void onClickButton(int size);
    }
    private SensorAdapter.OnsetDelete Onclick;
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
        ViewHolder viewholder=null;
        // Child views are looked up only when a new row is inflated; a recycled row brings its
        // holder back from the tag.
        if (convertView==null){
            viewholder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_list_adapter, null);
            viewholder.item_text = convertView.findViewById(R.id.item_text);
            viewholder.item_delete_text = convertView.findViewById(R.id.item_delete_text);
            viewholder.item_delete_image = convertView.findViewById(R.id.item_delete_image);
            viewholder.item_open_image=convertView.findViewById(R.id.item_open_image);
            convertView.setTag(viewholder);
        }else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        viewholder.item_text.setText(listTrue.get(position).name);
        if(isOpen){
            viewholder.item_delete_image.setVisibility(View.VISIBLE);
            viewholder.item_open_image.setVisibility(View.VISIBLE);
        }else {
            viewholder.item_delete_image.setVisibility(View.GONE);
            viewholder.item_open_image.setVisibility(View.GONE);
        }
        // Hidden on every bind so a recycled row never keeps a label that was opened for another
        // sensor.
        viewholder.item_delete_text.setVisibility(View.GONE);
        ViewHolder finalViewholder = viewholder;
        // The listener is replaced on each bind and captures this binding's holder, so it toggles
        // only this row's label.
        viewholder.item_delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalViewholder.item_delete_text.getVisibility()==View.VISIBLE){
                    finalViewholder.item_delete_text.setVisibility(View.GONE);
                }else {
                    finalViewholder.item_delete_text.setVisibility(View.VISIBLE);
                }
            }
        });
        viewholder.item_delete_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Onclick != null) {
                    // Passes the row position, so tapping the third row sends 2, which the
                    // listener must map back into the list.
                    Onclick.onClickButton(position);
                }
            }
        });
        return convertView;
    }
    private class ViewHolder{
        TextView item_text;

        TextView item_delete_text;

        ImageView item_delete_image;
        ImageView item_open_image;

    }
    public void openSwitch(boolean openSwitch) {
        this.isOpen=openSwitch;
        // Makes the list rebind its visible rows so the new image visibility shows at once.
        this.notifyDataSetChanged();
    }
    public void setOnDelete(OnsetDelete onsetDelete) {
        this.Onclick = onsetDelete;
    }
}
