// Stand-in for MPAndroidChart's BarChart (refused by every registry here): draws one bar per entry, the data sets of
// an x position side by side, with value labels on top.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Centre of the x position's slot. */
    @Override
    protected float xPixel(int xIndex, int count) {
        return mPlot.left + (xIndex + 0.5f) * mPlot.width() / Math.max(1, count);
    }

    @Override
    protected void drawPlot(Canvas canvas, int count) {
        List<IBarDataSet> sets = mData.getDataSets();
        if (sets.isEmpty()) {
            return;
        }
        float slot = mPlot.width() / Math.max(1, count);
        // The group of bars takes the slot less the group space (a percentage of one bar's width).
        float barWidth = slot / (sets.size() + mData.getGroupSpace() / 100f);
        float groupLeft = -barWidth * sets.size() / 2f;
        float zero = yPixel(Math.max(mYMin, Math.min(0f, mYMax)));
        mPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<? extends Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float left = xPixel(e.getXIndex(), count) + groupLeft + s * barWidth;
                float top = yPixel(e.getVal());
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zero), left + barWidth, Math.max(top, zero), mPaint);
                drawValue(canvas, set, s, e, e.getVal(), left + barWidth / 2f, Math.min(top, zero) - dp(3));
            }
        }
    }
}
