package com.teldevio.home.spriteData;

/**
 * A plant in the alphabetical plant list, with the section letter it is sorted under.
 */
public class PlantSortModel extends Plant {
    public String sortLetters;

    public PlantSortModel(String botanical_name, String photo) {
        super(botanical_name, photo);
    }
}
