// Stand-in for MPAndroidChart's IBarDataSet (refused by every registry here): a data set drawn as bars.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet extends IDataSet {
}
