package com.teldevio.home.spriteData;

import com.teldevio.home.R;

/**
 * A zone's plant type. index is the position in R.array.plantTypes (and in the plant images of
 * ZoneDetailsSelectImageActivity); ALL stands for "any type" in plant lists.
 */
public enum PlantType {
    TREES(0),
    SHRUBS(1),
    COOL_GRASS(2),
    WARM_GRASS(3),
    ANNUAL(4),
    PERENNIAL(5),
    XERISCAPE(6),
    ALL(7);

    public int index;
    public int res = R.array.plantTypes;

    PlantType(int index) {
        this.index = index;
    }

    /**
     * An unknown index falls back to ANNUAL, a zone's default plant type.
     */
    public static PlantType getByIndex(int index) {
        for (PlantType type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return ANNUAL;
    }
}
