package com.teldevio.home.utils;

import android.util.Log;

/**
 * Log tags shared across the app.
 */
public class LogTag {
    public static final String DEBUG = "SpriteDebug";
    public static final String ADMIN_CONTROLLER = "AdminController";
    public static final String MISC_CONTROLLER = "MiscController";
    public static final String SPRITE_UTILS = "SpriteUtils";

    /** Logcat cuts long lines, so long messages are logged in pieces. */
    private static final int PIECE = 3000;

    public static void showLogCompletion(String tag, String message) {
        for (int start = 0; start < message.length(); start += PIECE) {
            Log.i(tag, message.substring(start, Math.min(message.length(), start + PIECE)));
        }
    }
}
