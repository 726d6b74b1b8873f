package com.teldevio.home.spriteData;

import com.teldevio.home.utils.DateStringUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * A daily time window, in local time, inside which the group may water, limited to the months
 * whose monthly flag is set. A new window is disabled and spans the whole day in every month.
 */
public class ActiveWindow extends SpriteData implements Cloneable {
    public boolean enabled = false;
    public Date local_start_time = DateStringUtil.getDateByString("HH:mm", "00:00");
    public Date local_end_time = DateStringUtil.getDateByString("HH:mm", "23:59");
    public boolean[] monthly = {true, true, true, true, true, true, true, true, true, true, true, true};

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static ActiveWindow fromJson(String json) {
        return gson.fromJson(json, ActiveWindow.class);
    }

    /**
     * The copy gets its own monthly array, so edits to the copy leave the original unchanged.
     */
    @Override
    public ActiveWindow clone() {
        try {
            ActiveWindow copy = (ActiveWindow) super.clone();
            copy.monthly = monthly == null ? null : monthly.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ActiveWindow{" +
                "enabled=" + enabled +
                ", local_start_time=" + local_start_time +
                ", local_end_time=" + local_end_time +
                ", monthly=" + Arrays.toString(monthly) +
                '}';
    }
}
