/*
 * A Button subclass whose styling methods replace the background with a freshly built
 * GradientDrawable, so each call discards any earlier background, including one set in XML. Three
 * overloads cover corner radius only, int colors, and color strings.
 */
package com.teldevio.home.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        init(null, 0);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
    }

    /**
     * Sets only the corner radius. No fill color or stroke is applied, and the text color is left
     * as it was.
     */
    public void setCustomButtonStyle(float cornerRadius ) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(cornerRadius);
        setBackground(backgroundDrawable);
    }

    /**
     * A strokeWidth of 0 skips the outline entirely, so strokeColor is ignored in that case. Any
     * other width draws a stroke of that width.
     */
    public void setCustomButtonStyle(int color,  int strokeWidth, int strokeColor, float cornerRadius, int textColor) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(color);
        backgroundDrawable.setCornerRadius(cornerRadius);
        if (strokeWidth!=0){
            backgroundDrawable.setStroke(strokeWidth, strokeColor);
        }
        setBackground(backgroundDrawable);
        setTextColor(textColor);
    }
    /**
     * Strings go through Color.parseColor, which accepts forms such as "#FF0000" and throws
     * IllegalArgumentException on unknown text. strokeColor is parsed only when strokeWidth is
     * non-zero, so it is not read otherwise.
     */
    public void setCustomButtonStyle(String color,  int strokeWidth, String strokeColor, float cornerRadius, String textColor) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.parseColor(color));
        backgroundDrawable.setCornerRadius(cornerRadius);
        if (strokeWidth!=0){
            backgroundDrawable.setStroke(strokeWidth, Color.parseColor(strokeColor));
        }
        setBackground(backgroundDrawable);
        setTextColor(Color.parseColor(textColor));
    }
}
