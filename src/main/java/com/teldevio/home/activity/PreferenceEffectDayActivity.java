package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.PreferenceEffectDayAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.WeatherConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the days, from 3 days before the rain to 3 days after, on which rain skips watering. The
 * rain day itself is always in. The caller keeps only the first and last day, so the picked days
 * stay one unbroken span: ticking 2 also ticks 1, unticking -2 also unticks -3. Back returns the
 * sorted days with result code 1 in intent_key_request_data.
 */
public class PreferenceEffectDayActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private List<Integer> effectiveDays = new ArrayList<>();
    private List<Integer> selectedDays = new ArrayList<>();
    private PreferenceEffectDayAdapter adapter;
    ListView preference_effect_day_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_effect_day);
        setTitle(getString(R.string.settingRainRestrictionEffectDayTitle));

        ImageButton btnBack = (ImageButton) findViewById(R.id.top_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        for (WeatherConstraint.EffectiveDay day : WeatherConstraint.EffectiveDay.values()) {
            effectiveDays.add(day.toValue());
        }
        List<Integer> selected = (List<Integer>) getIntent().getSerializableExtra(getString(R.string.intent_key_selected_zone));
        if (selected != null) {
            selectedDays.addAll(selected);
        }
        if (!selectedDays.contains(0)) {
            selectedDays.add(0);
        }

        preference_effect_day_list = (ListView) findViewById(R.id.preference_effect_day_list);
        adapter = new PreferenceEffectDayAdapter(this, effectiveDays, selectedDays);
        preference_effect_day_list.setAdapter(adapter);
        preference_effect_day_list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int day = effectiveDays.get(position);
        if (day == 0) return;
        int sign = day > 0 ? 1 : -1;
        if (selectedDays.contains(day)) {
            // Drops this day and the days further from the rain on the same side.
            for (int d : effectiveDays) {
                if (d * sign >= day * sign) selectedDays.remove(Integer.valueOf(d));
            }
        } else {
            // Adds this day and the days between it and the rain.
            for (int d = sign; d * sign <= day * sign; d += sign) {
                if (!selectedDays.contains(d)) selectedDays.add(d);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void back() {
        Collections.sort(selectedDays);
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_request_data), (Serializable) selectedDays);
        setResult(1, intent);
        finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
