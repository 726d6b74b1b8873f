/*
 * Data flows one way here. loadPlants fetches the catalogue once into allPlants and sorts it. The
 * search text and the tag filter result each rerun showPlants, which rebuilds shownPlants from
 * allPlants and refreshes the adapter. The adapter and onItemClick both index shownPlants, so a
 * position means the same plant to both only because showPlants notifies the adapter right after
 * refilling the list. currentName is read once from the intent; it decides the ticked row and is
 * handed back in the result.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.spriteData.PlantSortModel;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.PlantListItemView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The plant catalogue (WebAPI.getPlantList, kept in PlantsCache) sorted by botanical name, with a
 * name search and a tag filter (PlantFilterActivity). A tap ticks a plant and makes it the
 * result: code 1 with the Plant in intent_key_plant_selected, its botanical name in
 * intent_key_plant_name and the name the caller passed in intent_key_plant_name (the plant being
 * replaced) in intent_key_saved_species_flag. Started for a result, the screen then closes;
 * opened plainly (the plant database), it stays.
 */
public class PlantSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the tag filter; onActivityResult ignores any other code.
     */
    private static final int FILTER = 1;

    private Context context;
    /**
     * Botanical name of the caller's current plant, or null when none was passed; name() never
     * returns null, so a null here ticks no row.
     */
    private String currentName;
    /**
     * The full sorted catalogue; it is replaced whole when the list arrives and never filtered in
     * place.
     */
    private List<Plant> allPlants = new ArrayList<>();
    /**
     * The rows on screen, a subset of allPlants in the same sorted order, cleared and refilled on
     * every filter pass.
     */
    private List<Plant> shownPlants = new ArrayList<>();
    /**
     * Tags a plant must all carry to be shown; an empty list means no tag filter.
     */
    private ArrayList<Plant.PlantTag> selectedTags = new ArrayList<>();
    private PlantAdapter adapter;

    EditText plant_select_search;
    ListView plant_select_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plant_select);
        context = this;
        currentName = getIntent().getStringExtra(getString(R.string.intent_key_plant_name));
        setTitle(getString(getCallingActivity() != null ? R.string.settingPlants : R.string.settingPlantDatabase));
        bindExit();
        setRightText(getString(R.string.filter), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlantFilterActivity.class);
                // Sends a copy of the current tags; the field itself changes only when the filter
                // screen returns a result.
                intent.putExtra(getString(R.string.intent_key_plant_category), new ArrayList<>(selectedTags));
                startActivityForResult(intent, FILTER);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        plant_select_search = (EditText) findViewById(R.id.plant_select_search);
        plant_select_list = (ListView) findViewById(R.id.plant_select_list);
        adapter = new PlantAdapter();
        plant_select_list.setAdapter(adapter);
        // Single-choice mode is what lets showPlants mark the current plant with setItemChecked.
        plant_select_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        plant_select_list.setOnItemClickListener(this);
        // Each edit reruns the filter over the local list, so typing sends no request.
        plant_select_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showPlants();
            }
        });
        // Until the response arrives allPlants is empty, so a search typed early shows nothing.
        loadPlants();
    }

    private void loadPlants() {
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.getPlantList(PlantType.ALL, LanguageUtil.getLanguage(context), new Response.Listener<List<Plant>>() {
            @Override
            public void onResponse(List<Plant> plants) {
                SpriteUtils.hideDialog(progress);
                // Copied so that sorting reorders only this activity's list, not the one handed to
                // the callback.
                allPlants = new ArrayList<>(plants);
                // Case-insensitive sort by botanical name, where a missing name counts as the
                // empty string and sorts first; the section headers in getView depend on this
                // order.
                Collections.sort(allPlants, new Comparator<Plant>() {
                    @Override
                    public int compare(Plant a, Plant b) {
                        return name(a).compareToIgnoreCase(name(b));
                    }
                });
                showPlants();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure allPlants keeps what it had, which is nothing on the first load.
                SpriteUtils.hideDialog(progress);
                ToastUtil.showException(context, error);
            }
        });
    }

    /**
     * Null-safe botanical name used for sorting, matching and section letters, so a plant without
     * one behaves as if its name were empty.
     */
    private static String name(Plant plant) {
        return plant.botanical_name == null ? "" : plant.botanical_name;
    }

    /**
     * Keeps the plants whose botanical or common name holds the search text and that carry every
     * chosen tag, then ticks the caller's current plant.
     */
    private void showPlants() {
        // Lower-cased with Locale.ROOT, like the names it is compared with, so matching does not
        // change with the device language.
        String query = plant_select_search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shownPlants.clear();
        for (Plant plant : allPlants) {
            String common = plant.common_name == null ? "" : plant.common_name;
            // Example: the query "ros" keeps a plant named "Rosa" botanically or one whose common
            // name contains "rose"; an empty query keeps every plant.
            if (!query.isEmpty() && !name(plant).toLowerCase(Locale.ROOT).contains(query)
                    && !common.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            // containsAll demands every chosen tag: with tags A and B chosen, a plant tagged only
            // A is dropped, and a plant with no tags is dropped whenever any tag is chosen.
            if (!selectedTags.isEmpty() && (plant.tag == null || !Arrays.asList(plant.tag).containsAll(selectedTags))) {
                continue;
            }
            shownPlants.add(plant);
        }
        adapter.notifyDataSetChanged();
        // Filtering shifts positions, so old checks are cleared first; otherwise a stale check
        // would land on a different plant.
        plant_select_list.clearChoices();
        // Only the first row with the current name is ticked; if the filter hides that plant, no
        // row is ticked.
        for (int i = 0; i < shownPlants.size(); i++) {
            if (name(shownPlants.get(i)).equals(currentName)) {
                plant_select_list.setItemChecked(i, true);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes shownPlants, the same list the adapter is showing.
        Plant plant = shownPlants.get(position);
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_plant_selected), plant);
        intent.putExtra(getString(R.string.intent_key_plant_name), plant.botanical_name);
        intent.putExtra(getString(R.string.intent_key_saved_species_flag), currentName);
        setResult(1, intent);
        if (getCallingActivity() != null) {
            finish();
            overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the filter by Back returns no data and keeps the old tags.
        if (requestCode != FILTER || data == null) return;
        List<Plant.PlantTag> tags = (List<Plant.PlantTag>) data.getSerializableExtra(getString(R.string.intent_key_request_data));
        selectedTags.clear();
        if (tags != null) {
            selectedTags.addAll(tags);
        }
        showPlants();
    }

    /**
     * One PlantListItemView a row; the section letter shows on the first plant of each letter.
     */
    private class PlantAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownPlants.size();
        }

        @Override
        public Object getItem(int position) {
            return shownPlants.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the plant's own id, not its position.
            return shownPlants.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when it is a PlantListItemView; otherwise it builds a new
            // one.
            PlantListItemView view = convertView instanceof PlantListItemView
                    ? (PlantListItemView) convertView : new PlantListItemView(context, null);
            PlantSortModel model = toSortModel(shownPlants.get(position));
            // Compares with the row above, so a header appears wherever the letter changes.
            // Example: Abies, Acer, Betula puts headers on Abies and Betula.
            boolean first = position == 0 || !model.sortLetters.equals(letter(shownPlants.get(position - 1)));
            view.setData(model, first);
            return view;
        }
    }

    /**
     * Section letter: the first character upper-cased, or "#" when the name is empty or starts
     * with a non-letter such as a digit.
     */
    private static String letter(Plant plant) {
        String n = name(plant);
        if (n.isEmpty() || !Character.isLetter(n.charAt(0))) return "#";
        return n.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Builds the row model from a plant, turning a missing photo into an empty string and storing
     * the section letter that getView compares against.
     */
    private static PlantSortModel toSortModel(Plant plant) {
        PlantSortModel model = new PlantSortModel(plant.botanical_name, plant.photo == null ? "" : plant.photo);
        model.id = plant.id;
        model.common_name = plant.common_name;
        model.category = plant.category;
        model.water = plant.water;
        model.sunlight = plant.sunlight;
        model.t_min = plant.t_min;
        model.t_max = plant.t_max;
        model.tag = plant.tag;
        model.sortLetters = letter(plant);
        return model;
    }
}
