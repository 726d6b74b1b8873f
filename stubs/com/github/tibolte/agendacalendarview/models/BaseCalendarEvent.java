// Stand-in for agendacalendarview's BaseCalendarEvent (refused by every registry here): the id, colour, title and
// times of an event.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public class BaseCalendarEvent implements CalendarEvent {

    private long mId;
    private int mColor;
    private String mTitle;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private boolean mAllDay;

    /** The calendars are copied: a caller may reuse them for the next event. */
    public BaseCalendarEvent(long id, String title, int color, Calendar startTime, Calendar endTime, boolean allDay) {
        mId = id;
        mTitle = title;
        mColor = color;
        mStartTime = startTime != null ? (Calendar) startTime.clone() : null;
        mEndTime = endTime != null ? (Calendar) endTime.clone() : null;
        mAllDay = allDay;
    }

    /** Times in milliseconds; description, location and the last three values are not kept. */
    public BaseCalendarEvent(long id, int color, String title, String description, String location, long startTime,
                             long endTime, int lightNumber, String configTime, String extra) {
        mId = id;
        mColor = color;
        mTitle = title;
        mStartTime = Calendar.getInstance();
        mStartTime.setTimeInMillis(startTime);
        mEndTime = Calendar.getInstance();
        mEndTime.setTimeInMillis(endTime);
    }

    public BaseCalendarEvent(BaseCalendarEvent other) {
        this(other.mId, other.mTitle, other.mColor, other.mStartTime, other.mEndTime, other.mAllDay);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Calendar getStartTime() {
        return mStartTime;
    }

    @Override
    public CalendarEvent copy() {
        return new BaseCalendarEvent(this);
    }
}
