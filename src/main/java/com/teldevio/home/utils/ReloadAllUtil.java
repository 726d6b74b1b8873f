package com.teldevio.home.utils;

/**
 * Holds the "reload everything" flag: login and logout set a to 1, and the next reload, after the
 * index has been loaded again, clears it.
 */
public class ReloadAllUtil {

    public static int a = 0;

    private static final ReloadAllUtil instance = new ReloadAllUtil();

    private ReloadAllUtil() {
    }

    public static ReloadAllUtil getInstance() {
        return instance;
    }

    public void reload() {
        a = 0;
    }
}
