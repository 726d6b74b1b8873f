package com.teldevio.home.utils.model;

import com.teldevio.home.spriteData.Weather;
import com.teldevio.home.utils.DateStringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forecast of the current group as the schedule calendar shows it.
 */
public class WeatherModel {
    private static WeatherModel instance;

    public static synchronized WeatherModel getInstance() {
        if (instance == null) {
            instance = new WeatherModel();
        }
        return instance;
    }

    /** Each forecast day ("yyyy-MM-dd") mapped to its icon name, from the cached weathers. */
    public Map<String, String> getStringWeatherIcon() {
        Map<String, String> icons = new HashMap<>();
        List<Weather> weathers = Weather.get();
        if (weathers != null) {
            for (Weather weather : weathers) {
                if (weather.date != null && weather.icon != null) {
                    icons.put(DateStringUtil.getDateString("yyyy-MM-dd", weather.date), weather.icon.name());
                }
            }
        }
        return icons;
    }
}
