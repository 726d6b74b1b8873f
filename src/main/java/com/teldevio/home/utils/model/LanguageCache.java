package com.teldevio.home.utils.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageCache {

    /**
     * Public and mutable. The order here is the order getLanguageNameList returns, and index 0 is
     * the fallback for every lookup, so English must stay first.
     */
    public static List<LanguageBean> languageList = new ArrayList<LanguageBean>();

    static {
        languageList.add(new LanguageBean(0, "English", "en", "en"));
        languageList.add(new LanguageBean(1, "Deutsch", "de", "en"));
        languageList.add(new LanguageBean(2, "Español", "es", "es"));
        languageList.add(new LanguageBean(3, "Français", "fr", "en"));
        languageList.add(new LanguageBean(4, "Italiano", "it", "en"));
        languageList.add(new LanguageBean(5, "Português", "pt", "en"));
        languageList.add(new LanguageBean(6, "简体中文", "zh", "zh-CN"));
        languageList.add(new LanguageBean(7, "繁體中文", "zh-TW", "zh-TW"));
        languageList.add(new LanguageBean(8, "Polskie", "pl", "en"));
        languageList.add(new LanguageBean(9, "P\u0443\u0441\u0441\u043a\u0438\u0439", "ru", "en"));
        languageList.add(new LanguageBean(10, "Nederlands", "nl", "en"));
    }

    /**
     * Matches on the bean id, not the list position. An unknown id gives English rather than null.
     */
    public static LanguageBean getLanguageBeanById(int id) {
        for(LanguageBean languageBean : languageList) {
            if(languageBean.getId() == id) {
                return languageBean;
            }
        }
        //in case if app gets some strange id
        return languageList.get(0);
    }

    /**
     * A null or unmatched name gives English rather than null.
     */
    public static LanguageBean getLanguageBeanByName(String fullName) {
        for(LanguageBean languageBean : languageList) {
            if(languageBean.getFullName().equals(fullName)) {
                return languageBean;
            }
        }
        //in case if app gets some strange name
        return languageList.get(0);
    }

    /**
     * A null or empty code means "use the device locale". Any code with no entry, including one
     * from the locale, falls back to English.
     */
    public static LanguageBean getLanguageBeanByCode(String languageCode) {
        if (TextUtils.isEmpty(languageCode))
        {
            languageCode = Locale.getDefault().getLanguage();
            //getLanguage() returns "zh" for both Chinese variants, so traditional Chinese is told apart by the country
            if (languageCode.equals("zh") && Locale.getDefault().getCountry().contains("TW"))
                languageCode = "zh-TW";
        }

        for(LanguageBean languageBean : languageList) {
            if(languageBean.getLanguageCode().equals(languageCode)) {
                return languageBean;
            }
        }
        //in case if app gets some strange code
        return languageList.get(0);
    }

    /**
     * Same lookup and fallbacks as getLanguageBeanByCode, returning the same bean.
     */
    public static LanguageBean getCommunityUrlByCode(String languageCode) {
        if (TextUtils.isEmpty(languageCode))
        {
            languageCode = Locale.getDefault().getLanguage();
            //getLanguage() returns "zh" for both Chinese variants, so traditional Chinese is told apart by the country
            if (languageCode.equals("zh") && Locale.getDefault().getCountry().contains("TW"))
                languageCode = "zh-TW";
        }

        for(LanguageBean languageBean : languageList) {
            if(languageBean.getLanguageCode().equals(languageCode)) {
                return languageBean;
            }
        }
        //in case if app gets some strange code
        return languageList.get(0);
    }

    public static List<String> getLanguageNameList()
    {
        List<String> languageNameList = new ArrayList<String>();

        for(LanguageBean languageBean : languageList) {
            languageNameList.add(languageBean.getFullName());
        }

        return languageNameList;
    }

}
