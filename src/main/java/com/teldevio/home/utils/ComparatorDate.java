package com.teldevio.home.utils;

import java.util.Date;

/**
 * Date arithmetic used for program start and end times.
 */
public class ComparatorDate {

    public static Date minutePlus(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60L * 1000);
    }

    public static Date secondPlus(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
