// Stand-in for MPAndroidChart's data set interface (refused by every registry here): what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet {

    List<? extends Entry> getEntries();

    String getLabel();

    /** Colour of the entry at this position; the colours repeat when there are fewer. */
    int getColor(int index);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getValueTextSize();

    ValueFormatter getValueFormatter();
}
