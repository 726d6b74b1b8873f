/*
 * Holds the language codes used as keys in LanguageSupportUtil's locale map; traditional Chinese
 * is the only one with a region suffix, "zh-TW", as built by LanguageUtil.getLanguage.
 */
package com.teldevio.home.utils;

public class LanguageConstants {
    public static final String ENGLISH = "en";
    public static final String SIMPLIFIED_CHINESE = "zh";
    public static final String TRADITIONAL_CHINESE = "zh-TW";
    public static final String FRANCE = "fr";
    public static final String PORTUGUESE = "pt";
    public static final String SPANISH = "es";
    public static final String GERMAN = "de";
    public static final String POLISH = "pl";
    public static final String RUSSIAN = "ru";
    public static final String ITALIAN = "it";
    public static final String DUTCH = "nl";

}
