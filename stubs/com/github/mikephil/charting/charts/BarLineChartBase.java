// Stand-in for MPAndroidChart's bar/line chart base (refused by every registry here): the value axis, the x labels
// under the plot and the mapping of an (x index, value) pair to a point in the plot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends Chart<T> {

    private final YAxis mAxisLeft = new YAxis();
    protected final RectF mPlot = new RectF();
    protected float mYMin;
    protected float mYMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** Screen y of a value, scaled by the animation phase. */
    protected float yPixel(float value) {
        float range = mYMax - mYMin;
        return mPlot.bottom - (value * mPhaseY - mYMin) / range * mPlot.height();
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        mYMin = mAxisLeft.getAxisMinimum(mData.getYMin());
        mYMax = mAxisLeft.getAxisMaximum(mData.getYMin(), mData.getYMax());

        mTextPaint.setTextSize(dp(10));
        String minText = axisText(mYMin);
        String maxText = axisText(mYMax);
        float labelWidth = Math.max(mTextPaint.measureText(minText), mTextPaint.measureText(maxText)) + dp(4);
        // Room above the plot for value labels, below it for the x labels.
        mPlot.set(content.left + labelWidth, content.top + dp(14), content.right - dp(4), content.bottom - dp(16));
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }

        // Value axis: its bounds at the left, a base line at the bottom.
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxText, mPlot.left - dp(2), mPlot.top + dp(4), mTextPaint);
        canvas.drawText(minText, mPlot.left - dp(2), mPlot.bottom, mTextPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mPaint);
        canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mPaint);

        // X labels, every n-th one so that they do not overlap.
        List<String> xVals = mData.getXVals();
        int count = mData.getXValCount();
        float widest = 0f;
        for (String s : xVals) {
            widest = Math.max(widest, mTextPaint.measureText(s != null ? s : ""));
        }
        int step = Math.max(1, (int) Math.ceil((widest + dp(4)) * count / mPlot.width()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xVals.size(); i += step) {
            if (xVals.get(i) != null) {
                canvas.drawText(xVals.get(i), xPixel(i, count), content.bottom - dp(2), mTextPaint);
            }
        }

        drawPlot(canvas, count);
    }

    private static String axisText(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    /** Screen x of the x index out of count positions. */
    protected abstract float xPixel(int xIndex, int count);

    protected abstract void drawPlot(Canvas canvas, int count);
}
