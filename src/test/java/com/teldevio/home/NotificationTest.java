/*
 * Drives the demo account's notification inbox through its list and checks both the rows shown and
 * the notification records the rest helper reports for that account. Each test first calls inbox,
 * which logs in, opens the inbox and waits for its three rows. After that, title reads the screen
 * and status reads the server side, so a tap, swipe or button press can be checked in both places.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.activity.NotificationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotificationTest extends ScreenTest {

    /**
     * Set by inbox and read by title and the tests; it holds the list of the inbox opened last.
     */
    private ListView list;

    private NotificationActivity inbox() {
        NotificationActivity inbox = (NotificationActivity) click(logInAsDemo(), R.id.home_notification);
        list = inbox.findViewById(R.id.notification_list);
        // The rows fill in asynchronously, so reading them before three children exist would see
        // an empty or partial list.
        waitUntil("the notifications", () -> list.getChildCount() == 3);
        return inbox;
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.notification_title)).getText().toString();
    }

    /**
     * Scans the demo account's notifications for the id and returns its status field. An id that
     * is no longer present yields "deleted", so swipeDelete can check a removal the same way as a
     * status change.
     */
    private String status(long id) {
        for (com.google.gson.JsonObject n : rest.notifications("demo"))
            if (n.get("id").getAsLong() == id)
                return n.get("status").getAsString();
        return "deleted";
    }

    @Test
    public void viewInbox() {
        inbox();
        assertEquals("Lawn Sensor is online", title(0));
        assertEquals("Patio Valve battery is low", title(1));
        assertEquals("Back Garden is online", title(2));
    }

    @Test
    public void openMarksRead() {
        inbox();
        // Tapping the first row opens its detail dialog and marks notification 63 read; 62 is
        // checked to stay UNREAD, so only the tapped one changes.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lawn Sensor is online", d.getTitleView().getText().toString());
        assertEquals("The sensor reports every hour.", d.getContentView().getText().toString());
        waitUntil("read on the server", () -> "READ".equals(status(63)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notification_read_tag).getVisibility());
        assertEquals("UNREAD", status(62));
    }

    @Test
    public void swipeDelete() {
        inbox();
        View row = list.getChildAt(1);
        // The swipe starts 10 pixels inside the list's right edge, at the row's vertical middle,
        // and moves 200 pixels left in three events 50 ms apart.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        advance(20);
        // The swiped row's second child is the menu the swipe reveals; its first child is the
        // action pressed below.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
        // Once the row is deleted the adapter holds two rows, and the former third row, Back
        // Garden, moves up to position 1.
        waitUntil("the row removed", () -> list.getAdapter().getCount() == 2);
        assertEquals("deleted", status(62));
        assertEquals("Back Garden is online", title(1));
    }

    @Test
    public void markAllRead() {
        NotificationActivity inbox = inbox();
        // The top-right text marks everything read. The first wait checks the server, and the
        // second checks that the reloaded list shows the second row without its read tag.
        inbox.findViewById(R.id.top_right_text).performClick();
        waitUntil("all read on the server", () -> "READ".equals(status(62)) && "READ".equals(status(63)));
        waitUntil("the list reloaded", () -> list.getChildCount() == 3
                && list.getChildAt(1).findViewById(R.id.notification_read_tag).getVisibility() == View.GONE);
    }
}
