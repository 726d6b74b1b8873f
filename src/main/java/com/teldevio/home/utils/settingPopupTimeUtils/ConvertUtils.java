package com.teldevio.home.utils.settingPopupTimeUtils;

import android.content.res.Resources;

public class ConvertUtils {

    /**
     * dp to pixels at the screen's density, rounded to the nearest pixel.
     */
    public static int toPx(float dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
