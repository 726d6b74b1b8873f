/*
 * Shows the water-use regulations stored for the current device group as a grid with one column
 * per regulation plus one trailing cell, and lists the selected regulation's restrictions beneath
 * it. onResume reloads the list from Regulation.get() and then calls initView, which builds the
 * grid and draws the first regulation through showRestrictions. Clicking a grid cell, changing a
 * regulation's enable switch or enabling a day restriction all change the shared mRegulationList
 * entries and then redraw through showRestrictions. The save action sends to the server only those
 * list entries that equal no entry of a fresh Regulation.get(), and closes the screen once that
 * request succeeds.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.RegulationAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DayRestriction;
import com.teldevio.home.spriteData.MaxDaysRestriction;
import com.teldevio.home.spriteData.RainRestriction;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.spriteData.RestrictionStatus;
import com.teldevio.home.spriteData.RunTimeRestriction;
import com.teldevio.home.spriteData.TimeRestriction;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.RestrictionItemView;

import java.util.ArrayList;
import java.util.List;

public class RegulationActivity extends BaseActivity
        implements View.OnClickListener, RegulationAdapter.OnRegulationEnableChanged,
        RestrictionItemView.OnRestrictionEnableChanged
{
    private static final String TAG = "RegulationActivity";
    TextView regulation_address;
    GridView regulation_items;
    ImageView day_select, rain_select, time_select, run_time_select, max_days_select;
    LinearLayout restrictions_show;
    TextView regulation_instruction; // text below day restrictions.
    TextView regulation_no_info;

    ScrollView scrollView;

    RegulationAdapter adapter;

    List<Regulation> mRegulationList;


    /**
     * Badge images indexed by restriction count, so a count of 3 shows icon_3; counts above 9 use
     * icon_9_plus instead and never index past the last entry.
     */
    int[] numImageIds={R.drawable.icon_0, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4,
                        R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulation);
        bindView();
        setTitle(getString(R.string.mainTitleRegulation));
        bindCancel();
        // The save label is wired to this activity, whose onClick runs save() for the
        // top_right_text id.
        setRightText(getString(R.string.save), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a change of address made in AddressActivity is reflected
        // when the user comes back.
        mRegulationList = Regulation.get();
        if(mRegulationList.size() == 0){
            regulation_no_info.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            regulation_no_info.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        initView();
    }

    private void bindView() {
        regulation_address = (TextView) findViewById(R.id.regulation_address);
        regulation_items = (GridView)findViewById(R.id.regulation_items);
        scrollView = (ScrollView) findViewById(R.id.regulation_scrollview);
        day_select = (ImageView)findViewById(R.id.day_select);
        time_select = findViewById(R.id.time_select);
        rain_select = (ImageView)findViewById(R.id.rain_select);
        max_days_select = (ImageView)findViewById(R.id.max_days_select);
        run_time_select = (ImageView)findViewById(R.id.run_time_select);
        regulation_instruction = (TextView)findViewById(R.id.regulation_instruction);
        restrictions_show = (LinearLayout)findViewById(R.id.restrictions_show);

        regulation_no_info = (TextView) findViewById(R.id.regulation_no_info);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regulation_address:
                Intent intent = new Intent();
                intent.setClass(this, AddressActivity.class);
                intent.putExtra("isFromRegulation", true);
                startActivity(intent);
                break;
            case R.id.top_right_text:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRegulationEnableChanged(int position, boolean enabled) {
        if(!enabled) {
            for (RestrictionStatus restrictionStatus : mRegulationList.get(position).restriction_status) {
                restrictionStatus.status = Regulation.RegulationStatus.USER_NO;
            }
        }
        if(position == adapter.getSelection()) {
            showRestrictions(position);
        }
    }

    @Override
    public void onRestrictionEnabled(long regulationId, long restrictionId) {
        Regulation regulation = getRegulationById(regulationId);
        for (RestrictionStatus rs:regulation.restriction_status) {
            if (rs.restriction_id != restrictionId) {
                rs.status = Regulation.RegulationStatus.USER_NO;
            }
        }
        // A regulation that was off, whether by the system or by the user, is switched on by
        // enabling one of its restrictions. The selection is read before notifyDataSetChanged and
        // set again afterwards so the grid keeps showing the same column.
        if (regulation != null &&
                (regulation.status == Regulation.RegulationStatus.SYS_NO ||
                        regulation.status == Regulation.RegulationStatus.USER_NO)) {
            regulation.status = Regulation.RegulationStatus.USER_YES;
            int position = adapter.getSelection();
            adapter.notifyDataSetChanged();
            adapter.setSelection(position);
            regulation_items.setSelection(position);
        }
        // Redraws the selected regulation so the other restrictions' items show their new USER_NO
        // state.
        showRestrictions(adapter.getSelection());
    }

    /**
     * Linear search by id over mRegulationList; returns the first match, or null when no
     * regulation has that id.
     */
    public Regulation getRegulationById(long id) {
        for (Regulation obj : mRegulationList) {
            if (obj.id == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * With no current device group this returns before the address is shown or the grid is built.
     */
    private void initView() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        String city = currentDeviceGroup.setting.address.city;
        String state = currentDeviceGroup != null? currentDeviceGroup.setting.address.state + " " +
                currentDeviceGroup.setting.address.zipcode : "";
        // Shows the address as "city, state zipcode"; tapping it opens AddressActivity with the
        // isFromRegulation flag.
        regulation_address.setText(city + ", " + state);
        regulation_address.setOnClickListener(this);

        adapter = new RegulationAdapter(this, mRegulationList, this);
        if (mRegulationList.size() > 0) {
            adapter.setSelection(0);
        }
        ViewGroup.LayoutParams layoutParams = regulation_items.getLayoutParams();
        // Each column takes 205 dp, plus one column for the trailing cell and a 20 dp margin. At
        // density 1 with 2 regulations that is 3×205+20 = 635 px; on a 1080 px screen 635 < 1060,
        // so the width becomes 2×205+200 = 610 px.
        layoutParams.width =  (DensityUtil.dip2px(this, 205))* (mRegulationList.size() + 1) + DensityUtil.dip2px(this, 20);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Widen the grid when it is narrower than the screen.
        if(layoutParams.width < (screenWidth - DensityUtil.dip2px(this, 20))) {
            layoutParams.width = (DensityUtil.dip2px(this, 205))* mRegulationList.size() +
                    DensityUtil.dip2px(this, 200);
        }
        regulation_items.setLayoutParams(layoutParams);
        // One column per regulation plus the extra trailing cell, so the grid lays out as a single
        // row.
        regulation_items.setNumColumns(mRegulationList.size() + 1);
        regulation_items.setAdapter(adapter);

        regulation_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions past the last regulation can only be the trailing cell, which opens
                // CustomerServiceActivity with "from" set to 1 instead of selecting a regulation.
                if (i >= mRegulationList.size()) {
                    Intent intent = new Intent(RegulationActivity.this, CustomerServiceActivity.class);
                    intent.putExtra("from", 1);
                    startActivity(intent);
                } else {
                    adapter.setSelection(i);
                    adapter.notifyDataSetChanged();
                    showRestrictions(i);
                }
            }
        });

        if(mRegulationList.size() > 0) {
            showRestrictions(0);
        }
    }



    // By regulation selected.
    private void showRestrictions(int position) {
        // Clears the restriction items and all five count badges first, so nothing from the
        // previously selected regulation is left behind.
        restrictions_show.removeAllViews();
        day_select.setImageDrawable(null);
        time_select.setImageDrawable(null);
        rain_select.setImageDrawable(null);
        max_days_select.setImageDrawable(null);
        run_time_select.setImageDrawable(null);

        // The position must be a valid index into mRegulationList; callers pass either 0 for a
        // non-empty list or the adapter's selection.
        Regulation regulation = mRegulationList.get(position);
        // time.
        if(regulation.time_restrictions != null && regulation.time_restrictions.size() > 0) {
            if (regulation.time_restrictions.size() > 9) {
                time_select.setImageResource(R.drawable.icon_9_plus);
            } else {
                time_select.setImageResource(this.numImageIds[regulation.time_restrictions.size()]);
            }
            restrictions_show.addView(createTypeText(getString(R.string.regulationTimeSectionTitle)));
            for(TimeRestriction time: regulation.time_restrictions) {
                // Items of this type get no listener and a null status; only day restrictions
                // further down receive both.
                RestrictionItemView restrictionItemView = new RestrictionItemView(this, null);
                restrictionItemView.setData(time, null, regulation.id);
                restrictions_show.addView(restrictionItemView);
            }
        } else {
            time_select.setImageResource(this.numImageIds[0]);
        }
        // rain.
        if(regulation.rain_restrictions != null && regulation.rain_restrictions.size() > 0) {
            if (regulation.rain_restrictions.size() > 9) {
                rain_select.setImageResource(R.drawable.icon_9_plus);
            } else {
                rain_select.setImageResource(this.numImageIds[regulation.rain_restrictions.size()]);
            }
            restrictions_show.addView(createTypeText(getString(R.string.regulationRainSectionTitle)));
            for(RainRestriction rain: regulation.rain_restrictions) {
                RestrictionItemView restrictionItemView = new RestrictionItemView(this, null);
                restrictionItemView.setData(rain, null, regulation.id);
                restrictions_show.addView(restrictionItemView);
            }
        } else {
            rain_select.setImageResource(this.numImageIds[0]);
        }
        // max days.
        if(regulation.maxdays_restrictions != null && regulation.maxdays_restrictions.size() > 0) {
            if (regulation.maxdays_restrictions.size() > 9) {
                max_days_select.setImageResource(R.drawable.icon_9_plus);
            } else {
                max_days_select.setImageResource(this.numImageIds[regulation.maxdays_restrictions.size()]);
            }
            restrictions_show.addView(createTypeText(getString(R.string.regulationMaxDaySectionTitle)));
            for(MaxDaysRestriction maxdays: regulation.maxdays_restrictions) {
                RestrictionItemView restrictionItemView = new RestrictionItemView(this, null);
                restrictionItemView.setData(maxdays, null, regulation.id);
                restrictions_show.addView(restrictionItemView);
            }
        } else {
            max_days_select.setImageResource(this.numImageIds[0]);
        }
        // run time.
        if(regulation.runtime_restrictions != null && regulation.runtime_restrictions.size() > 0) {
            if (regulation.runtime_restrictions.size() > 9) {
                run_time_select.setImageResource(R.drawable.icon_9_plus);
            } else {
                run_time_select.setImageResource(this.numImageIds[regulation.runtime_restrictions.size()]);
            }
            restrictions_show.addView(createTypeText(getString(R.string.regulationRunTimeSectionTitle)));
            for(RunTimeRestriction runtime: regulation.runtime_restrictions) {
                RestrictionItemView restrictionItemView = new RestrictionItemView(this, null);
                restrictionItemView.setData(runtime, null, regulation.id);
                restrictions_show.addView(restrictionItemView);
            }
        } else {
            run_time_select.setImageResource(this.numImageIds[0]);
        }
        // day.
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if(regulation.day_restrictions != null && regulation.day_restrictions.size() > 0) {
            if (regulation.day_restrictions.size() > 9) {
                day_select.setImageResource(R.drawable.icon_9_plus);
            } else {
                day_select.setImageResource(this.numImageIds[regulation.day_restrictions.size()]);
            }
            // The footer is shown only when day restrictions exist and is hidden in the else
            // branch, so its visibility always follows the selected regulation.
            regulation_instruction.setVisibility(View.VISIBLE);
            regulation_instruction.setText(R.string.dayRestrictionFooter);
            restrictions_show.addView(createTypeText(getString(R.string.regulationDaySectionTitle)));
            // Only the first day restriction's house_number decides the footer text. LDI_CUSTOMER
            // gets the selection hint; otherwise an empty street adds an edit-address link and
            // appends the ask-for-address hint to the footer.
            if(regulation.day_restrictions.get(0).house_number == DayRestriction.HOUSE_NUMBER.LDI_CUSTOMER) {
                regulation_instruction.setText(R.string.dayRestrictionSelect);
            } else if ((TextUtils.isEmpty(currentDeviceGroup.setting.address.street))) {
                // Add "selection" text for "ask for house number".
                TextView textView = createNoHouseText();
                restrictions_show.addView(textView);
                regulation_instruction.setText(getString(R.string.dayRestrictionFooter) +
                        getString(R.string.dayRestrictionAskForAddress));
            }
            for(DayRestriction day: regulation.day_restrictions) {
                // Day items get this activity as their listener, so toggling one calls
                // onRestrictionEnabled.
                RestrictionItemView restrictionItemView = new RestrictionItemView(this, this);
                // Looks up the status by id inside the same regulation's restriction_status list.
                RestrictionStatus rs = getStatusByRestrictionId(day.id, regulation.id);

                // When no stored status exists, one mirroring the regulation's own status is
                // made and added to restriction_status.
                if (rs == null) {
                    rs = new RestrictionStatus();
                    rs.status = regulation.status;
                    rs.restriction_id = day.id;
                    // Adding the new status to the list means later redraws and
                    // onRestrictionEnabled find and reuse the same object instead of creating
                    // another.
                    regulation.restriction_status.add(rs);
                }

                // The same RestrictionStatus object is handed to the item view as is kept in
                // restriction_status.
                restrictionItemView.setData(day, rs, regulation.id);
                restrictions_show.addView(restrictionItemView);
            }
        } else {
            day_select.setImageResource(this.numImageIds[0]);
            regulation_instruction.setVisibility(View.GONE);
        }
    }

    // title refer to above titles.
    private TextView createTypeText(String title) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DensityUtil.dip2px(this, 5);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(title);
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.default_shadow_color));
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        textView.setTextSize(16);

        Drawable restrictionIcon = null;
        if (title.equals(getString(R.string.regulationTimeSectionTitle))||
                title.equals((getString(R.string.regulationRunTimeSectionTitle)))){
            restrictionIcon = ContextCompat.getDrawable(this, R.drawable.time_restriction);
        } else if (title.equals(getString(R.string.regulationRainSectionTitle))) {
            restrictionIcon = ContextCompat.getDrawable(this, R.drawable.rain_restriction);
        } else if (title.equals(getString(R.string.regulationMaxDaySectionTitle))) {
            restrictionIcon = ContextCompat.getDrawable(this, R.drawable.max_days_restriction);
        } else {
            restrictionIcon = ContextCompat.getDrawable(this, R.drawable.day_restriction);
        }
        restrictionIcon.setBounds(0, 0, DensityUtil.dip2px(this, 30), DensityUtil.dip2px(this, 30));
        textView.setCompoundDrawables(restrictionIcon, null, null, null);
        textView.setCompoundDrawablePadding(padding);

        return textView;
    }


    /**
     * Builds a bordered, light-blue "edit address" row with a 20 dp arrow on the right. Tapping it
     * opens AddressActivity with isFromRegulation, the same as tapping the address line.
     */
    private TextView createNoHouseText() {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(getString(R.string.editAddress));
        int padding = DensityUtil.dip2px(this, 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(this, R.color.default_blue_light));
        textView.setBackgroundResource(R.drawable.shape_line_frame);

        Drawable more = ContextCompat.getDrawable(this, R.drawable.list_more);
        int arrowW = DensityUtil.dip2px(this, 20);
        more.setBounds(0, 0, arrowW, arrowW);
        textView.setCompoundDrawables(null, null, more, null);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RegulationActivity.this, AddressActivity.class);
                intent.putExtra("isFromRegulation", true);
                startActivity(intent);
            }
        });

        return textView;
    }


    // Return corresponding restriction's status by restrictionId.
    public RestrictionStatus getStatusByRestrictionId(long restrictionId, long regulationId) {
        Regulation regulation = getRegulationById(regulationId);

        List<RestrictionStatus> rsm =  regulation.restriction_status;
        for (RestrictionStatus rs: rsm) {
            if (rs.restriction_id == restrictionId) {
                return rs;
            }
        }

        return null;
    }

    private void save() {
        // With no regulations there is nothing to send, and the screen stays open.
        if (mRegulationList.size() < 1) {
            return;
        }

        // If there are new regulations, need to update regulation values to server.
        List<Regulation> newRegulationList = new ArrayList<>();
        // A fresh read of the stored regulations. Entries of mRegulationList that equal one of
        // these are treated as unchanged and left out of the request.
        List<Regulation> oldRegulations = Regulation.get();
        boolean isInOld;

        for (Regulation regulation: mRegulationList) {
            isInOld = false;
            for (Regulation oldRegulation: oldRegulations) {
                // The first equal match is enough to count an entry as already stored, so the
                // inner loop stops there.
                if (regulation.equals(oldRegulation)) {
                    isInOld = true;
                    break;
                }
            }
            if (!isInOld) {
                newRegulationList.add(regulation);
            }
        }

        // When every entry matches a stored one, no request is made and the screen stays open. On
        // success a toast is shown and the activity finishes; on error the exception is shown and
        // the screen stays open so the user can retry.
        if (newRegulationList.size() > 0) {
            WebAPI.updateRegulationScopesBatch(newRegulationList, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            ToastUtil.Show(RegulationActivity.this, R.string.commonSuccess);
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.showException(RegulationActivity.this, error);
                        }
                    });
        }
    }
}
