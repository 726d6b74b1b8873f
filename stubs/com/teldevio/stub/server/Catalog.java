// Plain stand-in for the cloud REST service (not the real service): its reference tables.
package com.teldevio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Plants, countries, places, weather stations and firmware that the stand-in knows. */
final class Catalog {
    private Catalog() {
    }

    /** code, English name */
    static final String[][] COUNTRIES = {
            {"US", "United States"}, {"CA", "Canada"}, {"MX", "Mexico"}, {"GB", "United Kingdom"}, {"DE", "Germany"},
            {"FR", "France"}, {"ES", "Spain"}, {"IT", "Italy"}, {"NL", "Netherlands"}, {"PL", "Poland"}, {"PT", "Portugal"},
            {"RU", "Russia"}, {"CN", "China"}, {"TW", "Taiwan"}, {"AU", "Australia"}};

    /** street number, route, city (sublocality), state, postcode, country, latitude, longitude */
    static final String[][] PLACES = {
            {"12", "Garden Lane", "Springfield", "IL", "62701", "US", "39.7817", "-89.6501"},
            {"400", "Oak Street", "Portland", "OR", "97205", "US", "45.5190", "-122.6800"},
            {"77", "River Road", "Austin", "TX", "78701", "US", "30.2672", "-97.7431"},
            {"1", "Invalidenstrasse", "Berlin", "BE", "10115", "DE", "52.5310", "13.3850"},
            {"2", "Rue de Rivoli", "Paris", "IDF", "75001", "FR", "48.8606", "2.3376"},
            {"100", "King Street West", "Toronto", "ON", "M5H2N2", "CA", "43.6487", "-79.3817"}};

    /** Weather Underground personal stations: id, latitude, longitude */
    static final String[][] PWS = {
            {"KILSPRIN12", "39.7900", "-89.6440"}, {"KORPORTL88", "45.5230", "-122.6760"}, {"KTXAUSTI55", "30.2700", "-97.7400"}};

    /** WeatherFlow stations a code can link: station id, station name, device id, device name */
    static final String[][] WEATHERFLOW = {{"5001", "Garden Tempest", "6001", "ST-00012345"}};

    /** Newest firmware by model family (the model's text before the first '-'). */
    static String latestFirmware(String model) {
        String family = model == null ? "" : model.split("-")[0].toUpperCase();
        switch (family) {
            case "SPRITE":
                return "3.2.0";
            case "PIXIE":
                return "1.3.0";
            case "HUB":
                return "2.1.0";
            case "WHISPERER":
                return "1.2.0";
            default:
                return "1.0.0";
        }
    }

    static String family(String model) {
        return model == null ? "" : model.split("-")[0].toUpperCase();
    }

    // id, category, English name, botanical name, water, sunlight, fertilizer, t_min, t_max, lifetime, season, rate, tags
    private static final Object[][] PLANTS = {
            {801, "COOL_GRASS", "Kentucky Bluegrass", "Poa pratensis", 4, 4, 3, -35, 30, "PERENNIAL", "COOL_SEASON", "MODERATE", "CG,OU"},
            {802, "WARM_GRASS", "Bermuda Grass", "Cynodon dactylon", 3, 5, 3, -10, 40, "PERENNIAL", "WARM_SEASON", "FAST", "WG,OU"},
            {803, "ANNUAL", "Tomato", "Solanum lycopersicum", 4, 5, 4, 10, 35, "ANNUAL", "WARM_SEASON", "FAST", "AN,VE,ED"},
            {804, "ANNUAL", "Basil", "Ocimum basilicum", 3, 4, 2, 10, 35, "ANNUAL", "WARM_SEASON", "FAST", "AN,HE,ED"},
            {805, "PERENNIAL", "Lavender", "Lavandula angustifolia", 2, 5, 1, -20, 35, "PERENNIAL", "WARM_SEASON", "MODERATE", "PE,HE,XE"},
            {806, "SHRUBS", "Rose", "Rosa", 3, 5, 4, -25, 35, "PERENNIAL", "COOL_SEASON", "MODERATE", "SH,OU"},
            {807, "TREES", "Apple Tree", "Malus domestica", 3, 5, 3, -35, 35, "PERENNIAL", "COOL_SEASON", "SLOW", "TR,FR,ED"},
            {808, "XERISCAPE", "Agave", "Agave americana", 1, 5, 1, -5, 45, "PERENNIAL", "WARM_SEASON", "SLOW", "XE,OU"}};

    /** Plant names by language; a language that is missing falls back to English. */
    private static final String[][] NAMES = {
            {"es", "Poa de los prados", "Grama", "Tomate", "Albahaca", "Lavanda", "Rosa", "Manzano", "Agave"},
            {"fr", "P\u00e2turin des pr\u00e9s", "Chiendent pied-de-poule", "Tomate", "Basilic", "Lavande", "Rosier", "Pommier", "Agave"},
            {"de", "Wiesen-Rispengras", "Hundszahngras", "Tomate", "Basilikum", "Lavendel", "Rose", "Apfelbaum", "Agave"}};

    static List<JsonObject> plants(String language) {
        String lang = language == null ? "en" : language.toLowerCase().split("[-_]")[0];
        String[] names = null;
        for (String[] n : NAMES)
            if (n[0].equals(lang))
                names = n;
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < PLANTS.length; i++) {
            Object[] p = PLANTS[i];
            JsonObject o = new JsonObject();
            o.addProperty("id", (Integer) p[0]);
            o.addProperty("category", (String) p[1]);
            o.addProperty("common_name", names == null ? (String) p[2] : names[i + 1]);
            o.addProperty("botanical_name", (String) p[3]);
            o.addProperty("water", (Integer) p[4]);
            o.addProperty("sunlight", (Integer) p[5]);
            o.addProperty("fertilizer", (Integer) p[6]);
            o.addProperty("t_min", (Integer) p[7]);
            o.addProperty("t_max", (Integer) p[8]);
            o.addProperty("soil", "LOAM");
            o.addProperty("hardiness_zone", (Integer) p[7] < -20 ? "3-8" : "7-11");
            o.addProperty("desc", (String) p[3] + ", " + ((String) p[1]).toLowerCase().replace('_', ' ') + ".");
            o.addProperty("photo", "plants/" + p[0] + ".jpg");
            o.addProperty("lifetime", (String) p[9]);
            o.addProperty("grow_season", (String) p[10]);
            o.addProperty("grow_rate", (String) p[11]);
            JsonArray tags = new JsonArray();
            for (String t : ((String) p[12]).split(","))
                tags.add(t);
            o.add("tag", tags);
            list.add(o);
        }
        return list;
    }
}
