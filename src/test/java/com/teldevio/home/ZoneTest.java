/*
 * Exercises the zone screens end to end. Each test opens the zone list or a zone's details through
 * ZoneScreens, edits the zone through the child screens the details screen starts, hands each
 * child's result back with back, and saves. It then checks both the details screen and the zone
 * stored behind rest. Zones 1011, 1013 and 1014 of the demo garden are used. The photo tests write
 * a real JPEG and feed the camera or gallery result straight to the details screen. The last test
 * creates a stand-alone sensor and reaches its zone from the home grid.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teldevio.home.activity.AdvancedActivity;
import com.teldevio.home.activity.EditTextActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZonePRCalculateActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.activity.ZonesPreferencesActivity;
import com.teldevio.home.spriteData.Zone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Zones of demo's Back Garden (group 101), from the Settings tab. */
public class ZoneTest extends ZoneScreens {

    @Test
    public void browseZonesAndOpenOne() {
        ZonesActivity zones = openZones();
        ListView enabled = zones.findViewById(R.id.zones_list1);
        // Pins the demo data that tapZone depends on: five enabled zones in the first list, with
        // zones_view3 hidden.
        assertEquals(5, enabled.getAdapter().getCount());
        assertEquals(View.GONE, zones.findViewById(R.id.zones_view3).getVisibility());
        tapZone(enabled, 1013);
        ZoneDetailsActivity details = (ZoneDetailsActivity) follow(zones);
        assertEquals("Vegetable Bed", text(details, R.id.zone_details_name_text));
        // The area field shows the stored area cut to an int, so a stored 12.7 shows as 12. The
        // expected text is built the same way from rest.
        assertEquals(String.valueOf((int) rest.zone(1013).get("area").getAsDouble()), text(details, R.id.zone_details_area_text));
    }

    @Test
    public void renameZone() { // braces in a name are sent too
        ZoneDetailsActivity details = openZone(1013);
        details.findViewById(R.id.zone_details_name).performClick();
        EditTextActivity edit = (EditTextActivity) follow(details);
        ((EditText) edit.findViewById(R.id.edittext_content)).setText("Herb Bed {east}");
        edit.findViewById(R.id.top_right_text).performClick();
        back(details, edit);
        // The new name is checked on the details screen before anything is saved, and in the
        // stored zone only after save.
        assertEquals("Herb Bed {east}", text(details, R.id.zone_details_name_text));
        save(details);
        assertEquals("Herb Bed {east}", str(1013, "name"));
    }

    @Test
    public void disableZone() {
        ZoneDetailsActivity details = openZone(1014);
        Switch enabled = details.findViewById(R.id.zone_details_toggleutton2);
        enabled.performClick();
        // Turning the zone off hides the zone_details_kaiguan row while the screen is still
        // unsaved.
        assertEquals(View.GONE, details.findViewById(R.id.zone_details_kaiguan).getVisibility());
        save(details);
        assertFalse(rest.zone(1014).get("enabled").getAsBoolean());
    }

