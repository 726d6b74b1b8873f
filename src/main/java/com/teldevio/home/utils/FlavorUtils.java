package com.teldevio.home.utils;

/**
 * The build flavor: "google" (Google services, worldwide) or "china" (mainland China).
 */
public class FlavorUtils {
    public static final String FLAVOR = "google";

    public static boolean isGoogle() {
        return "google".equals(FLAVOR);
    }

    public static boolean isChina() {
        return "china".equals(FLAVOR);
    }
}
