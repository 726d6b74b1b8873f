package com.teldevio.home.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.teldevio.home.spriteData.Statistic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common set-up of the statistics charts and their header texts.
 */
public class InitChart {

    /**
     * No description or legend; the value axis starts at axisMin (e.g. below zero for Celsius).
     * Week and month views are set up alike.
     */
    public void initLineChart(LineChart chart, boolean isMonth, int axisMin) {
        chart.setDescription("");
        chart.getLegend().setEnabled(false);
        chart.getAxisLeft().setAxisMinValue(axisMin);
    }

    /**
     * No description or legend; bars grow from zero.
     */
    public void initBarChart(BarChart chart, boolean isMonth) {
        chart.setDescription("");
        chart.getLegend().setEnabled(false);
        chart.getAxisLeft().setAxisMinValue(0);
    }

    /**
     * First and last day of the statistic, e.g. "Mar 3 - Mar 9" in the app's language.
     */
    public String getTopText(Context context, Statistic statistic) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return getRange(statistic, DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
    }

    /**
     * First and last month of the statistic, e.g. "Apr 2024 - Mar 2025".
     */
    public String getTopYearText(Statistic statistic) {
        Locale locale = Locale.getDefault();
        return getRange(statistic, DateFormat.getBestDateTimePattern(locale, "yMMM"), locale);
    }

    private String getRange(Statistic statistic, String pattern, Locale locale) {
        if (statistic.dates == null || statistic.dates.length == 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        Date first = statistic.dates[0];
        Date last = statistic.dates[statistic.dates.length - 1];
        return format.format(first) + " - " + format.format(last);
    }
}
