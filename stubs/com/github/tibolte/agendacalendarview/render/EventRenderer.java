// Stand-in for agendacalendarview's EventRenderer (refused by every registry here): draws the events of one class
// in the agenda list from a layout.
package com.github.tibolte.agendacalendarview.render;

import android.view.View;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;

public abstract class EventRenderer<T extends CalendarEvent> {

    /** Fills a view inflated from getEventLayout() with the event. */
    public abstract void render(View view, T event);

    public abstract int getEventLayout();

    /** The event class this renderer draws. */
    public abstract Class<T> getRenderType();
}
