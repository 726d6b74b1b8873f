/*
 * Shows a swipeable product manual. onCreate reads the product category, model and the
 * from_install flag from the launching intent. initData then fills pagesList with the manual pages
 * for that product type, and initView builds the pages from that list. It inflates one view per
 * entry for ManualPagerAdapter and adds a matching row of dot buttons. A page-change listener
 * keeps the highlighted dot and the visibility of the "more" link in step with the current page,
 * and the "more" link opens a PromptDialog with that page's detail text. Leaving always goes
 * through back(), which either finishes or returns to MainActivity.
 */
package com.teldevio.home.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teldevio.home.R;
import com.teldevio.home.adapter.ManualPagerAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.UserManualData;
import com.teldevio.home.view.PromptDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserManualActivity extends BaseActivity {

    private final static String TAG = "UserManualActivity";
    Context context;

    ViewPager viewPager;
    LinearLayout pointLayout;
    TextView titleView;
    ImageButton backBtn;
    TextView moreView;

    ManualPagerAdapter adapter;
    Button mPreSelectedBtn;

    /**
     * Defaults to 0 when the intent carries no category, and is turned into a ProductType through
     * ProductType.getByIndex both when building pages and when leaving.
     */
    private Integer productCategory;
    /**
     * Never null once onCreate has run, because the PUMP case calls contains on it.
     */
    private String productModel;
    /**
     * Selects the exit route in back(): true returns to MainActivity, false just finishes.
     */
    private boolean isFromInstall;

    /**
     * The order of entries defines page index and dot index alike, so pager position i,
     * pointLayout child i and pagesList entry i always describe the same page.
     */
    private List<UserManualData> pagesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);
        context = this;

        isFromInstall = getIntent().getBooleanExtra("from_install", false);

        productCategory = getIntent().getIntExtra(getString(R.string.support_intent_product_category), 0);
        productModel = getIntent().getStringExtra(getString(R.string.support_intent_product_model));
        // An absent model becomes the empty string, which makes the Eco check in initData simply
        // false instead of throwing.
        if (productModel == null) {
            productModel = "";
        }

        // initData must run before initView, since initView sizes both the pages and the dots from
        // pagesList.
        initData();
        initView();
    }

    private void initData() {
        ProductType type = ProductType.getByIndex(productCategory);
        // Cleared first so that calling this again replaces the pages rather than appending
        // duplicates.
        pagesList.clear();
        // A product type with no case here leaves the list empty, so initView adds no pages or
        // dots and hides the "more" link.
        switch (type) {
            case CONTROLLER:
                pagesList.add(new UserManualData(UserManualData.ManualPage.controllerWaterNow, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.enableSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.adjustSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.selectWeatherProvider, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.createProgram, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.controllerCancelSchedule, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.changeWiFi, context));
                break;
            case VALVE:
                pagesList.add(new UserManualData(UserManualData.ManualPage.timerWaterNow, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.enableSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.timerAdjustSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.selectWeatherProvider, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.createProgram, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.timerCancelSchedule, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.changeWiFi, context));
                break;
            case ZIGBEEVALVE:
                pagesList.add(new UserManualData(UserManualData.ManualPage.zigbeeTimerWaterNow, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.enableSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.timerAdjustSmartWatering, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.selectWeatherProvider, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.createProgram, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.timerCancelSchedule, context));
                break;
            case BLUETOOTHVALVE:
                pagesList.add(new UserManualData(UserManualData.ManualPage.bleTimerWaterNow, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.bleCreateProgram, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.bleTimerDelay, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.rematchBle, context));
                break;
            // ZIGBEESENSOR falls through and shows the same five pages as SENSOR.
            case ZIGBEESENSOR:
            case SENSOR:
                pagesList.add(new UserManualData(UserManualData.ManualPage.featurePlantSensorHomepage, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.featurePlantSensorDetail, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.featurePlantSensorSchedule, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.featurePlantSensorNotification, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.featurePlantSensorWiFi, context));
                break;
            case PUMP:
                // The match is case-sensitive: a model such as "Stream Eco 2" gets
                // streamEcoWaterNow, while "stream eco" or "" gets streamWaterNow.
                pagesList.add(new UserManualData(productModel.contains("Eco") ? UserManualData.ManualPage.streamEcoWaterNow : UserManualData.ManualPage.streamWaterNow, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.createProgram, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.controllerCancelSchedule, context));
                pagesList.add(new UserManualData(UserManualData.ManualPage.changeWiFi, context));
                break;
            default:
                break;
        }
    }

    private void initView() {
        fitBothBars();
        backBtn = findViewById(R.id.manual_back);
        titleView = findViewById(R.id.manual_title);
        moreView = findViewById(R.id.manual_more);
        pointLayout = findViewById(R.id.manual_point_ll);
        viewPager = findViewById(R.id.manual_pager);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        titleView.setText(R.string.manualSettingNav);

        LayoutInflater inflater = getLayoutInflater();
        List<View> mList = new ArrayList<>();
        for (int i = 0; i < pagesList.size(); i++) {
            // Inflated without a parent because the pager adapter attaches each page itself.
            View v = inflater.inflate(R.layout.page_manual, null);
            TextView pageTitle = v.findViewById(R.id.manual_page_title);
            ImageView pageImage = v.findViewById(R.id.manual_page_image);
            TextView pageContent = v.findViewById(R.id.manual_page_content);
            pageTitle.setText(pagesList.get(i).title);
            pageImage.setImageResource(pagesList.get(i).image);
            pageContent.setText(pagesList.get(i).step);
            mList.add(v);
        }
        adapter = new ManualPagerAdapter(UserManualActivity.this, mList);
        viewPager.setAdapter(adapter);


        // One dot per page, in the same order, so that onPageSelected can find the dot for page i
        // as child i.
        for (int i = 0; i < pagesList.size(); i++) {
            Button btn = new Button(this);
            // The dot is 8dp square, converted to pixels, but the start margin of 10 is raw
            // pixels, so the gap varies with screen density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 8), DensityUtil.dip2px(this, 8));
            layoutParams.setMarginStart(10);
            btn.setLayoutParams(layoutParams);
            btn.setBackgroundResource(R.drawable.icon_dot_normal);
            pointLayout.addView(btn);
        }
        // Sets the initial state for page 0, because onPageSelected only fires on later page
        // changes.
        if (!pagesList.isEmpty() && pagesList.get(viewPager.getCurrentItem()).detail.isEmpty())
            moreView.setVisibility(View.GONE);

        // Is null when there are no pages; it is only dereferenced inside the non-empty branch
        // below.
        mPreSelectedBtn = (Button) (pointLayout.getChildAt(0));
        if (pagesList.size() > 0) {
            mPreSelectedBtn.setBackgroundResource(R.drawable.icon_dot_select);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Shows the "more" link only when the current page has detail text to open.
                    if (pagesList.get(viewPager.getCurrentItem()).detail.isEmpty()) {
                        moreView.setVisibility(View.GONE);
                    } else {
                        moreView.setVisibility(View.VISIBLE);
                    }
                    // Resets the previously selected dot before highlighting the new one, so
                    // exactly one dot stays selected.
                    if (mPreSelectedBtn != null) {
                        mPreSelectedBtn.setBackgroundResource(R.drawable.icon_dot_normal);
                    }

                    Button currentBtn = (Button) (pointLayout.getChildAt(i));
                    currentBtn.setBackgroundResource(R.drawable.icon_dot_select);
                    mPreSelectedBtn = currentBtn;
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } else {
            moreView.setVisibility(View.GONE);
        }

        // Opens a dialog with the title and detail of the page currently shown; the link is hidden
        // whenever that detail is empty.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                new PromptDialog(UserManualActivity.this, R.style.dialog, -1,
                        pagesList.get(position).title,
                        pagesList.get(position).detail,
                        new PromptDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * After the default back handling, back() also runs, so the install-flow route and the exit
     * transition apply to the system back key too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        back();
    }

    /**
     * Either returns to MainActivity when the manual was opened from an install flow or just
     * finishes, and applies the same exit animation in both cases.
     */
    private void back() {
        if (isFromInstall) {
            Intent intent = new Intent(UserManualActivity.this, MainActivity.class);
            // Only the SENSOR category adds the home-tab extra with value 2; ZIGBEESENSOR does
            // not.
            if (ProductType.getByIndex(productCategory) == ProductType.SENSOR) {
                intent.putExtra(getString(R.string.intent_key_back_home), 2);
            }
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it, this one included, are removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Posts an add-device event so that subscribers learn the install flow has ended.
            EventBus.getDefault().post(
                    new MessageEvent(getString(R.string.intent_key_add_device)));
        } else {
            finish();
        }
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }
}
