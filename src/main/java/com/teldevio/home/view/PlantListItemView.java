/*
 * A plant-list row that inflates item_plant into itself and fills it from a PlantSortModel. Its
 * Checkable state is kept in a CheckBox that the user cannot touch. Because the box is disabled,
 * the surrounding list drives the checked state through setChecked and toggle. Tapping the photo
 * opens a PromptDialog with the plant's photo and names, and that dialog loads the description
 * using the plant id.
 */
package com.teldevio.home.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.spriteData.PlantSortModel;
import com.teldevio.home.utils.ImageUtils;

public class PlantListItemView extends LinearLayout implements Checkable {

    private TextView tvLetter;
    private ImageView ivPhoto;
    private TextView tvBotanicalName;
    private TextView tvCommonName;
    private RatingBar waterBar;
    private RatingBar sunlightBar;
    private TextView lowerTemp;
    private TextView upperTemp;
    private CheckBox selectBox;
    /**
     * The last plant passed to setData. It is null until then, and the photo tap handles that case
     * by doing nothing.
     */
    private PlantSortModel mPlant;

    public PlantListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.item_plant, this, true);
        tvBotanicalName = (TextView) view.findViewById(R.id.plant_botanical_name);
        ivPhoto = (ImageView) view.findViewById(R.id.plant_photo);
        tvLetter = (TextView) view.findViewById(R.id.catalog);
        waterBar = (RatingBar) view.findViewById(R.id.plant_water);
        sunlightBar = (RatingBar) view.findViewById(R.id.plant_sunlight);
        lowerTemp = (TextView) view.findViewById(R.id.plant_lower_temp);
        upperTemp = (TextView) view.findViewById(R.id.plant_upper_temp);
        tvCommonName = (TextView) view.findViewById(R.id.plant_common_name);
        selectBox = (CheckBox) view.findViewById(R.id.plant_select);
        // Disabled so that only setChecked and toggle, called by whoever owns the row, change the
        // mark.
        selectBox.setEnabled(false);

        ivPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDetailDialog(mPlant);
                }
                // Returning true consumes every touch on the photo, including down and move, so
                // the photo handles its own taps and acts only on ACTION_UP.
                return true;
            }
        });
    }

    /**
     * When show is true, the sort letter is displayed above this row; otherwise the header is set
     * to GONE and drops out of the layout.
     */
    public void setData(PlantSortModel plant, boolean show) {
        mPlant = plant;
        if (show == true) {
            tvLetter.setVisibility(View.VISIBLE);
            tvLetter.setText(plant.sortLetters);
        } else {
            tvLetter.setVisibility(View.GONE);
        }
        tvBotanicalName.setText(plant.botanical_name);
        tvCommonName.setText(plant.common_name);
        waterBar.setRating(plant.water);
        sunlightBar.setRating(plant.sunlight);
        // The limits are truncated, not rounded, so 12.7 shows as 12˚.
        lowerTemp.setText((int) plant.t_min + "˚");
        upperTemp.setText((int) plant.t_max + "˚");

        // Builds an HTTPS address from the configured host and the plant's relative photo path.
        // The image is drawn with corner radius 10 and a small default icon as placeholder.
        String url = "https://" + SpriteConfig.web + "/" + plant.photo;
        ImageUtils.setRoundedImage(url, 10, R.drawable.default_icon_small, ivPhoto);
    }

    private void showDetailDialog(PlantSortModel model) {
        // No dialog appears if setData has not run yet or if the plant has no photo.
        if (model == null || model.photo == null) {
            return;
        }
        // Uses the image-URL constructor: the botanical name becomes the caption under the image,
        // the common name becomes the title, and the id makes the dialog fetch the description.
        PromptDialog dialogPrompt = new PromptDialog(getContext(), R.style.dialog,
                model.photo_url(),
                model.botanical_name,
                model.common_name,
                model.id,
                new PromptDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialogPrompt.show();
    }

    @Override
    public boolean isChecked() {
        // The checked state lives only in the CheckBox; the row keeps no copy of it.
        return selectBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        selectBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        selectBox.toggle();
    }
}
