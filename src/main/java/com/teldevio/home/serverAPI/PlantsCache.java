package com.teldevio.home.serverAPI;

import com.teldevio.home.spriteData.Plant;

import java.util.ArrayList;
import java.util.List;

/**
 * The plant list fetched last. While valid, WebAPI.getPlantList answers from it without a request.
 */
public class PlantsCache {
    public static boolean valid = false;
    private static List<Plant> plants = new ArrayList<>();

    public static List<Plant> getCachePlants() {
        return plants;
    }

    public static void setDBData(List<Plant> list) {
        plants = list;
        valid = true;
    }

    /** Drops the list (log-out), so the next request fetches it again. */
    public static void clearCache() {
        plants = new ArrayList<>();
        valid = false;
    }
}
