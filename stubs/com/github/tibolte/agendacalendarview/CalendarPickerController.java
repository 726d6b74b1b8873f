// Stand-in for agendacalendarview's CalendarPickerController (refused by every registry here): what AgendaCalendarView
// tells its host.
package com.github.tibolte.agendacalendarview;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;

import java.util.Calendar;

public interface CalendarPickerController {

    /** A day's header was tapped. */
    void onDaySelected(DayItem dayItem);

    /** An event's row was tapped. */
    void onEventSelected(CalendarEvent event);

    /** The day at the top of the list changed. */
    void onScrollToDate(Calendar calendar);
}
