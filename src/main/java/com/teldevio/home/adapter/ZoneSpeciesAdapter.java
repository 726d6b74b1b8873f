/*
 * Binds each Plant of the given list to one row, reusing recycled rows through a ViewHolder kept
 * in the row's tag so that the child views are looked up only once. The isOpen flag decides the
 * state of every row: openSwitch stores it and calls notifyDataSetChanged, and each getView then
 * shows either the delete image or the more image. A row's delete text is only switched on and off
 * by its own delete image and is hidden again whenever the row is bound. Tapping the delete text
 * passes the row's position to the listener given to setOnDelete.
 */
package com.teldevio.home.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.view.PromptDialog;

import java.util.List;

/**
 * The zone's other plants. In edit mode (openSwitch(true)) each row shows its delete image, which
 * toggles the row's delete text; tapping that text reports the row to OnsetDelete. Tapping a
 * plant's photo opens its detail dialog.
 */
public class ZoneSpeciesAdapter extends BaseAdapter {

    /**
     * The caller's own list, kept by reference, so changes the caller makes show up after the next
     * notifyDataSetChanged.
     */
    List<Plant> plantList;
    Context context;
    /**
     * False until openSwitch(true), so rows start with the more image and no delete image.
     */
    boolean isOpen;
    /**
     * Null until setOnDelete is called; taps on the delete text do nothing while it is null.
     */
    private OnsetDelete Onclick;

    public ZoneSpeciesAdapter(List<Plant> plantList, Context context) {
        this.plantList = plantList;
        this.context = context;
    }

    public interface OnsetDelete {
        void onClickButton(int position);
    }

    @Override
    public int getCount() {
        return plantList.size();
    }

    @Override
    public Object getItem(int position) {
        return plantList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow the order of the list rather than the plants
        // themselves.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to give; a recycled row
        // takes its holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_plant_species_adapter, null);
            holder.plant_image = convertView.findViewById(R.id.item_species_plant_image);
            holder.botanical_name = convertView.findViewById(R.id.item_species_botanical_name);
            holder.common_name = convertView.findViewById(R.id.item_species_common_name);
            holder.delete_image = convertView.findViewById(R.id.item_species_delete_image);
            holder.delete_text = convertView.findViewById(R.id.item_species_delete_text);
            holder.more_image = convertView.findViewById(R.id.item_species_more);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Plant plant = plantList.get(position);
        // Passes 10 and a fallback drawable to ImageUtils together with the plant's photo url.
        ImageUtils.setRoundedImage(plant.photo_url(), 10, R.drawable.default_icon_small, holder.plant_image);
        holder.botanical_name.setText(plant.botanical_name);
        holder.common_name.setText(plant.common_name);
        // Exactly one of the delete image and the more image is visible: delete when isOpen is
        // true, more when it is false.
        holder.delete_image.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        holder.more_image.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        // Every rebind closes an open delete confirmation.
        holder.delete_text.setVisibility(View.GONE);

        // A final copy, so that the click listener below can reach this row's own delete text.
        final ViewHolder finalHolder = holder;
        // Listeners are set again on every bind, so a recycled row always acts on the plant it
        // currently shows.
        holder.plant_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailDialog(plant);
            }
        });
        // Only the visibility of the view changes; no data changes, and the next bind hides the
        // text again.
        holder.delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.delete_text.setVisibility(
                        finalHolder.delete_text.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        holder.delete_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at this bind, which is the index into plantList.
                if (Onclick != null) {
                    Onclick.onClickButton(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Photo, names and server description of the plant; nothing for a plant without a photo.
     */
    public void showDetailDialog(Plant plant) {
        // The check is on the photo field, while the dialog is given photo_url().
        if (plant == null || plant.photo == null) {
            return;
        }
        // The close listener only dismisses the dialog.
        new PromptDialog(context, R.style.dialog, plant.photo_url(), plant.botanical_name,
                plant.common_name, plant.id, new PromptDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void openSwitch(boolean isOpen) {
        this.isOpen = isOpen;
        // Makes every visible row rebind, which applies the new mode and closes any open delete
        // text.
        notifyDataSetChanged();
    }

    public void setOnDelete(OnsetDelete onDelete) {
        Onclick = onDelete;
    }

    /**
     * Holds the six child views of a row, so that findViewById is not called again when the row is
     * reused.
     */
    private class ViewHolder {
        ImageView plant_image;
        TextView botanical_name;
        TextView common_name;
        ImageView delete_image;
        TextView delete_text;
        ImageView more_image;
    }
}