    @Test
    public void disablingZoneOfProgramIsRefused() { // a program waters the zone
        ZoneDetailsActivity details = openZone(1013);
        Switch enabled = details.findViewById(R.id.zone_details_toggleutton2);
        enabled.performClick();
        // The switch must snap back on and a dialog must show, so the save that follows has to
        // leave the stored zone enabled.
        assertTrue(enabled.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        save(details);
        assertTrue(rest.zone(1013).get("enabled").getAsBoolean());
    }

    @Test
    public void describeZoneSite() {
        ZoneDetailsActivity details = openZone(1013);
        details.findViewById(R.id.zone_details_soil).performClick();
        Activity soil = follow(details);
        ListView soils = soil.findViewById(R.id.zone_details_list);
        // Row 6 of the soil list must show as the seventh entry of R.array.soilTypes and be stored
        // as SAND. Row 2 of the shade list must be stored as the name of
        // Zone.ShadeType.getByIndex(2).
        soils.performItemClick(soils.getAdapter().getView(6, null, soils), 6, 6);
        back(details, soil);
        details.findViewById(R.id.zone_details_sunlight).performClick();
        Activity shade = follow(details);
        ListView shades = shade.findViewById(R.id.zone_details_select_list);
        shades.performItemClick(shades.getAdapter().getView(2, null, shades), 2, 2);
        back(details, shade);
        assertEquals(details.getResources().getStringArray(R.array.soilTypes)[6], text(details, R.id.zone_details_soil_text));
        save(details);
        assertEquals("SAND", str(1013, "soil"));
        assertEquals(Zone.ShadeType.getByIndex(2).name(), str(1013, "shade"));
    }

    @Test
    public void setZoneArea() {
        ZoneDetailsActivity details = openZone(1013);
        details.findViewById(R.id.zone_details_area).performClick();
        AdvancedActivity area = (AdvancedActivity) follow(details);
        // The area screen opens with the zone's current area as text, 12 in the demo data.
        assertEquals("12", text(area, R.id.zone_advanced_area));
        ((EditText) area.findViewById(R.id.zone_advanced_area)).setText("250");
        // top_back, not a confirm button, carries the new area back, and back asserts that the
        // area screen finished.
        area.findViewById(R.id.top_back).performClick();
        back(details, area);
        assertEquals("250", text(details, R.id.zone_details_area_text));
        save(details);
        assertEquals(250.0, rest.zone(1013).get("area").getAsDouble(), 0.01);
    }

    @Test
    public void areaMustBeGiven() { // empty or out of range stays on the screen
        ZoneDetailsActivity details = openZone(1013);
        details.findViewById(R.id.zone_details_area).performClick();
        AdvancedActivity area = (AdvancedActivity) follow(details);
        EditText input = area.findViewById(R.id.zone_advanced_area);
        // Two bad inputs are tried in turn. An empty field raises the empty toast and 0 raises the
        // invalid toast. After both the screen must still be open, so back would fail here.
        input.setText("");
        area.findViewById(R.id.top_back).performClick();
        assertEquals(area.getString(R.string.toastUtilAdvanceActivityAreaIsEmptyWarning), ShadowToast.getTextOfLatestToast());
        input.setText("0");
        area.findViewById(R.id.top_back).performClick();
        assertEquals(area.getString(R.string.toastUtilAdvanceActivityAreaNotInvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(area.isFinishing());
    }

    @Test
    public void zoneWateringPreferences() {
        ZoneDetailsActivity details = openZone(1011);
        // Zone 1011 starts with smart watering on. Turning zone_smart_enabled off hides the recipe
        // row and, once saved, stores the smart mode as TIMER.
        assertEquals(details.getString(R.string.commonEnabled), text(details, R.id.zone_smart_text));
        details.findViewById(R.id.smart_zone_relative).performClick();
        ZonesPreferencesActivity prefs = (ZonesPreferencesActivity) follow(details);
        ((Switch) prefs.findViewById(R.id.zone_smart_enabled)).performClick();
        assertEquals(View.GONE, prefs.findViewById(R.id.zone_smart_recipe).getVisibility());
        prefs.findViewById(R.id.top_right_text).performClick();
        back(details, prefs);
        assertEquals(details.getString(R.string.commonDisabled), text(details, R.id.zone_smart_text));
        save(details);
        assertEquals("TIMER", str(1011, "smart"));
    }

    @Test
    public void precipitationRateCalculator() { // through the zone preferences
        ZoneDetailsActivity details = openZone(1011);
        details.findViewById(R.id.smart_zone_relative).performClick();
        ZonesPreferencesActivity prefs = (ZonesPreferencesActivity) follow(details);
        prefs.findViewById(R.id.zone_smart_recipe).performClick();
        Activity recipe = follow(prefs);
        ListView recipes = recipe.findViewById(R.id.zone_details_list);
        // Row 7 of the recipe list must make the calculator entry visible and be stored as
        // CUSTOMIZED.
        recipes.performItemClick(recipes.getAdapter().getView(7, null, recipes), 7, 7);
        back(prefs, recipe);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.zone_customized_pr_calculate).getVisibility());
        prefs.findViewById(R.id.zone_customized_pr_calculate).performClick();
        ZonePRCalculateActivity calc = (ZonePRCalculateActivity) follow(prefs);
        // type focuses each field before setting its text. The rate needs area, head count and
        // volume.
        type(calc, R.id.area, "100");
        type(calc, R.id.number_heads, "1");
        // a flow begun with its decimal point shows no rate yet
        type(calc, R.id.volume, ".");
        assertEquals("", text(calc, R.id.flow_rate_text));
        type(calc, R.id.volume, "2");
        // 2 gal/min over 100 ft² from one head: 7.57 l / 9.29 m² × 60 min × 0.03937 in/mm
        assertTrue(text(calc, R.id.flow_rate_text).startsWith("1.92"));
        // Results unwind in reverse order: the calculator returns to the preferences, the
        // preferences to the details, and only then does save run.
        calc.findViewById(R.id.top_back).performClick();
        back(prefs, calc);
        prefs.findViewById(R.id.top_right_text).performClick();
        back(details, prefs);
        save(details);
        assertEquals("CUSTOMIZED", str(1011, "recipe"));
        assertEquals(1.92, rest.zone(1011).get("PR").getAsDouble(), 0.01);
    }

    @Test
    public void discardZoneEdits() {
        // The list and details are opened by hand rather than through openZone, so the
        // ZonesActivity stays at hand for the second tap.
        ZonesActivity zones = openZones();
        tapZone(zones.findViewById(R.id.zones_list1), 1013);
        ZoneDetailsActivity details = (ZoneDetailsActivity) follow(zones);
        details.findViewById(R.id.zone_details_name).performClick();
        EditTextActivity edit = (EditTextActivity) follow(details);
        ((EditText) edit.findViewById(R.id.edittext_content)).setText("Herb Bed");
        edit.findViewById(R.id.top_right_text).performClick();
        back(details, edit);
        // Cancel must finish the details screen without saving. Tapping the same row again then
        // opens a fresh details screen, which must show the stored, unchanged name.
        details.findViewById(R.id.top_cancel_text).performClick();
        waitUntil("the edits discarded", details::isFinishing);
        tapZone(zones.findViewById(R.id.zones_list1), 1013);
        assertEquals("Vegetable Bed", text(follow(zones), R.id.zone_details_name_text));
        assertEquals("Vegetable Bed", str(1013, "name"));
    }

    /** Taps the item of the action sheet that is showing. */
    static void sheetItem(String item) {
        // Clicks every child of the latest dialog's lLayout_content whose text equals item. Each
        // child is cast to TextView, so a child of any other type throws ClassCastException.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
        for (int i = 0; i < items.getChildCount(); i++)
            if (item.contentEquals(((TextView) items.getChildAt(i)).getText()))
                items.getChildAt(i).performClick();
    }

    /** FileProvider keeps the paths of the first test's application; each test has its own folders. */
    static void freshFileProvider() throws Exception {
        // sCache is a static map, so clearing it drops the cached paths of every FileProvider
        // authority at once. getDeclaredField throws if the library has no field of that name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void writePicture(java.io.OutputStream out) throws Exception {
        try (java.io.OutputStream o = out) {
            // A blank 800×600 ARGB bitmap is compressed to JPEG at quality 90. try-with-resources
            // closes the given stream even if compress throws.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    @Test
    public void zonePhotoFromCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freshFileProvider();
        ZoneDetailsActivity details = openZone(1014);
        details.findViewById(R.id.zone_details_image).performClick();
        sheetItem(details.getString(R.string.zoneTakeOnePhoto));
        Intent camera = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera app: the JPEG is written under the zone_photo external files folder,
        // named by the last path segment of the output Uri the app chose.
        writePicture(new java.io.FileOutputStream(new File(details.getExternalFilesDir("zone_photo"), output.getLastPathSegment())));
        // RESULT_OK comes with no data, since the picture already sits at EXTRA_OUTPUT. The
        // details screen must then hide default_image_view.
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.GONE, details.findViewById(R.id.default_image_view).getVisibility());
        save(details);
        assertTrue(str(1014, "photo").startsWith("photos/zones/1014-"));
    }

    @Test
    public void zonePhotoFromGallery() throws Exception { // a picture from the gallery
        freshFileProvider();
        ZoneDetailsActivity details = openZone(1014);
        details.findViewById(R.id.zone_details_image).performClick();
        sheetItem(details.getString(R.string.zoneOpenPhotoAlbum));
        Intent gallery = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(app().getCacheDir(), "garden.jpg");
        writePicture(new java.io.FileOutputStream(picture));
        // The gallery result carries a file Uri to a JPEG in the app's cache folder as its data,
        // not a content Uri.
        shadowOf(details).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        save(details);
        assertTrue(str(1014, "photo").startsWith("photos/zones/1014-"));
    }

    @Test
    public void standAloneSensorsZone() {
        JsonObject sensor = rest.addStandAloneSensor("demo", "Herb Pot", "WSP100099");
        // The new sensor's garden and zone ids are read from the object rest returns, so the test
        // does not depend on fixed ids.
        long garden = sensor.get("group_id").getAsLong(), zone = sensor.get("master_zone").getAsLong();
        MainActivity main = logInAsDemo();
        switchGarden(main, garden);
        // The home grid and its adapter may not exist right after the garden switch, so the test
        // polls for both before using them.
        waitUntil("the sensor's garden", () -> main.findViewById(R.id.home_zone_list) != null
                && ((GridView) main.findViewById(R.id.home_zone_list)).getAdapter() != null);
        GridView grid = main.findViewById(R.id.home_zone_list);
        // The first tile is built by calling the adapter directly. Clicking its zone_top must open
        // the sensor details screen.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.zone_top).performClick();
        Activity sensorDetails = follow(main);
        sensorDetails.findViewById(R.id.sensor_details_plant).performClick();
        ZoneDetailsActivity details = (ZoneDetailsActivity) follow(sensorDetails);
        // A stand-alone sensor's zone has no name row on the details screen.
        assertEquals(View.GONE, details.findViewById(R.id.zone_details_name).getVisibility());
        details.findViewById(R.id.zone_details_container).performClick();
        Activity containers = follow(details);
        ListView list = containers.findViewById(R.id.zone_details_select_list);
        // Row 2 of the container list must be stored as POT on the sensor's own zone.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        back(details, containers);
        save(details);
        assertEquals("POT", str(zone, "container"));
    }
}
