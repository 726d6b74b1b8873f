/*
 * Exercises choosing plant species for zone 1013. openSpecies goes from the zone details to the
 * species screen, and picker follows into the plant picker and waits for its list. choose and pick
 * chain these steps: press a button, tap the row whose botanical name matches, then hand the
 * picker's result back to the species screen with back. The tests then check the species screen,
 * the description dialogs, the picker's tag filter and the plant_species saved on the zone.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.teldevio.home.activity.PlantFilterActivity;
import com.teldevio.home.activity.PlantSelectActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZoneSpeciesActivity;
import com.teldevio.home.spriteData.Plant;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Plant species of a zone, chosen from the stand-in's plant list. */
public class PlantTest extends ZoneScreens {

    ZoneSpeciesActivity openSpecies(ZoneDetailsActivity details) {
        details.findViewById(R.id.zone_details_plant_name).performClick();
        return (ZoneSpeciesActivity) follow(details);
    }

    PlantSelectActivity openPicker(ZoneSpeciesActivity species, int button) {
        species.findViewById(button).performClick();
        return picker(species);
    }

    PlantSelectActivity picker(ZoneSpeciesActivity species) {
        PlantSelectActivity picker = (PlantSelectActivity) followForResult(species);
        ListView list = picker.findViewById(R.id.plant_select_list);
        // The picker loads its plants asynchronously; until the adapter has at least one item, row
        // would fail for every name.
        waitUntil("the plants", () -> list.getAdapter().getCount() > 0);
        return picker;
    }

    /**
     * A linear scan of the picker's adapter for an exact botanical name. A missing name fails the
     * test with an AssertionError instead of returning an index.
     */
    static int row(PlantSelectActivity picker, String botanical) {
        ListAdapter a = ((ListView) picker.findViewById(R.id.plant_select_list)).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (((Plant) a.getItem(i)).botanical_name.equals(botanical))
                return i;
        throw new AssertionError("no plant " + botanical);
    }

    void choose(ZoneSpeciesActivity species, int button, String botanical) {
        species.findViewById(button).performClick();
        pick(species, botanical);
    }

    void pick(ZoneSpeciesActivity species, String botanical) {
        PlantSelectActivity picker = picker(species);
        ListView list = picker.findViewById(R.id.plant_select_list);
        int i = row(picker, botanical);
        // The row view is built straight from the adapter, so the click works even for positions
        // not laid out on screen; i is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // back delivers the picker's result to the species screen. This must happen before the
        // next choose opens another picker.
        back(species, picker);
    }

    /**
     * Reads from whichever dialog was shown last, so call it only after the dialog to be read has
     * appeared.
     */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void choosePlantSpecies() {
        ZoneDetailsActivity details = openZone(1013);
        ZoneSpeciesActivity species = openSpecies(details);
        choose(species, R.id.primary_species_add, "Rosa");
        choose(species, R.id.zone_other_species_add, "Lavandula angustifolia");
        assertEquals("Rosa", text(species, R.id.primary_botanical_name));
        assertEquals(1, ((ListView) species.findViewById(R.id.other_plant_species_list)).getAdapter().getCount());
        species.findViewById(R.id.top_back).performClick();
        back(details, species);
        // Once species are chosen, the plant row on the details screen is disabled.
        assertFalse(details.findViewById(R.id.zone_details_plant).isEnabled());
        save(details);
        // After saving, the zone's plant field is SHRUBS.
        assertEquals("SHRUBS", str(1013, "plant"));
        List<Long> ids = new ArrayList<>();
        // Entries of plant_species may be objects with an id or bare numbers, so both shapes are
        // reduced to the id. The expected list holds the two chosen species' ids in that order.
        for (JsonElement p : rest.zone(1013).getAsJsonArray("plant_species"))
            ids.add(p.isJsonObject() ? p.getAsJsonObject().get("id").getAsLong() : p.getAsLong());
        assertEquals(List.of(806L, 805L), ids);
    }

