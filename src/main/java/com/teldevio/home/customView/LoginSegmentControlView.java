/*
 * A tabbed login input made of a horizontal row of equal-width tab labels, a gray track holding a
 * sliding colored indicator, and one CustomInputView per tab stacked below, of which only the
 * selected one is visible. setTabs rebuilds the tabs and inputs from CustomInputType entries.
 * After the next layout pass, it selects the first tab and sizes the indicator to one tab width.
 * selectTab shows and clears the chosen input, animates the indicator, and notifies the listener.
 * The getters delegate to the selected input, so setTabs must have run and made its first
 * selection before they are called.
 */
package com.teldevio.home.customView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CustomInputType;
import com.teldevio.home.utils.settingPopupTimeUtils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginSegmentControlView extends LinearLayout {

    private LinearLayout tabContainer;
    private View indicator;
    private LinearLayout trackBar;

    /**
     * -1 means nothing is selected. It stays -1 after setTabs until the layout callback selects
     * tab 0, and the getters at the end index the lists with it.
     */
    private int selectedIndex = -1;
    private List<CustomInputType> tabTitles = new ArrayList<>();
    private List<TextView> tabs = new ArrayList<>();
    private List<CustomInputView> inputViews = new ArrayList<>();

    /**
     * Stored before init runs because init builds all child views from it.
     */
    Context context;

    private int tabTextSize;
    private int tabTextColor;
    private int indicatorColor;

    private OnTabSelectedListener listener;

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    public LoginSegmentControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginSegmentControlView);
        // The 16sp default is converted to pixels here, and createTab applies it with
        // COMPLEX_UNIT_PX so it is not scaled a second time.
        tabTextSize = typedArray.getDimensionPixelSize(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics())); // Default tab text size
        tabTextColor = typedArray.getColor(1, Color.BLACK); // Default tab text color
        indicatorColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.colorPrimary));

        typedArray.recycle();
        this.context=context;
        init();
    }

    private void init() {
        // Child order matters: the tab row comes first, then the track, and setTabs appends the
        // input views after both so they sit below the track.
        setOrientation(VERTICAL);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(HORIZONTAL);
        tabContainer.setPadding(ConvertUtils.toPx(15.0F), ConvertUtils.toPx(0.0F), ConvertUtils.toPx(15.0F), ConvertUtils.toPx(0.0F));
        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Create trackBar
        trackBar = new LinearLayout(context);
        trackBar.setBackground(createRoundedDrawable(Color.LTGRAY, 5)); // Track color and corner radius
        // The track height and the indicator height of 5 are raw pixels, while the margins go
        // through ConvertUtils.toPx.
        LayoutParams trackParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                5); // Track height
        trackParams.setMargins(ConvertUtils.toPx(15.0F), ConvertUtils.toPx(0.0F), ConvertUtils.toPx(15.0F), ConvertUtils.toPx(0.0F));
        addView(trackBar, trackParams);

        // Create indicator
        indicator = new View(context);
        indicator.setBackground(createRoundedDrawable(indicatorColor, 5)); // Use custom indicator color
        // The indicator starts at zero width, and updateIndicatorWidth sets it to one tab width
        // once the tabs have been measured.
        LayoutParams indicatorParams = new LayoutParams(
                0,
                5); // Indicator height
        trackBar.addView(indicator, indicatorParams);
    }

    private GradientDrawable createRoundedDrawable(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Null or empty lists are ignored and leave the current tabs in place.
     */
    public void setTabs(List<CustomInputType> titles) {
        if (titles == null) {
            return;
        }
        if(titles.isEmpty()) {
            return;
        }

        this.tabTitles.clear();
        this.tabs.clear();
        // Only the previous input views are removed, while the tab row and track are kept and
        // reused.
        for (CustomInputView inputView : inputViews) {
            removeView(inputView);
        }
        this.inputViews.clear();
        // Reset so that the later selectTab(0) is not rejected by its same-index check.
        selectedIndex = -1;
        this.tabTitles.addAll(titles);
        tabContainer.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = createTab(titles.get(i).getTitles(context), i);
            tabs.add(tab);
            tabContainer.addView(tab);

            CustomInputView customInputView = createInputView(titles.get(i), i);
            inputViews.add(customInputView);
            addView(customInputView);
        }
        // Deferred until layout because tab widths are zero before then. The listener removes
        // itself first so it runs once per setTabs call. selectTab(0) must come before
        // updateIndicatorWidth, because that method's posted task reads tabs.get(selectedIndex).
        tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                selectTab(0);
                updateIndicatorWidth();
            }
        });
    }

    private TextView createTab(String title, final int index) {
        TextView tab = new TextView(context);
        // Width 0 with weight 1 gives every tab an equal share of the row, which the indicator
        // offset math relies on.
        LayoutParams params = new LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1.0f
        );
        tab.setLayoutParams(params);
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize); // Use custom tab text size
        tab.setPadding(0, 15, 0, 15);
        tab.setTextColor(tabTextColor); // Use custom tab text color
        tab.setOnClickListener(v -> selectTab(index));
        return tab;
    }

    private CustomInputView createInputView(CustomInputType customInputType, final int index) {
        // Created with null attrs, so each input starts with the defaults from CustomInputView,
        // such as a 60-character limit.
        CustomInputView customInputView = new CustomInputView(context, null);
        String preText = customInputType.getPreText();
        // getPreText must not return null here, and -1 marks an absent icon or input type. If both
        // a prefix and an icon are given, setLeftIcon runs last, so the icon wins and the prefix
        // is cleared.
        if(!preText.isEmpty()) { customInputView.setLeftText(preText); }
        int resourcesId = customInputType.getImageResource();
        if(resourcesId != -1) { customInputView.setLeftIcon(resourcesId); }
        int inputType = customInputType.getInputType();
        if(inputType != -1) { customInputView.setInputType(inputType); }
        customInputView.setInputTextHint(customInputType.getInputHint(context));
        return customInputView;
    }

    public void selectTab(int index) {
        // Out-of-range indexes and reselecting the current tab do nothing, so the listener hears
        // only real changes.
        if (index < 0 || index >= tabTitles.size() || selectedIndex == index) {
            return;
        }
        selectedIndex = index;

        // Posted so the width is read after layout. Before the view has a width the animation is
        // skipped, and updateIndicatorWidth places the indicator instead.
        post(() -> {
            if (getWidth() == 0) return;

            int tabWidth = tabs.get(selectedIndex).getWidth();
            // Tabs share one width, so the offset is index times width: with tabs 200 pixels wide,
            // tab 2 slides to 400.
            float translationX = index * tabWidth;

            ObjectAnimator animator = ObjectAnimator.ofFloat(indicator, "translationX", translationX);
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        });

        for (int i = 0; i < inputViews.size(); i++) {
            if (i == selectedIndex) {
                // Switching tabs empties the newly shown input, so any text typed there earlier is
                // lost.
                inputViews.get(i).clearInputText();
                inputViews.get(i).setVisibility(VISIBLE);
            } else {
                inputViews.get(i).setVisibility(GONE);
            }
        }
        // Fires synchronously, before the posted animation runs.
        if(listener != null) {
            listener.onTabSelected(index);
        }
    }

    private void updateIndicatorWidth() {
        post(() -> {
            // Leaves the indicator unchanged if there are no tabs or the row has not been measured
            // yet.
            if (tabTitles.isEmpty() || tabContainer.getWidth() == 0) return;

            int tabWidth = tabs.get(selectedIndex).getWidth();
            LayoutParams params = (LayoutParams) indicator.getLayoutParams();
            params.width = tabWidth;
            indicator.setLayoutParams(params);

            // Places the indicator directly, without animation, at the selected tab's offset.
            indicator.setTranslationX(selectedIndex * tabWidth);
        });
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Each getter throws while selectedIndex is -1, that is, before the first selection after
     * setTabs.
     */
    public String getText() { return inputViews.get(selectedIndex).getText(); }

    public String getLeftText() { return inputViews.get(selectedIndex).getLeftText(); }

    public String getInputText() { return inputViews.get(selectedIndex).getInputText(); }

    public CustomInputType getType() { return tabTitles.get(selectedIndex); }
}
