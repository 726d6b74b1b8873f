/*
 * Picker screen that lists one of four option sets: plant, soil, sprinkler or recipe type. The
 * type code in the starting intent chooses the set. Each row comes from a resource string-array
 * pair and, except for recipes, a drawable array. bindData loads every string array first; the
 * intent then supplies the type and the preselected index, and the switch builds the matching
 * adapter and title. Tapping a row returns its position with result code 1 and closes the screen
 * with a custom exit animation.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.ZoneDetailsSelectImageAdapter;
import com.teldevio.home.app.BaseActivity;

public class ZoneDetailsSelectImageActivity extends BaseActivity {

    /**
     * These are the type codes the caller sends under the select-type key; only these four values
     * pick a list.
     */
    private static final int PLANT = 0x03;
    private static final int SOIL = 0x04;
    private static final int SPRINKLER = 0x05;
    private static final int RECIPE = 0x06;

    ListView zone_details_list;
    ZoneDetailsSelectImageAdapter zoneDetailsListAdapter;
    String plant_name[];
    String plant_text[];
    String soil_name[];
    String soil_text[];
    String sprinkler_name[];
    String sprinkler_text[];
    String recipeType_name[];
    String recipeType_text[];
    int selIndex;
    /**
     * Seven plant drawables, passed to the adapter by position next to plant_name and plant_text.
     */
    public final int[] image = {
            R.drawable.zones_deails_tree,
            R.drawable.zones_deails_shrub,
            R.drawable.zones_deails_cool,
            R.drawable.zones_deails_cool,
            R.drawable.zones_deails_annual,
            R.drawable.zones_deails_perennial,
            R.drawable.zones_deails_xeriscape};
    /**
     * This stays 0 when the intent carries no type, and 0 matches none of the switch cases.
     */
    int selectType = 0;
    /**
     * Seven soil drawables, handed to the adapter in this order.
     */
    public final int[] soil_image = {
            R.drawable.zones_deails_soil_clay,
            R.drawable.zones_deails_soil_silty_clay,
            R.drawable.zones_deails_soil_clay_loam,
            R.drawable.zones_deails_soil_loam,
            R.drawable.zones_deails_soil_sandy_loam,
            R.drawable.zones_deails_soil_loamy_sand,
            R.drawable.zones_deails_soil_sand
    };
    /**
     * Six sprinkler drawables, handed to the adapter in this order.
     */
    public final int[] sprinkler_image = {
            R.drawable.zones_deails_sprinkler_mister,
            R.drawable.zones_deails_sprinkler_sprat_head,
            R.drawable.zones_deails_sprinkler_bubbler,
            R.drawable.zones_deails_sprinkler_rotor_head,
            R.drawable.zones_deails_sprinkler_rotary_nozzle,
            R.drawable.zones_deails_sprinkler_emitter
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_details_select_image);

        // This must run before the switch below, because every case reads these arrays.
        bindData();//获取数据

        Intent intent = getIntent();
        if (intent != null) {
            selIndex = intent.getIntExtra(getString(R.string.intent_key_zone_select_index), 0);
            selectType = intent.getIntExtra(getString(R.string.intent_key_zone_select_type), 0);
        }

        bindExit();

        zone_details_list = findViewById(R.id.zone_details_list);//表格控制器

        // A code other than 3 to 6, such as the default 0, matches no case and leaves the adapter
        // null, so setAdapter(null) shows an empty list.
        switch (selectType) {
            case PLANT:
                setTitle(getString(R.string.zoneSettingPlantTypeTitle));
                zoneDetailsListAdapter = new ZoneDetailsSelectImageAdapter(plant_name, plant_text, image, selIndex);
                break;
            case SOIL:
                setTitle(getString(R.string.zoneSettingDetailSoilTitle));
                zoneDetailsListAdapter = new ZoneDetailsSelectImageAdapter(soil_name, soil_text, soil_image, selIndex);
                break;
            case SPRINKLER:
                setTitle(getString(R.string.zoneSettingDetailSprinklerTitle));
                zoneDetailsListAdapter = new ZoneDetailsSelectImageAdapter(sprinkler_name, sprinkler_text, sprinkler_image, selIndex);
                break;
            case RECIPE:
                setTitle(getString(R.string.zoneSettingDetailRecipeTitle));
                // Recipe rows have no pictures, so null is passed where the other cases pass an
                // image array.
                zoneDetailsListAdapter = new ZoneDetailsSelectImageAdapter(recipeType_name, recipeType_text, null, selIndex);
                break;
        }
        zone_details_list.setAdapter(zoneDetailsListAdapter);

        zone_details_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.intent_key_request_data), position);
                setResult(1, intent);//跳回
                finish();
                // Called right after finish() so that these two animations replace the default
                // exit transition.
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Loads every name and description array up front, whatever type is shown, so each switch case
     * only has to pick its pair.
     */
    private void bindData() {
        plant_name = getResources().getStringArray(R.array.plantTypes);//获取植物类别
        plant_text = getResources().getStringArray(R.array.plantContext);
        soil_name = getResources().getStringArray(R.array.soilTypes);
        soil_text = getResources().getStringArray(R.array.soilContext);
        sprinkler_name = getResources().getStringArray(R.array.sprinklerTypes);
        sprinkler_text = getResources().getStringArray(R.array.sprinklerContext);
        recipeType_name = getResources().getStringArray(R.array.recipeTypes);
        recipeType_text = getResources().getStringArray(R.array.recipeContext);
    }
}
