/*
 * Draws one filled shape that covers the view's bounds and keeps which shape is current as its
 * only state. changeShape steps that state through a fixed cycle and invalidates the view, so the
 * next onDraw paints the new shape. Sizes are read on each draw, so the shape always fits the
 * view's current bounds.
 */
package com.teldevio.home.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bouncing shape of LoadingView: a triangle, a square or a circle, each in its own colour.
 * changeShape moves on to the next one.
 */
public class ShapeLoadingView extends View {

    public enum Shape {
        SHAPE_TRIANGLE, SHAPE_RECT, SHAPE_CIRCLE
    }

    private static final int TRIANGLE_COLOR = Color.parseColor("#FF2D55");
    private static final int RECT_COLOR = Color.parseColor("#0FB4FF");
    private static final int CIRCLE_COLOR = Color.parseColor("#42BD56");

    /**
     * Starts on the circle, so the first changeShape call gives the triangle.
     */
    private Shape shape = Shape.SHAPE_CIRCLE;
    /**
     * One anti-aliased paint and one path serve every draw; only the colour and the path's points
     * change, so onDraw allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ShapeLoadingView(Context context) {
        super(context);
    }

    public ShapeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapeLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * Triangle, then square, then circle, then triangle again.
     */
    public void changeShape() {
        switch (shape) {
            case SHAPE_TRIANGLE:
                shape = Shape.SHAPE_RECT;
                break;
            case SHAPE_RECT:
                shape = Shape.SHAPE_CIRCLE;
                break;
            // The circle goes back to the triangle, which closes the cycle.
            default:
                shape = Shape.SHAPE_TRIANGLE;
                break;
        }
        // Requests a redraw; without it the old shape would stay on screen until something else
        // redraws the view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 40 by 30 view gives a triangle with its apex at (20, 0) and its base
        // along y = 30, and a circle of radius 15 centred at (20, 15).
        float w = getWidth();
        float h = getHeight();
        switch (shape) {
            case SHAPE_TRIANGLE:
                paint.setColor(TRIANGLE_COLOR);
                // Cleared first, because points from an earlier draw would otherwise stay in the
                // path.
                path.reset();
                path.moveTo(w / 2, 0);
                path.lineTo(w, h);
                path.lineTo(0, h);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case SHAPE_RECT:
                paint.setColor(RECT_COLOR);
                canvas.drawRect(0, 0, w, h, paint);
                break;
            case SHAPE_CIRCLE:
                paint.setColor(CIRCLE_COLOR);
                // The radius is half the shorter side, so the circle still fits a view that is not
                // square.
                canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
                break;
        }
    }
}
