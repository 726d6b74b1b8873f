/*
 * Drives the corporate flow end to end: log in as corp, go back from the home screen to the site
 * list, open site 401, and check that it becomes the current device group with its title shown. It
 * then walks the schedule and settings tabs, where the account row is hidden and the location row
 * shown. Pressing back must start the site list again with FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.teldevio.home.activity.CorpHomeActivity;
import com.teldevio.home.activity.DeviceGroupListActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;

import org.junit.Test;

public class CorpHomeTest extends ScreenTest {

    @Test
    public void workOnOneSite() {
        Activity main = logIn(openLogin(), "corp", "corp1234");
        DeviceGroupListActivity sites = (DeviceGroupListActivity) click(main, R.id.home_back);
        ListView list = sites.findViewById(R.id.group_list);
        waitUntil("the sites", () -> list.getAdapter().getCount() == 2);
        // Finds the row of site 401 without assuming an order: row 0 is used if its id is 401,
        // otherwise the other of the two rows.
        int row = list.getItemIdAtPosition(0) == 401 ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 401);
        // Peeks rather than gets, so the started intent stays queued for follow to open.
        waitUntil("the site opened", () -> shadowOf(sites).peekNextStartedActivity() != null);
        CorpHomeActivity home = (CorpHomeActivity) follow(sites);
        assertEquals(401, CurrentDeviceGroup.getCurrent().id);
        assertEquals("Riverside School", text(home, R.id.home_title_text));
        tab(home, R.id.main_bottom_bar, R.string.navigationScheduleBarTitle);
        tab(home, R.id.main_bottom_bar, R.string.navigationSettingsBarTitle);
        assertEquals(View.GONE, home.findViewById(R.id.setting_account).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_location).getVisibility());
        home.onBackPressed();
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceGroupListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
