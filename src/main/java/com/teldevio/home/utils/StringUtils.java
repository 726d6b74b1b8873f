package com.teldevio.home.utils;

import android.text.TextUtils;

import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

    /** How often part occurs in text, e.g. the "\x" escapes in a network name. */
    public static int SpecifiedStringMethod(String text, String part) {
        if (text == null || TextUtils.isEmpty(part)) {
            return 0;
        }
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    /**
     * Compares dotted version names part by part as numbers: -1 when a is older than b, 0 when
     * equal, 1 when newer. Missing parts count as 0 and letters are ignored, so "2.1" equals
     * "2.1.0"; a null or empty name counts as "0".
     */
    public static int compareVersionNames(String a, String b) {
        String[] pa = TextUtils.isEmpty(a) ? new String[0] : a.split("\\.");
        String[] pb = TextUtils.isEmpty(b) ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? versionPart(pa[i]) : 0;
            long vb = i < pb.length ? versionPart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && text.matches("\\d+");
    }

    public static String stringListToString(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }

    /** "manager" gives "Manager"; null or empty stays as it is. */
    public static String toUpperFirstChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
