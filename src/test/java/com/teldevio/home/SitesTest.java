/*
 * Tests the corporate account's site list: sites logs in as the corporate user and backs out of
 * its home to reach the list, then each test taps, types or drags on it. shown builds every
 * adapter row fresh to read its name, so it follows the adapter's filtered data rather than the
 * rows on screen. tap runs queued main-thread work once after a click. stepUntil instead runs one
 * task at a time while moving the clock, for animations that keep re-posting themselves. rest
 * supplies the sites and device states the assertions compare against.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.teldevio.home.activity.DeviceGroupListActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.CorpHomeActivity;
import com.teldevio.home.activity.SelectItemViewControllerActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The corporate account's site list (DeviceGroupListActivity). */
public class SitesTest extends AppTest {

    /** Logs in as the corporate account and goes back from its home to the site list. */
    private DeviceGroupListActivity sites() {
        MainActivity main = logIn(openLogin(), "corp", "corp1234");
        main.findViewById(R.id.home_back).performClick();
        // For a corporate login the home's back button starts the site list, which is what the
        // cast expects.
        return (DeviceGroupListActivity) follow(main);
    }

    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a new row each time, so every adapter position
            // is read, including rows that are off screen.
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, R.id.device_name));
        }
        return names;
    }

    /** Taps a view; then lets the queue run, as ButterKnife's debounced clicks wait for it to take the next. */
    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        advance(0);
    }

    @Test
    public void searchAndFilterSitesByCustomer() {
        DeviceGroupListActivity sites = sites();
        ListView list = sites.findViewById(R.id.group_list);
        // With no filter both sites are listed.
        assertEquals(2, shown(list).size());
        tap(sites, R.id.group_customer_select);
        AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the customer wheel as it opens picks its first entry, writes that name into
        // the search box and narrows the list to that customer's site.
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        assertEquals("alice", ((EditText) sites.findViewById(R.id.group_search_title)).getText().toString());
        assertEquals(List.of("Oak Street Park"), shown(list));
        ((EditText) sites.findViewById(R.id.group_search_title)).setText("austin");
        assertEquals(List.of("Riverside School"), shown(list));
        tap(sites, R.id.group_search_clear);
        assertEquals(2, shown(list).size());
    }

    // the filter still applies to the list when the user comes back to it
    @Test
    public void filterKeptOnReturn() {
        DeviceGroupListActivity sites = sites();
        ListView list = sites.findViewById(R.id.group_list);
        ((EditText) sites.findViewById(R.id.group_search_title)).setText("austin");
        // Leaving for the add screen and coming back must not reset the typed filter.
        tap(sites, R.id.device_add);
        follow(sites);
        back(sites);
        assertEquals(List.of("Riverside School"), shown(list));
    }

    // Google Maps can't render here: the map pane's own code up to the map calls
    @Test
    public void switchBetweenListAndMap() {
        DeviceGroupListActivity sites = sites();
        tap(sites, R.id.group_map_btn);
        // The two buttons swap the map pane and the list frame, each one shown while the other is
        // gone.
        assertEquals(View.VISIBLE, sites.findViewById(R.id.group_map).getVisibility());
        assertEquals(View.GONE, sites.findViewById(R.id.group_list_frame).getVisibility());
        tap(sites, R.id.group_list_btn);
        assertEquals(View.GONE, sites.findViewById(R.id.group_map).getVisibility());
        assertEquals(View.VISIBLE, sites.findViewById(R.id.group_list_frame).getVisibility());
    }

    @Test
    public void pullToRefreshSites() {
        DeviceGroupListActivity sites = sites();
        ListView list = sites.findViewById(R.id.group_list);
        // Letting the queue run lays the list out, so child 1 exists to read.
        advance(100);
        String before = text(list.getChildAt(1), R.id.device_update_time);
        // Changing the device's status on the server gives the refresh new data, which shows up as
        // a changed update time on the row.
        rest.setDeviceStatus(401, "ONLINE");
        View frame = sites.findViewById(R.id.group_list_frame);
        // The drag starts at y 10 and moves in 30-pixel steps to 600, then lifts; every event
        // carries the same time t.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // The refresh's scroller keeps re-posting itself, so the queue is stepped with the clock
        // moving instead of being run until idle.
        stepUntil(() -> !before.equals(text(list.getChildAt(1), R.id.device_update_time)));
        assertEquals("Riverside School", text(list.getChildAt(1), R.id.device_name));
        // the header closes again before the screen goes
        long shut = SystemClock.uptimeMillis() + 2500;
        stepUntil(() -> SystemClock.uptimeMillis() > shut);
    }

    /**
     * Runs the main queue one task at a time with the clock stepping on: the pull-to-refresh
     * scroller re-posts itself until its time is up, which a whole-queue idle never lets pass.
     */
    private void stepUntil(BooleanSupplier condition) {
        // The 20-second cap is measured on the real clock, because the simulated clock is the one
        // moved forward below.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each pass moves the simulated clock by 20 ms; waiting 2500 ms of it therefore takes
            // at least 125 passes.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            if (looper.isIdle()) {
                try {
                    // An idle queue means work may still be running off the main thread, such as a
                    // network reply, so a real sleep gives it time to post back.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void openSite() {
        DeviceGroupListActivity sites = sites();
        ListView list = sites.findViewById(R.id.group_list);
        // Position 1 is the second site; its id, 401, is checked below as the current group.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        // The home screen is started only after work that runs after the tap, so this waits for
        // it.
        waitUntil("the site's home", () -> shadowOf(sites).peekNextStartedActivity() != null);
        Activity home = follow(sites);
        assertEquals(CorpHomeActivity.class, home.getClass());
        assertEquals(401, CurrentDeviceGroup.getCurrent().id);
        assertEquals("Riverside School", text(home.findViewById(android.R.id.content), R.id.home_title_text));
    }

    @Test
    public void addProductFromSites() {
        DeviceGroupListActivity sites = sites();
        tap(sites, R.id.device_add);
        Activity select = follow(sites);
        assertEquals(SelectItemViewControllerActivity.class, select.getClass());
        // The add flow opens a chooser that lists at least one item.
        assertTrue(((ListView) select.findViewById(R.id.listView)).getAdapter().getCount() > 0);
    }

    @Test
    public void sideMenuOpensEachScreen() {
        DeviceGroupListActivity sites = sites();
        // refer last: it leaves the menu open
        int[] entries = {R.id.menu_notify_text, R.id.menu_comm_icon, R.id.menu_contact_icon, R.id.menu_account_text,
                R.id.menu_about_icon, R.id.menu_refer_text};
        String[] screens = {"NotificationActivity", "CommunityActivity", "CustomerServiceActivity", "AccountActivity",
                "AboutActivity", "WebSupportActivity"};
        for (int i = 0; i < entries.length; i++) {
            // The menu is opened again before every entry and must be visible before the entry is
            // tapped.
            tap(sites, R.id.group_menu_show);
            assertEquals(View.VISIBLE, sites.findViewById(R.id.group_menu).getVisibility());
            tap(sites, entries[i]);
            // getNextStartedActivity consumes the intent, so each pass checks only the screen its
            // own entry started.
            assertTrue(shadowOf(sites).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
        }
    }
}
