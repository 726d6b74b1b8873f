// Stand-in for MPAndroidChart's Chart base (refused by every registry here): a View holding chart data,
// its description, legend and the animation phases that scale what onDraw draws.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends IDataSet>> extends View {

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    private final Legend mLegend = new Legend();
    /**
     * Empty by default, so no description is drawn unless one is set. The library's Chart starts
     * with the text "Description".
     */
    private String mDescription = "";

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Call after the entries of the current data changed. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    public void setDescription(String description) {
        mDescription = description != null ? description : "";
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void animateY(int durationMillis) {
        animate(durationMillis, false, true);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(durationMillisX, true, false);
        animate(durationMillisY, false, true);
    }

    private void animate(int durationMillis, final boolean x, final boolean y) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (float) animation.getAnimatedValue();
                if (x) {
                    mPhaseX = phase;
                }
                if (y) {
                    mPhaseY = phase;
                }
                invalidate();
            }
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Space kept at the bottom for the description and the legend. */
    protected float footerHeight() {
        return hasFooter() ? dp(16) : 0f;
    }

    private boolean hasFooter() {
        if (mDescription.length() > 0) {
            return true;
        }
        if (mData != null && mLegend.isEnabled()) {
            for (IDataSet set : mData.getDataSets()) {
                if (set.getLabel() != null && set.getLabel().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws an entry's value label centred at (x, y) when its data set asks for labels. */
    protected void drawValue(Canvas canvas, IDataSet set, int dataSetIndex, Entry entry, float value, float x, float y) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        String text = set.getValueFormatter().getFormattedValue(value, entry, dataSetIndex, mViewPortHandler);
        if (text == null || text.length() == 0) {
            return;
        }
        mTextPaint.setColor(set.getValueTextColor());
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, mTextPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data, this stub draws nothing. The library instead draws its no-data text.
        if (mData == null) {
            return;
        }
        mViewPortHandler.setContentRect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - footerHeight());
        drawData(canvas);
        drawFooter(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    private void drawFooter(Canvas canvas) {
        float baseline = getHeight() - getPaddingBottom() - dp(4);
        mTextPaint.setTextSize(dp(10));
        if (mLegend.isEnabled()) {
            float x = getPaddingLeft();
            float box = dp(8);
            for (IDataSet set : mData.getDataSets()) {
                if (set.getLabel() == null || set.getLabel().length() == 0) {
                    continue;
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(0));
                canvas.drawRect(x, baseline - box, x + box, baseline, mPaint);
                x += box + dp(4);
                mTextPaint.setColor(Color.DKGRAY);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), x, baseline, mTextPaint);
                x += mTextPaint.measureText(set.getLabel()) + dp(8);
            }
        }
        if (mDescription.length() > 0) {
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight(), baseline, mTextPaint);
        }
    }
}
