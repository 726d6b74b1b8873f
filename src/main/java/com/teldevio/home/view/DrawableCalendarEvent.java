/*
 * Holds one agenda entry plus the display data its renderer reads: an icon resource, a schedule
 * image resource, a start time string, a formatted end time, a duration in seconds and a volume.
 * The full constructor derives the end time text from the end Calendar. The copy constructor, used
 * by copy(), carries over all six added fields so that the library's copies keep them.
 */
package com.teldevio.home.view;

import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.teldevio.home.utils.DateStringUtil;

import java.util.Calendar;

public class DrawableCalendarEvent extends BaseCalendarEvent {

    private int mDrawableId;
    private int mDrawableSchdule;
    private String mConfigTime;
    private String mEndTime;
    private int mDuration;
    private int mVolume;

    /**
     * Passes everything to the base class and sets none of this class's own fields, so they stay
     * at zero or null.
     */
    public DrawableCalendarEvent(long id, int color, String title, String description, String location,
                                 long startTime, long endTime, int lightNumber, String configTime, String extra5, int duration) {
        super(id, color, title, description, location, startTime, endTime, lightNumber, configTime, extra5);

    }

    public DrawableCalendarEvent(long id, String title,int color, Calendar startTime, Calendar endTime,
                                 boolean allDay, int drawableSchdule, int drawableId, String configTime, int duration, int volume) {
        super(id, title, color, startTime, endTime, allDay);
        mDrawableId = drawableId;
        mConfigTime = configTime;
        mDuration = duration;
        mVolume = volume;
        mDrawableSchdule = drawableSchdule;
        // Keeps only hour and minute of endTime, e.g. 14:05, for the renderer's range text;
        // endTime must not be null here.
        mEndTime = DateStringUtil.getDateString("HH:mm", endTime.getTime());
    }

    /**
     * Reads the source through its getters; the immutable Strings are shared rather than rebuilt.
     */
    public DrawableCalendarEvent(DrawableCalendarEvent drawableEvent) {
        super(drawableEvent);
        mDrawableId = drawableEvent.getDrawableId();
        mConfigTime = drawableEvent.getconfigTime();
        mDuration = drawableEvent.getmDuration();
        mVolume = drawableEvent.getmVolume();
        mDrawableSchdule = drawableEvent.getmDrawableSchdule();
        mEndTime = drawableEvent.getmEndTime();
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public void setDrawableId(int drawableId) {
        mDrawableId = drawableId;
    }

    public int getmDrawableSchdule() {
        return mDrawableSchdule;
    }

    public void setmDrawableSchdule(int mDrawableSchdule) {
        this.mDrawableSchdule = mDrawableSchdule;
    }

    public String getconfigTime() { return mConfigTime; }

    public void setconfigTime(String configTime) {
        mConfigTime = configTime;
    }

    public int getmDuration() {
        return mDuration;
    }

    public int getmVolume() {
        return mVolume;
    }

    public String getmEndTime() {
        return mEndTime;
    }

    public void setmDuratione(int mDuration) {
        this.mDuration = mDuration;
    }

    public void setmVolume(int mVolume) {
        this.mVolume = mVolume;
    }

    /**
     * Returns a DrawableCalendarEvent rather than a plain base event, so the extra fields survive
     * copying.
     */
    @Override
    public CalendarEvent copy() {
        return new DrawableCalendarEvent(this);
    }
}
