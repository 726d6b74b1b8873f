package com.teldevio.home.utils;

import com.teldevio.home.spriteData.Schedule;

import java.util.Comparator;

/**
 * Orders schedules by local start time, earliest first.
 */
public class ComparatorScheduleDate implements Comparator<Schedule> {

    @Override
    public int compare(Schedule a, Schedule b) {
        return a.local_start_time.compareTo(b.local_start_time);
    }
}
