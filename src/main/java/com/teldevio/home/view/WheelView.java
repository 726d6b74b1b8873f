/*
 * Shows a list of strings as a scrolling column of fixed-height rows, with offset blank rows at
 * each end, so a scroll of selectedIndex * itemHeight brings that item into the middle band
 * between the two lines. Each scroll change works out the nearest row and recolours the texts;
 * lifting the finger posts snapTask, which waits for the scroll to stop and then glides to that
 * row exactly. setSeletion scrolls at once once the view is laid out, and otherwise leaves it to
 * onLayout through scrollPending.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. offset rows are shown above and below the selected row, which sits
 * between two lines; a scroll snaps to the nearest row.
 */
public class WheelView extends ScrollView {

    private static final int SELECTED_COLOR = Color.parseColor("#0288CE");
    private static final int OTHER_COLOR = Color.parseColor("#BBBBBB");

    private final LinearLayout views;
    private final List<String> items = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private int offset = 1;
    /**
     * An index into items, not into the child rows: the highlighted row is child selectedIndex +
     * offset.
     */
    private int selectedIndex = 0;
    private int itemHeight;
    private boolean scrollPending;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Row height, 40dp in pixels; measuring, scrolling and the two lines all work in whole
        // multiples of it.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        setVerticalScrollBarEnabled(false);
        // Lets onDraw run, which draws the two lines.
        setWillNotDraw(false);
        linePaint.setColor(SELECTED_COLOR);
        linePaint.setStrokeWidth(2);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    /**
     * Number of rows shown above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = Math.max(offset, 0);
        buildViews();
    }

    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        buildViews();
        // Puts the old index on the new list, clamped: index 5 with a new list of three items
        // selects 2.
        setSeletion(selectedIndex);
    }

    public void setSeletion(int position) {
        selectedIndex = clamp(position);
        refreshColors();
        scrollPending = true;
        // Before the first layout the scroll is left to onLayout, which finds scrollPending set.
        if (isLaidOut()) {
            scrollToSelected();
        }
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * "" while there are no items.
     */
    public String getSeletedItem() {
        return items.isEmpty() ? "" : items.get(selectedIndex);
    }

    private int clamp(int position) {
        // An empty list or a negative position gives 0, so getSeletedItem needs its own empty
        // check before items.get.
        if (items.isEmpty() || position < 0) {
            return 0;
        }
        return Math.min(position, items.size() - 1);
    }

    private void buildViews() {
        views.removeAllViews();
        // Blank rows at both ends let the first and last items reach the middle.
        for (int i = 0; i < offset; i++) {
            views.addView(createRow(""));
        }
        for (String item : items) {
            views.addView(createRow(item));
        }
        for (int i = 0; i < offset; i++) {
            views.addView(createRow(""));
        }
        refreshColors();
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(text);
        return tv;
    }

    private void refreshColors() {
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex + offset ? SELECTED_COLOR : OTHER_COLOR);
        }
    }

    private void scrollToSelected() {
        scrollPending = false;
        // With offset blank rows on top, item i's row starts at (i + offset) * itemHeight, which
        // is the middle band when the scroll is i * itemHeight: offset 1, height 40, i 2 gives
        // scroll 80 and the row at 120 to 160.
        scrollTo(0, selectedIndex * itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exactly 2 * offset + 1 rows, whatever the parent offers: three rows
        // for offset 1.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollToSelected();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The nearest row to the scroll: t 65 with height 40 gives 1.625, rounded to 2, then
        // clamped to the items.
        int index = clamp(Math.round((float) t / itemHeight));
        if (index != selectedIndex) {
            selectedIndex = index;
            refreshColors();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Posted rather than run, so it first looks at the scroll after the ScrollView has
            // handled the lift and any fling has begun.
            post(snapTask);
        }
        return super.onTouchEvent(ev);
    }

    // Waits until a fling has stopped, then centres the nearest row.
    private final Runnable snapTask = new Runnable() {
        // Scroll position seen on the last run; -1 means this snap has not looked yet.
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            // Still moving since the last look, so it looks again 50 ms later.
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            // Reset so the next finger lift starts a fresh comparison.
            lastY = -1;
            smoothScrollTo(0, selectedIndex * itemHeight);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines above and below the middle row; they move with the scroll offset.
        float top = getScrollY() + itemHeight * offset;
        float bottom = top + itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }
}
