/*
 * Lets the user pick plant tags for filtering from a list grouped into five categories, and
 * returns the picks to the caller. onCreate takes the already-selected tags from the intent,
 * builds the categories with getData and hands both to PlantFilterAdapter. Row clicks toggle a tag
 * in adapter.selectedTags, the clear button empties the selection, and the done button returns
 * adapter.selectedTags with result code 1.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.PlantFilterAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.spriteData.PlantCategory;
import com.teldevio.home.spriteData.PlantSortModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlantFilterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Each of these tag arrays fills one category in getData, in array order.
     */
    private Plant.PlantTag[] plantType = {Plant.PlantTag.GR, Plant.PlantTag.GC, Plant.PlantTag.HE, Plant.PlantTag.SH, Plant.PlantTag.VE, Plant.PlantTag.FR, Plant.PlantTag.TR, Plant.PlantTag.VI};

    private Plant.PlantTag[] plantLifeTime = {Plant.PlantTag.AN, Plant.PlantTag.BI, Plant.PlantTag.PE};

    private Plant.PlantTag[] plantLifeStyle = {Plant.PlantTag.XE};

    private Plant.PlantTag[] plantLocations = {Plant.PlantTag.IN, Plant.PlantTag.OU};

    private Plant.PlantTag[] plantOthers = {Plant.PlantTag.ED};

    private List<Plant.PlantTag> selectedTags = new ArrayList<>();

    private PlantFilterAdapter adapter;
    private ListView listView;

    private List<PlantSortModel> mAllPlantList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plant_filter);
        fitBothBars();

        // Unchecked cast from the intent extra. When the caller sends no list, the check below
        // substitutes an empty one, so the adapter is not handed null.
        selectedTags = (List<Plant.PlantTag>) getIntent().getSerializableExtra(getString(R.string.intent_key_plant_category));

        if (selectedTags == null) {
            selectedTags = new ArrayList<>();
        }


        listView = findViewById(R.id.list_view);
        ArrayList<PlantCategory> data = getData();
        adapter = new PlantFilterAdapter(getBaseContext(), data, selectedTags);
        listView.setAdapter(adapter);

        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        TextView tv_cancel = findViewById(R.id.top_cancel_text);
        tv_cancel.setVisibility(View.VISIBLE);
        tv_cancel.setText(getString(R.string.clear));
        tv_cancel.setOnClickListener(this);
        TextView tv_right = findViewById(R.id.top_right_text);
        tv_right.setText(getString(R.string.done));
        tv_right.setOnClickListener(this);

        TextView tv_title = findViewById(R.id.top_title);
        tv_title.setText(getString(R.string.filter));
        listView.setOnItemClickListener(this);
    }

    /**
     * Builds the categories in a fixed order: type, lifetime, style, locations, others. Each is
     * titled by a string resource and filled from its tag array.
     */
    private ArrayList<PlantCategory> getData() {
        ArrayList<PlantCategory> data = new ArrayList<>();
        PlantCategory plantTypeCategory = new PlantCategory(getString(R.string.zoneSettingPlantTypeTitle));
        for (Plant.PlantTag baseItem : plantType) {
            plantTypeCategory.addItem(baseItem);
        }

        PlantCategory plantLifeTimeCategory = new PlantCategory(getString(R.string.zoneSettingPlantFilterLifetimeTitle));
        for (Plant.PlantTag baseItem : plantLifeTime) {
            plantLifeTimeCategory.addItem(baseItem);
        }

        PlantCategory plantLifeStyleCategory = new PlantCategory(getString(R.string.zoneSettingPlantFilterStyleTitle));
        for (Plant.PlantTag baseItem : plantLifeStyle) {
            plantLifeStyleCategory.addItem(baseItem);
        }

        PlantCategory plantLocationsCategory = new PlantCategory(getString(R.string.zoneSettingPlantFilterLocationsTitle));
        for (Plant.PlantTag baseItem : plantLocations) {
            plantLocationsCategory.addItem(baseItem);
        }

        PlantCategory plantOtherCategory = new PlantCategory(getString(R.string.commonOthers));
        for (Plant.PlantTag baseItem : plantOthers) {
            plantOtherCategory.addItem(baseItem);
        }

        data.add(plantTypeCategory);
        data.add(plantLifeTimeCategory);
        data.add(plantLifeStyleCategory);
        data.add(plantLocationsCategory);
        data.add(plantOtherCategory);

        return data;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.top_cancel_text) {
            // Clear empties both the activity's list and the adapter's, then redraws the rows.
            selectedTags.clear();
            adapter.selectedTags.clear();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.top_right_text) {
            Intent updateData = new Intent();
            // The result carries adapter.selectedTags, which is the list onItemClick edits, not
            // the activity's own field.
            updateData.putExtra(getString(R.string.intent_key_request_data), (Serializable) adapter.selectedTags);
            updateData.putExtra(getString(R.string.intent_key_all_plant), (Serializable) mAllPlantList);
            setResult(1, updateData);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        PlantFilterAdapter.ViewHolder viewHolder = (PlantFilterAdapter.ViewHolder) view.getTag();
        Plant.PlantTag selectedItem = (Plant.PlantTag) adapter.getItem(i);
        // If the adapter gives no tag for the row, the click is ignored before any view changes.
        if (selectedItem == null) {
            return;
        }

        // The checked state is read from the row's check image. If the image is visible, it is
        // hidden and the tag is removed; otherwise the image is shown and the tag is appended.
        if (viewHolder.item_programs_zones_image1.getVisibility() == View.VISIBLE) {
            viewHolder.item_programs_zones_image1.setVisibility(View.GONE);
            if (adapter.selectedTags.contains(selectedItem)) {
                adapter.selectedTags.remove(selectedItem);
            }
        } else {
            viewHolder.item_programs_zones_image1.setVisibility(View.VISIBLE);
            adapter.selectedTags.add(selectedItem);
        }
    }
}
