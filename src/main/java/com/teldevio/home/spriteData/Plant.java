/*
 * Describes a plant species: care needs, growth traits, a photo name and tags, parsed from JSON
 * with gson. Two plants count as the same when common name, botanical name and category match, and
 * equals and hashCode are kept consistent on those fields. The copy constructor clones another
 * plant through reflection. photo_url turns the stored photo name into a full address on the
 * configured web host.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.exception.SpriteException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Plant extends DBData {

    public PlantType                category;
    public String                   common_name;
    public String                   botanical_name;

    public int                      water;
    public float                    t_min;
    public float                    t_max;
    public int                      sunlight;
    public String                   soil;
    public int                      fertilizer;
    public String                   hardiness_zone;
    public Lifetime                 lifetime;
    public Grow_season              grow_season;
    public Grow_rate                grow_rate;
    public String                   desc;
    public String                   photo;
    public PlantTag[]               tag;

    public enum PlantTag {
        /**
         * Each index equals the constant's declaration position, starting at 0.
         */
        AN(0),
        XE(1),
        CG(2),
        WG(3),
        PE(4),
        SH(5),
        TR(6),
        VE(7),
        FR(8),
        HE(9),
        ED(10),
        GC(11),
        GR(12),
        VI(13),
        BI(14),
        IN(15),
        OU(16);


        public int index;
        /**
         * Every tag refers to the same array resource, R.array.plantTag.
         */
        public int res = R.array.plantTag;

        PlantTag(int index) {
            this.index = index;
        }

        /**
         * Returns the tag whose index matches; any index outside 0 to 16, e.g. 99, falls back to
         * AN.
         */
        public static PlantTag getByIndex(int index) {
            for (PlantTag category: values()) {
                if (category.index == index) {
                    return category;
                }
            }
            return AN;
        }

    }

    enum Lifetime {
        PERENNIAL, ANNUAL
    }

    enum Grow_season {
        COOL_SEASON, WARM_SEASON
    }

    enum Grow_rate {
        SLOW, MODERATE, FAST
    }


    public Plant(String botanical_name, String photo) {

        this.botanical_name = botanical_name;
        this.photo = photo;

    }


    public Plant (Plant plant) {
        // getDeclaredFields returns only fields declared on the runtime class, not inherited ones,
        // so id is copied by hand.
        Field[] fields = plant.getClass().getDeclaredFields();
        this.id = plant.id;
        try {
            for (Field field : fields) {
                // Shallow copy: the tag array and other references are shared with the source. If
                // a field fails, the stack trace is printed and the remaining fields are not
                // copied.
                field.set(this, field.get(plant));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This is to generate the correct photo url without overriding the photo name
    public String photo_url() {
        if(photo.isEmpty()) {
            return "";
        } else {
            return "https://" + SpriteConfig.web + "/" + photo;
        }
    }

    @Override
    public void validate() throws SpriteException {

    }


    public String toJson() {
        return gson.toJson(this);
    }

    public static Plant fromJson(String jsonString) {
        Plant retVal = gson.fromJson(jsonString, Plant.class);

        return retVal;
    }

    public static List<Plant> fromJsonArray(JSONArray jsonArray) {

        List<Plant> plants = new ArrayList<>();
        try {
            // Stops at the first malformed element, prints the trace and returns the plants parsed
            // before it.
            for(int i = 0; i < jsonArray.length(); i++) {
                Plant item = fromJson(jsonArray.getJSONObject(i).toString());
                plants.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return plants;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Plant plant = (Plant) o;
        // Only common_name, botanical_name and category decide equality; id, care fields and tags
        // are ignored, and a null name matches only null.
        if (common_name != null ? !common_name.equals(plant.common_name) : plant.common_name != null)
            return false;
        if (botanical_name != null ? !botanical_name.equals(plant.botanical_name) : plant.botanical_name != null)
            return false;
        return category == plant.category;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal plants share a hash.
        int result = common_name != null ? common_name.hashCode() : 0;
        result = 31 * result + (botanical_name != null ? botanical_name.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Plant{" +
                "category=" + category +
                ", common_name='" + common_name + '\'' +
                ", botanical_name='" + botanical_name + '\'' +
                ", water=" + water +
                ", t_min=" + t_min +
                ", t_max=" + t_max +
                ", sunlight=" + sunlight +
                ", soil='" + soil + '\'' +
                ", fertilizer=" + fertilizer +
                ", hardiness_zone='" + hardiness_zone + '\'' +
                ", lifetime=" + lifetime +
                ", grow_season=" + grow_season +
                ", grow_rate=" + grow_rate +
                ", desc='" + desc + '\'' +
                ", photo='" + photo + '\'' +
                ", tag=" + Arrays.toString(tag) +
                '}';
    }
}
