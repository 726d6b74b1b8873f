// Stand-in for MPAndroidChart's YAxis (refused by every registry here): fixed bounds of the value axis, else the data's.
package com.github.mikephil.charting.components;

public class YAxis {

    private Float axisMin;
    private Float axisMax;

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    /** The lower bound: the fixed one, else the data minimum, and never above 0. */
    public float getAxisMinimum(float dataMin) {
        return axisMin != null ? axisMin : Math.min(0f, dataMin);
    }

    /** The upper bound: the fixed one, else the data maximum; always above the lower bound. */
    public float getAxisMaximum(float dataMin, float dataMax) {
        float min = getAxisMinimum(dataMin);
        float max = axisMax != null ? axisMax : dataMax;
        return max > min ? max : min + 1f;
    }
}
