package com.teldevio.home.spriteData;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the plant filter list: a title row followed by its tags. Position 0 is the
 * title, so a section of n tags takes n + 1 rows.
 */
public class PlantCategory {
    private final String mCategoryName;
    private final List<Plant.PlantTag> mCategoryItem = new ArrayList<>();

    public PlantCategory(String categoryName) {
        mCategoryName = categoryName;
    }

    public String getmCategoryName() {
        return mCategoryName;
    }

    public void addItem(Plant.PlantTag item) {
        mCategoryItem.add(item);
    }

    /**
     * The title for position 0, otherwise the tag at position - 1.
     */
    public Object getItem(int position) {
        if (position == 0) {
            return mCategoryName;
        }
        return mCategoryItem.get(position - 1);
    }

    public int getItemCount() {
        return mCategoryItem.size() + 1;
    }
}
