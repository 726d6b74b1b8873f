// Stand-in for MPAndroidChart's LineChart (refused by every registry here): draws each line data set as a polyline
// with optional fill, circles and value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPixel(int xIndex, int count) {
        return count <= 1 ? mPlot.centerX() : mPlot.left + xIndex * mPlot.width() / (count - 1);
    }

    @Override
    protected void drawPlot(Canvas canvas, int count) {
        List<ILineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            List<Entry> entries = new ArrayList<>(set.getEntries());
            if (entries.isEmpty()) {
                continue;
            }
            Collections.sort(entries, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return a.getXIndex() - b.getXIndex();
                }
            });
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = xPixel(e.getXIndex(), count);
                float y = yPixel(e.getVal());
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    // Segments are always straight; this stub has no cubic-curve mode like the
                    // library's line data sets.
                    line.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xPixel(entries.get(entries.size() - 1).getXIndex(), count), mPlot.bottom);
                fill.lineTo(xPixel(entries.get(0).getXIndex(), count), mPlot.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(line, mPaint);

            for (Entry e : entries) {
                float x = xPixel(e.getXIndex(), count);
                float y = yPixel(e.getVal());
                float radius = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0f;
                if (radius > 0) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, radius, mPaint);
                    // The inner hole is always drawn here. The library draws it only when the data
                    // set's circle hole is enabled, which is the default.
                    mPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, radius / 2f, mPaint);
                }
                drawValue(canvas, set, s, e, e.getVal(), x, y - radius - dp(3));
            }
        }
    }
}
