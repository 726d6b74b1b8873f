/*
 * Maps the LanguageConstants codes to Locale objects in a static map filled once when the class
 * loads. A lookup returns the mapped Locale when the code is a key, and otherwise falls back to
 * the device's preferred locale, so callers always get a Locale back.
 */
package com.teldevio.home.utils;

import android.os.Build;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utils for language settings
 */

public class LanguageSupportUtil {

    private static Map<String, Locale> mSupportLanguages;

    static {
        // Spanish, Portuguese, Polish, Russian and Dutch map to language-only locales, while
        // French, German, Italian and both Chinese keys use JDK constants that also carry a
        // country.
        mSupportLanguages = new HashMap<String, Locale>(11) {{
            put(LanguageConstants.ENGLISH, Locale.ENGLISH);
            put(LanguageConstants.SIMPLIFIED_CHINESE, Locale.SIMPLIFIED_CHINESE);
            put(LanguageConstants.TRADITIONAL_CHINESE, Locale.TRADITIONAL_CHINESE);
            put(LanguageConstants.SPANISH, new Locale(LanguageConstants.SPANISH));
            put(LanguageConstants.FRANCE, Locale.FRANCE);
            put(LanguageConstants.GERMAN, Locale.GERMANY);
            put(LanguageConstants.ITALIAN, Locale.ITALY);
            put(LanguageConstants.PORTUGUESE, new Locale(LanguageConstants.PORTUGUESE));
            put(LanguageConstants.POLISH, new Locale(LanguageConstants.POLISH));
            put(LanguageConstants.RUSSIAN, new Locale(LanguageConstants.RUSSIAN));
            put(LanguageConstants.DUTCH, new Locale(LanguageConstants.DUTCH));
        }};
    }

    public static boolean isSupportLanguage(String language) {
        return mSupportLanguages.containsKey(language);
    }

    /**
     * An unknown or null code is not a key, so the result becomes the system preferred locale; for
     * example "ja" falls back, while "zh-TW" gives Locale.TRADITIONAL_CHINESE.
     */
    public static Locale getSupportLanguage(String language) {
        if (isSupportLanguage(language)) {
            return mSupportLanguages.get(language);
        } else {
            return getSystemPreferredLanguage();
        }
    }

    public static Locale getSystemPreferredLanguage() {
        // From API 24 the first entry of the user's locale list is used; older versions use the
        // JVM default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }
}
