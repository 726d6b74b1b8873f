// Stand-in for agendacalendarview's CalendarEvent (refused by every registry here): an event in the agenda list.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public interface CalendarEvent {

    long getId();

    /** Colour, used by the app as the event's type code. */
    int getColor();

    void setColor(int color);

    String getTitle();

    Calendar getStartTime();

    /** A copy of the same class, for title rows made from an event. */
    CalendarEvent copy();
}
