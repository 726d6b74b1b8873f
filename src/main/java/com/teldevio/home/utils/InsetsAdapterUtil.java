package com.teldevio.home.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps edge-to-edge content clear of the system bars.
 */
public class InsetsAdapterUtil {

    /**
     * The status bar placeholder, if any, takes the status bar's height and the given colour;
     * without one the root is padded at the top. The root is padded at the bottom for the
     * navigation bar. Insets are passed on unconsumed.
     */
    public static void fitBothBars(View rootView, final View statusBarPlaceholder, final int backgroundColor) {
        if (rootView == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int top = bars.top;
            if (statusBarPlaceholder != null) {
                ViewGroup.LayoutParams lp = statusBarPlaceholder.getLayoutParams();
                if (lp != null) {
                    lp.height = bars.top;
                    statusBarPlaceholder.setLayoutParams(lp);
                }
                statusBarPlaceholder.setBackgroundColor(backgroundColor);
                top = 0;
            }
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Pads the view at the bottom by the navigation bar's height.
     */
    public static void fitNavigationBarPadding(View view) {
        if (view == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
