/*
 * Edits a zone's plant selection, one primary plant plus a list of other plants, received as two
 * parallel intent extras and handed back the same way. At startup the incoming plant list is
 * split: index 0 becomes the primary and the rest fill otherPlants, which backs the list adapter.
 * Each pick goes through PlantSelectActivity under a request code, and onActivityResult applies
 * the chosen plant only after rejecting ids already in use. Removing the primary also empties the
 * other plants, and leaving by either back path rebuilds both extras and finishes with result code
 * 1.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.R;
import com.teldevio.home.adapter.ZoneSpeciesAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.view.ListViewForScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the zone's primary plant and the list of other plants, lets the user
 * change them, and on exit returns the selected plants to the calling page.
 */

public class ZoneSpeciesActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ZoneSpeciesAdapter.OnsetDelete {

    private Context context;
    /**
     * Types of plant choice page requests
     */
    private final int PRIMARY_SPECIES = 0, OTHER_SPECIES = 1, EDIT_OTHER_SPECIES = 2;
    /**
     * List of the other plants
     */
    ListViewForScrollView other_plant_species_list;
    /**
     * Click to add another plant
     */
    LinearLayout zone_other_species_add;
    /**
     * Built over otherPlants in initView; every change made here to otherPlants is followed by
     * notifyDataSetChanged on this adapter.
     */
    private ZoneSpeciesAdapter zoneSpeciesAdapter;
    /**
     * Edit
     */
    TextView top_right_text;
    /**
     * Primary plant view
     */
    LinearLayout primary_species_content;
    /**
     * Botanical names of the selected plants, primary plant first
     */
    private List<String> selectedPlantBotanicName = new ArrayList<>();
    /**
     * The primary plants and other plants after the selection list, in order
     */
    private List<Plant> listSelectedPlants = new ArrayList<>();
    /**
     * Main plant`s id
     */
    private long primaryPlantId = -1;
    /**
     * Main plant of this item
     */
    private Plant primaryPlant = null;
    /**
     * Main plant`s name
     */
    private String primaryPlantName = "";
    /**
     * Add plants
     */
    LinearLayout primary_species_add;
    /**
     * Deleting a plant`s x field
     */
    ImageView item_primary_species_delete_image;
    /**
     * Select a picture
     */
    ImageView item_primary_species_choice_image;
    /**
     * Delete this element
     */
    TextView primary_species_delete_text;
    /**
     * Main plant`s name
     */
    TextView primary_plant_name;
    /**
     * Every plant after the primary; the adapter shows this list, and onActivityResult collects
     * its ids for the duplicate check.
     */
    private List<Plant> otherPlants = new ArrayList<>();
    RelativeLayout primary_relative;
    ImageView primary_plant_image;//photo
    TextView primary_botanical_name;
    TextView primary_common_name;
    ImageView primary_species_more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_species);
        // bindView must run before initView, which attaches listeners and the adapter to the bound
        // views, and context must be set before initView builds the adapter with it.
        bindView();
        context = this;

        //read the passed-in selection
        this.selectedPlantBotanicName = (List<String>) getIntent()
                .getSerializableExtra(getString(R.string.intent_key_plant_name));
        // initData expects both extras to be present, with index 0 of the name list belonging to
        // the plant at index 0 of the plant list.
        this.listSelectedPlants = (List<Plant>) getIntent()
                .getSerializableExtra(getString(R.string.intent_key_plant_selected));
        setTitle(getString(R.string.zoneSettingDetailSpeciesTitle));
        setRightText(getString(R.string.edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSpecies();
            }
        });
        // initData runs last because setPrimaryView fills views bound earlier and its image
        // listener uses the adapter created in initView.
        initView();
        initData();
    }

    private void bindView() {
        primary_species_content = (LinearLayout) findViewById(R.id.primary_species_content);
        primary_species_add = (LinearLayout) findViewById(R.id.primary_species_add);
        primary_plant_name = (TextView) findViewById(R.id.primary_plant_name);
        other_plant_species_list = (ListViewForScrollView) findViewById(R.id.other_plant_species_list);
        zone_other_species_add = (LinearLayout) findViewById(R.id.zone_other_species_add);
        top_right_text = (TextView) findViewById(R.id.top_right_text);
        item_primary_species_delete_image = (ImageView) findViewById(R.id.item_primary_species_delete_image);
        item_primary_species_choice_image = (ImageView) findViewById(R.id.item_primary_species_choice_image);
        primary_species_delete_text = (TextView) findViewById(R.id.primary_species_delete_text);
        primary_plant_image = (ImageView) findViewById(R.id.primary_plant_image);
        primary_relative = (RelativeLayout) findViewById(R.id.primary_relative);
        primary_botanical_name = (TextView) findViewById(R.id.primary_botanical_name);
        primary_common_name = (TextView) findViewById(R.id.primary_common_name);
        primary_species_more = (ImageView) findViewById(R.id.primary_species_more);
    }

    private void initView() {
        ImageButton top_back = (ImageButton) findViewById(R.id.top_back);
        top_back.setVisibility(View.VISIBLE);
        top_back.setOnClickListener(this);

        zone_other_species_add.setOnClickListener(this);

        zoneSpeciesAdapter = new ZoneSpeciesAdapter(otherPlants, context);
        other_plant_species_list.setAdapter(zoneSpeciesAdapter);
        zoneSpeciesAdapter.setOnDelete(this);

        primary_species_content.setOnClickListener(this);
        primary_species_add.setOnClickListener(this);

        item_primary_species_delete_image.setOnClickListener(this);
        item_primary_species_choice_image.setOnClickListener(this);
        primary_species_delete_text.setOnClickListener(this);
        other_plant_species_list.setOnItemClickListener(this);
    }

    private void initData() {
        otherPlants.clear();
        // Index 0 is taken as the primary and the rest become other plants, so [A, B, C] gives
        // primary A and otherPlants [B, C]; an empty list leaves primaryPlant null and the add
        // prompt is shown.
        for (int i = 0; i < listSelectedPlants.size(); i++) {
            if (i != 0) {
                otherPlants.add(listSelectedPlants.get(i));
            } else {
                primaryPlantId = listSelectedPlants.get(i).id;
                primaryPlantName = selectedPlantBotanicName.get(i);
                primaryPlant = listSelectedPlants.get(i);
            }
        }
        setPrimaryView();
    }

    /**
     * Sets up the views according to the primary plant's state
     */
    private void setPrimaryView() {
        // With a primary, the add row is hidden and the image, names and more arrow are shown;
        // without one, the content row and primary_relative are hidden and the add prompt label is
        // set.
        if (primaryPlant != null) {
            primary_species_add.setVisibility(View.GONE);
            primary_species_more.setVisibility(View.VISIBLE);
            primary_species_content.setVisibility(View.VISIBLE);
            ImageUtils.setRoundedImage(primaryPlant.photo_url(), 10, R.drawable.default_icon_small,
                    primary_plant_image);//load pic
            primary_botanical_name.setText(primaryPlant.botanical_name);
            primary_common_name.setText(primaryPlant.common_name);

            // The listener reads the primaryPlant field at click time, so the detail popup shows
            // whichever primary is current when tapped.
            primary_plant_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoneSpeciesAdapter.showDetailDialog(primaryPlant);
                }
            });
        } else {
            primary_species_add.setVisibility(View.VISIBLE);
            primary_species_content.setVisibility(View.GONE);
            primary_species_more.setVisibility(View.GONE);
            primary_relative.setVisibility(View.GONE);
            primary_plant_name.setText(getString(R.string.zoneSpeciesPrimaryAdd));
        }
    }


    /**
     * Toggles edit mode by reading the right-hand label: the edit text switches into editing, and
     * any other text switches back.
     */
    private void editSpecies() {

        if (top_right_text.getText().toString().trim().equals(getString(R.string.edit))) {
            top_right_text.setText(getString(R.string.done));
            // In edit mode the adapter shows its per-row delete controls and the primary row stops
            // opening the picker.
            zoneSpeciesAdapter.openSwitch(true);
            primary_species_content.setEnabled(false);
            // Clearing row clicks on the other list and showing the primary's delete and choose
            // icons are gated on primaryPlantName, which setPrimarySpeciesView resets to the empty
            // literal.
            if (primaryPlantName != "") {
                other_plant_species_list.setOnItemClickListener(null);
                item_primary_species_delete_image.setVisibility(View.VISIBLE);
                item_primary_species_choice_image.setVisibility(View.VISIBLE);
            }
        } else {
            top_right_text.setText(getString(R.string.edit));
            zoneSpeciesAdapter.openSwitch(false);
            primary_species_content.setEnabled(true);
            // Leaving edit mode restores row clicks and hides the primary's delete icons together
            // with any delete label they revealed.
            other_plant_species_list.setOnItemClickListener(this);
            if (primaryPlantName != "") {
                item_primary_species_delete_image.setVisibility(View.GONE);
                item_primary_species_choice_image.setVisibility(View.GONE);
                primary_species_delete_text.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onClick(View v) {
        // One intent is reused by whichever branch starts PlantSelectActivity.
        Intent intent = new Intent();
        switch (v.getId()) {

            case R.id.top_back: {
                backToZoneDetailView();
                break;
            }
            case R.id.item_primary_species_delete_image: {

                // The delete icon only reveals or hides the delete label; the removal itself waits
                // for the confirmation dialog behind that label.
                if (primary_species_delete_text.getVisibility() == View.VISIBLE) {
                    primary_species_delete_text.setVisibility(View.GONE);

                } else {

                    primary_species_delete_text.setVisibility(View.VISIBLE);

                }
                break;
            }
            case R.id.primary_species_content:
            case R.id.primary_species_add: {
                intent.setClass(context, PlantSelectActivity.class);
                // The current primary's name is sent along with the request; with no primary the
                // extra is left out.
                if (!TextUtils.isEmpty(primaryPlantName)) {
                    intent.putExtra(getString(R.string.intent_key_plant_name), primaryPlantName);
                }
                startActivityForResult(intent, PRIMARY_SPECIES);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            }
            case R.id.primary_species_delete_text: {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.primaryPlantDeleteNeeded));
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the primary and, through setPrimarySpeciesView, every
                        // other plant as well.
                        setPrimarySpeciesView();
                    }
                }).show();

                break;
            }
            case R.id.zone_other_species_add: {

                // Other plants can be added only once a primary has been chosen; otherwise a
                // dialog asks for a primary first.
                if (primaryPlantName == "") {
                    new MaterialDialog.Builder(this)
                            .title(R.string.settingPlants)
                            .content(R.string.primaryPlantAddNeeded)
                            .positiveText(R.string.okay)
                            .show();
                } else {
                    intent.setClass(context, PlantSelectActivity.class);
                    startActivityForResult(intent, OTHER_SPECIES);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

                break;
            }
        }
    }

    private void backToZoneDetailView() {
        Intent intent = new Intent();
        // Both result lists are rebuilt from current state. With primary P and others Q and R, the
        // names become [P's name, Q's botanical name, R's botanical name] and the plants [P, Q,
        // R]. The name list always starts with primaryPlantName, but the plant list gets the
        // primary only when it is non-null, so after removing the primary the names are [""] and
        // the plants are empty.
        listSelectedPlants.clear();
        selectedPlantBotanicName.clear();
        selectedPlantBotanicName.add(primaryPlantName);
        List<String> listBotanicName = new ArrayList<>();
        if (otherPlants.size() > 0) {
            for (Plant otherPlantName : otherPlants) {
                listBotanicName.add(otherPlantName.botanical_name);
            }
        }
        selectedPlantBotanicName.addAll(listBotanicName);
        if (primaryPlant != null) {
            listSelectedPlants.add(primaryPlant);
        }
        listSelectedPlants.addAll(otherPlants);
        intent.putExtra(getString(R.string.intent_key_plant_name), (Serializable) selectedPlantBotanicName);
        intent.putExtra(getString(R.string.intent_key_plant_selected), (Serializable) listSelectedPlants);
        if (primaryPlant != null) {
            // The plant type extra is sent only when a primary exists, taken from its category
            // index.
            intent.putExtra(getString(R.string.intent_key_plant_type), primaryPlant.category.index);
        }
        // Result code 1 is returned on both back paths.
        setResult(1, intent);
        finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);

    }

    //Choose a new plant for the clicked other plant
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the picker for the tapped other plant, passing its botanical name; the
        // EDIT_OTHER_SPECIES result then decides which entry to replace.
        Intent intent = new Intent();
        intent.setClass(context, PlantSelectActivity.class);
        String stringExtra = otherPlants.get(position).botanical_name;
        if (!TextUtils.isEmpty(stringExtra)) {
            intent.putExtra(getString(R.string.intent_key_plant_name), stringExtra);
        }
        startActivityForResult(intent, EDIT_OTHER_SPECIES);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    //Return key
    @Override
    public void onBackPressed() {

        // The hardware back key goes through the same result-building path as the toolbar back
        // button.
        backToZoneDetailView();
    }

    /**
     * Resets to the no-primary state: clears the primary fields, hides its row and edit icons,
     * shows the add prompt and empties all three selection lists, so the other plants are dropped
     * too. The content row is re-enabled at the end because edit mode had disabled it.
     */
    private void setPrimarySpeciesView() {
        primaryPlantName = "";
        primaryPlantId = -1;
        primaryPlant = null;
        primary_relative.clearAnimation();
        primary_species_content.setVisibility(View.GONE);
        primary_relative.setVisibility(View.GONE);
        item_primary_species_delete_image.setVisibility(View.GONE);
        item_primary_species_choice_image.setVisibility(View.GONE);
        primary_species_delete_text.setVisibility(View.GONE);
        primary_species_more.setVisibility(View.GONE);
        primary_species_add.setVisibility(View.VISIBLE);
        primary_plant_name.setText(getString(R.string.zoneSpeciesPrimaryAdd));
        selectedPlantBotanicName.clear();
        otherPlants.clear();
        listSelectedPlants.clear();
        zoneSpeciesAdapter.notifyDataSetChanged();
        primary_species_content.setEnabled(true);
    }

    /**
     * Remove other plants
     *
     * @param po position of the plant to remove
     */
    @Override
    public void onClickButton(int po) {
        // po is the adapter position; later entries shift down one place before the list is
        // refreshed.
        otherPlants.remove(po);
        zoneSpeciesAdapter.notifyDataSetChanged();
    }

