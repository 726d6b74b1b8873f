/*
 * Applies a language code to Android resources and keeps it in step with the user record.
 * getLanguage reads the saved code or derives one from the default locale; applyLanguage and
 * attachBaseContext turn a code into a Locale through LanguageSupportUtil. updateLanguage compares
 * the current code with the user's language and calls User.update when they differ or the user's
 * default_lang flag is set.
 */
package com.teldevio.home.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.spriteData.User;

import java.util.Locale;

public class LanguageUtil {
    private static final String TAG = "LanguageUtil";

    public static void applyLanguage(Context ctx, String language) {
        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();

        Locale locale = LanguageSupportUtil.getSupportLanguage(language);
        // Both branches update the same Resources in place; API 24 and later set the locale
        // through setLocale, earlier versions assign the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Callers must use the returned Context: from API 24 it is a new configuration context, before
     * that it is the same ctx with its resources changed in place.
     */
    public static Context attachBaseContext(Context ctx, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createConfigurationResources(ctx, language);
        } else {
            applyLanguage(ctx, language);
            return ctx;
        }

    }

    public static void updateLanguage(final Context context){
        final String language = getLanguage(context);
        // Returns early only when the code already equals the user's language code and
        // default_lang is false; in develop_mode nothing is sent either.
        if (language.equals(User.get().lang.getCode()) && !User.get().default_lang)
            return;

        if (SpriteConfig.develop_mode) {
            return;
        }
        // Both callbacks are empty, so neither a success nor an error changes anything here.
        User.update(null, User.Language.getLanguageByCode(language), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public static String getLanguage(Context context){
        // The saved value under key "language" in the "language" preferences wins; an empty or
        // absent entry falls back to the default locale.
        String language = context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("language", "");
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
            // For a zh_TW default locale this returns "zh-TW", the traditional Chinese key; zh_CN
            // stays "zh".
            if (language.equals("zh") && Locale.getDefault().getCountry().contains("TW")) {
                language = "zh-TW";
            }
        }
        return language;
    }


    private static Context createConfigurationResources(Context ctx, String language) {
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();

        // An empty code uses the system preferred locale directly; any other code goes through
        // getSupportLanguage, which also falls back for codes not in the map.
        Locale locale = TextUtils.isEmpty(language) ? LanguageSupportUtil.getSystemPreferredLanguage() : LanguageSupportUtil.getSupportLanguage(language);
        configuration.setLocale(locale);

        return ctx.createConfigurationContext(configuration);
    }
}
