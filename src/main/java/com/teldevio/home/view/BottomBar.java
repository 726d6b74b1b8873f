/*
 * Builds a row of tabs from parallel lists filled by addItem, one entry per tab at the same index,
 * and switches fragments in the hosting FragmentActivity when a tab is tapped. build() must run
 * after the items are added: it creates the tab views and opens tab 0. switchTo hides every
 * fragment created so far, then shows the target, or on first visit instantiates its class and
 * adds it to the container; it then recolours every tab. clearItem empties all lists so a new set
 * of items can be added and built.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom navigation: one tab (icon and title) per added fragment class. Tapping a tab shows its
 * fragment in the container, creating it on first use, and hides the others.
 */
public class BottomBar extends LinearLayout {

    /**
     * Defaults to 0 until setContainer is called; switchTo adds new fragments to this view id.
     */
    private int containerId;
    private int iconWidth = 30;
    private int iconHeight = 30;
    /**
     * Used for every unselected title; titleColorAfter is the selected colour for tabs without an
     * entry in colors.
     */
    private int titleColorBefore = Color.parseColor("#999999");
    private int titleColorAfter = Color.parseColor("#42bd56");

    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> iconsBefore = new ArrayList<>();
    private final List<Integer> iconsAfter = new ArrayList<>();
    /**
     * The fragment for each tab, created on first use. addItem stores null here so this list stays
     * index-aligned with fragmentClasses.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();
    private final List<TextView> titleViews = new ArrayList<>();
    /**
     * Per-tab selected title colours from build. The passed list itself is kept, so later changes
     * to it show on the next switch.
     */
    private List<Integer> colors = new ArrayList<>();
    /**
     * -1 means no tab is open, as after clearItem or when build finds no items.
     */
    private int currentIndex = -1;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Id of the view the tab fragments are placed in.
     */
    public BottomBar setContainer(int containerId) {
        this.containerId = containerId;
        return this;
    }

    /**
     * Icon width in dp.
     */
    public BottomBar setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
        return this;
    }

    /**
     * Icon height in dp.
     */
    public BottomBar setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
        return this;
    }

    /**
     * Title colours of an unselected and a selected tab, as "#rrggbb".
     */
    public BottomBar setTitleBeforeAndAfterColor(String beforeColor, String afterColor) {
        titleColorBefore = Color.parseColor(beforeColor);
        // Color.parseColor throws IllegalArgumentException for text it cannot read; if only
        // afterColor fails, the new before colour is already stored.
        titleColorAfter = Color.parseColor(afterColor);
        return this;
    }

    public BottomBar addItem(Class<? extends Fragment> fragmentClass, String title, int iconBefore, int iconAfter) {
        fragmentClasses.add(fragmentClass);
        titles.add(title);
        iconsBefore.add(iconBefore);
        iconsAfter.add(iconAfter);
        fragments.add(null);
        return this;
    }

    /**
     * Drops every tab; fragments already shown are left to the caller to remove.
     */
    public void clearItem() {
        fragmentClasses.clear();
        titles.clear();
        iconsBefore.clear();
        iconsAfter.clear();
        fragments.clear();
        iconViews.clear();
        titleViews.clear();
        // The tab views are removed too, so build must run again before the bar shows anything.
        removeAllViews();
        currentIndex = -1;
    }

    /**
     * Lays out the tabs and opens the first. colors.get(i), where present, is tab i's selected
     * title colour.
     */
    public void build(List<Integer> colors) {
        // A null list is replaced by an empty one, so every tab falls back to titleColorAfter.
        this.colors = colors == null ? new ArrayList<Integer>() : colors;
        removeAllViews();
        iconViews.clear();
        titleViews.clear();
        for (int i = 0; i < fragmentClasses.size(); i++) {
            // A final copy of i for the click listener, so each tab switches to its own index.
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(4), 0, dp(4));
            item.setContentDescription(titles.get(i));
            ImageView icon = new ImageView(getContext());
            // Icon size is converted from dp here, so setIconWidth and setIconHeight only take
            // effect if called before build.
            item.addView(icon, new LayoutParams(dp(iconWidth), dp(iconHeight)));
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            item.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTo(index);
                }
            });
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            iconViews.add(icon);
            titleViews.add(title);
        }
        // switchTo(0) sets the index again; with no items it returns at once and the bar stays at
        // -1.
        currentIndex = -1;
        switchTo(0);
    }

    /**
     * Back to the first tab.
     */
    public void initParam() {
        switchTo(0);
    }

    /**
     * Extra bottom padding so the tabs clear the system navigation bar.
     */
    public void setNavBarHeight(int navBarHeight) {
        // Replaces the bottom padding rather than adding to it, keeping the other three sides.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), navBarHeight);
    }

    private void switchTo(int index) {
        // Out-of-range indexes do nothing, including 0 on an empty bar.
        if (index < 0 || index >= fragmentClasses.size()) {
            return;
        }
        // If the context chain holds no FragmentActivity, no fragment is touched, but the tab
        // highlight below still moves.
        FragmentActivity activity = findActivity();
        if (activity != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    transaction.hide(fragment);
                }
            }
            Fragment target = fragments.get(index);
            if (target == null) {
                try {
                    // The fragment class needs a no-argument constructor reachable by reflection;
                    // any failure is rethrown unchecked.
                    target = fragmentClasses.get(index).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                fragments.set(index, target);
                transaction.add(containerId, target);
            } else {
                transaction.show(target);
            }
            // commitAllowingStateLoss lets a switch happen even after the activity has saved its
            // state. The cost is that this change may be lost if that state is restored.
            transaction.commitAllowingStateLoss();
        }
        currentIndex = index;
        for (int i = 0; i < iconViews.size(); i++) {
            boolean selected = i == currentIndex;
            iconViews.get(i).setImageResource(selected ? iconsAfter.get(i) : iconsBefore.get(i));
            // Example: with colors holding two entries and four tabs, tabs 0 and 1 use their own
            // colour when selected, and tabs 2 and 3 use titleColorAfter.
            int selectedColor = i < colors.size() ? colors.get(i) : titleColorAfter;
            titleViews.get(i).setTextColor(selected ? selectedColor : titleColorBefore);
            ((View) iconViews.get(i).getParent()).setSelected(selected);
        }
    }

    private FragmentActivity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            // Unwraps wrappers such as a themed context until the activity is found or the chain
            // ends.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(int value) {
        // applyDimension returns a float that the cast truncates: 30 dp at density 2.75 is 82.5,
        // giving 82 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
