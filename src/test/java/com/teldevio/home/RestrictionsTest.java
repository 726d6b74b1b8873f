/*
 * Covers the restriction settings for garden 101: listing and renaming restriction 41, adding a
 * restriction with two zones and the all-day option, and deleting one through edit mode and a
 * confirmation dialog. Each test checks both the list, through rows, and the records rest returns
 * for the garden.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.teldevio.home.activity.ProgramZonesActivity;
import com.teldevio.home.activity.RestrictionDetailsActivity;
import com.teldevio.home.activity.RestrictionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RestrictionsTest extends GardenTest {

    static ListView list(RestrictionsActivity r) {
        return r.findViewById(R.id.setting_restrictions_list);
    }

    @Test
    public void browseAndEditRestriction() {
        RestrictionsActivity r = (RestrictionsActivity) setting(R.id.setting_restriction);
        assertEquals("No watering on Sundays;", rows(list(r)));
        shadowOf(list(r)).performItemClick(0);
        RestrictionDetailsActivity d = (RestrictionDetailsActivity) follow(r);
        View root = d.getWindow().getDecorView();
        assertEquals("Sun", text(root, R.id.restriction_weekdays_text));
        // The zones text gives one name per zone, separated by a comma and a space. Different
        // zones that share a name repeat it, as zones 1011 and 1012 do in addRestriction.
        assertEquals("Back Garden, Back Garden, Back Garden, Back Garden", text(root, R.id.restriction_zones_text));
        ((EditText) d.findViewById(R.id.restriction_name)).setText("No watering on Sunday");
        save(d);
        assertEquals("No watering on Sunday", rest.constraint(41).get("name").getAsString());
        back(r);
        assertEquals("No watering on Sunday;", rows(list(r)));
    }

    @Test
    public void addRestriction() {
        RestrictionsActivity r = (RestrictionsActivity) setting(R.id.setting_restriction);
        r.findViewById(R.id.setting_restrictions_add).performClick();
        RestrictionDetailsActivity d = (RestrictionDetailsActivity) follow(r);
        ((EditText) d.findViewById(R.id.restriction_name)).setText("Lawns off");
        d.findViewById(R.id.restriction_zones).performClick();
        ProgramZonesActivity zones = (ProgramZonesActivity) follow(d);
        ListView zl = zones.findViewById(R.id.setting_program_zones_list);
        // Rows 0 and 1 select zones 1011 and 1012, saved in that order. top_back then returns the
        // selection to the details screen through returnResult.
        shadowOf(zl).performItemClick(0);
        shadowOf(zl).performItemClick(1);
        zones.findViewById(R.id.top_back).performClick();
        returnResult(d, zones);
        assertEquals("Back Garden, Back Garden", text(d.getWindow().getDecorView(), R.id.restriction_zones_text));
        ((Switch) d.findViewById(R.id.restriction_all_day)).setChecked(true);
        save(d);
        // The new restriction comes second in the garden's list, after the existing one.
        JsonObject c = rest.constraints(101).get(1);
        assertEquals("Lawns off", c.get("name").getAsString());
        assertEquals("[1011,1012]", c.get("zones").toString());
        assertEquals("ALLDAY", c.get("range_opt").getAsString());
        back(r);
        assertEquals("No watering on Sundays;Lawns off;", rows(list(r)));
    }

    @Test
    public void deleteRestriction() {
        RestrictionsActivity r = (RestrictionsActivity) setting(R.id.setting_restriction);
        r.findViewById(R.id.top_right_text).performClick();
        // populateItems lays out the rows so the first row view exists once edit mode is on.
        shadowOf(list(r)).populateItems();
        View row = list(r).getChildAt(0);
        row.findViewById(R.id.item_delete_image).performClick();
        row.findViewById(R.id.item_delete_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list empties once the confirmed delete is done, and the server then holds no
        // restriction for the garden.
        waitUntil("the restriction gone", () -> rows(list(r)).isEmpty());
        assertEquals(0, rest.constraints(101).size());
    }
}