    @Test
    public void editSpeciesList() { // no plant twice, a companion replaced, the primary removed with all
        ZoneSpeciesActivity species = openSpecies(openZone(1013));
        choose(species, R.id.primary_species_add, "Rosa");
        // Choosing the primary plant again as a companion adds nothing, so the companion list
        // stays empty.
        choose(species, R.id.zone_other_species_add, "Rosa");
        ListView others = species.findViewById(R.id.other_plant_species_list);
        assertEquals(0, others.getAdapter().getCount());
        choose(species, R.id.zone_other_species_add, "Agave americana");
        // Tapping the companion row reopens the picker, and pick replaces Agave americana with
        // Malus domestica at position 0.
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        pick(species, "Malus domestica");
        assertEquals("Malus domestica", ((Plant) others.getAdapter().getItem(0)).botanical_name);
        // The top-right text turns on edit mode. The delete image and then the delete text must be
        // tapped before the confirmation appears.
        species.findViewById(R.id.top_right_text).performClick();
        species.findViewById(R.id.item_primary_species_delete_image).performClick();
        species.findViewById(R.id.primary_species_delete_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirmation. Removing the primary
        // also empties the companion list and shows the add button again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, others.getAdapter().getCount());
        assertEquals(View.VISIBLE, species.findViewById(R.id.primary_species_add).getVisibility());
    }

    @Test
    public void companionNeedsPrimary() { // no companion before a primary plant
        ZoneSpeciesActivity species = openSpecies(openZone(1013));
        species.findViewById(R.id.zone_other_species_add).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no primary chosen, the companion button shows a dialog and starts no screen, so the
        // next started intent is absent or has no component.
        Intent next = shadowOf(species).getNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
    }

    @Test
    public void viewPlant() {
        ZoneSpeciesActivity species = openSpecies(openZone(1013));
        choose(species, R.id.primary_species_add, "Rosa");
        species.findViewById(R.id.primary_plant_image).performClick();
        waitUntil("the description", () -> dialogText(R.id.prompt_content).equals("Rosa, shrubs."));
        assertEquals("Rose", dialogText(R.id.prompt_title));
    }

    @Test
    public void plantDescriptionPopup() {
        ZoneSpeciesActivity species = openSpecies(openZone(1013));
        PlantSelectActivity picker = openPicker(species, R.id.primary_species_add);
        ListView list = picker.findViewById(R.id.plant_select_list);
        View item = list.getAdapter().getView(row(picker, "Malus domestica"), null, list);
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_UP on the plant photo opens the description dialog, and the picker must
        // still be open afterwards.
        item.findViewById(R.id.plant_photo).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil("the description", () -> dialogText(R.id.prompt_content).equals("Malus domestica, trees."));
        assertEquals("Apple Tree", dialogText(R.id.prompt_title));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void filterPlants() { // through the plant picker
        ZoneSpeciesActivity species = openSpecies(openZone(1013));
        PlantSelectActivity picker = openPicker(species, R.id.primary_species_add);
        picker.findViewById(R.id.top_right_text).performClick();
        PlantFilterActivity filter = (PlantFilterActivity) follow(picker);
        ListView tags = filter.findViewById(R.id.list_view);
        // Only the ED tag is toggled. After applying the filter, the picker should list exactly
        // these three common names, in adapter order.
        for (int i = 0; i < tags.getAdapter().getCount(); i++)
            if (tags.getAdapter().getItem(i) == Plant.PlantTag.ED)
                tags.performItemClick(tags.getAdapter().getView(i, null, tags), i, i);
        filter.findViewById(R.id.top_right_text).performClick();
        back(picker, filter);
        ListAdapter shown = ((ListView) picker.findViewById(R.id.plant_select_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++)
            names.add(((Plant) shown.getItem(i)).common_name);
        assertEquals(List.of("Apple Tree", "Basil", "Tomato"), names);
    }
}