//enter：requestCode：request ，resultCode：The result，data：Return data

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, such as when the picker closes without setting a result, leaves the
        // selection unchanged; resultCode itself is not checked.
        if (data == null)
            return;
        Plant plant = (Plant) data.getSerializableExtra(getString(R.string.intent_key_plant_selected));
        String plantName;
        // Ids of all current other plants; together with primaryPlantId they form the set a chosen
        // plant must not match. With primary id 5 and others 7 and 9, picking 5 or 9 changes
        // nothing and picking 11 is applied.
        List<Long> primaryId = new ArrayList<>();
        if (otherPlants.size() > 0) {
            for (Plant plants : otherPlants) {
                primaryId.add(plants.id);
            }
        }
        switch (requestCode) {
            case PRIMARY_SPECIES:
                if (!primaryId.contains(plant.id) && plant.id != primaryPlantId) {
                    primaryPlantName = data.getStringExtra(getString(R.string.intent_key_plant_name));
                    primaryPlant = plant;
                    primaryPlantId = plant.id;
                    // primary_relative is made visible here because the no-primary paths hide it
                    // and setPrimaryView never shows it again.
                    primary_relative.setVisibility(View.VISIBLE);
                    setPrimaryView();
                }
                break;
            case OTHER_SPECIES:
                if (!primaryId.contains(plant.id) && plant.id != primaryPlantId) {
                    otherPlants.add(plant);
                    zoneSpeciesAdapter.notifyDataSetChanged();
                }
                break;
            case EDIT_OTHER_SPECIES:
                //replace the edited plant with the newly chosen one
                plantName = data.getStringExtra(getString(R.string.intent_key_saved_species_flag));
                for (int i = 0; i < otherPlants.size(); i++) {
                    // The replacement is skipped when the chosen plant is already among the other
                    // plants or is the primary.
                    if (otherPlants.get(i).botanical_name.equals(plantName) && !primaryId.contains(plant.id)
                            && plant.id != primaryPlantId) {
                        int position = otherPlants.indexOf(otherPlants.get(i));
                        otherPlants.set(position, plant);//this postion item replace by the new item`s content
                    }
                }
                // The adapter is refreshed even when no entry matched.
                zoneSpeciesAdapter.notifyDataSetChanged();
                break;
        }
    }
}
