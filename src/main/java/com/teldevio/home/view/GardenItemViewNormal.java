/*
 * Extends the garden card with a basic moisture row for sensorless zones plus last-watered and
 * next-watering rows. The constructor lets the base class inflate and bind, then finds the extra
 * views in rootView. setupWaterTime and setupBasicMoisture fill these rows and are called
 * alongside setView, which does not invoke them.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.utils.WateringTaskManager;

import java.util.Date;

/**
 * @classname .GardenItemViewNormal
 *
 * @description 花园条目
 *
 */
public class GardenItemViewNormal extends GardenItemView {
    RelativeLayout moistureBasicLayout;
    TextView moistureBasicText;
    ProgressBar moistureBasicProgressBar;

    RelativeLayout wateredLayout;
    TextView wateredTitleText;
    TextView wateredTimeText;
    TextView lastTimeUnitText;

    RelativeLayout nextWaterLayout;
    TextView nextWaterTitleText;
    TextView nextWaterTimeText;
    TextView nextTimeUnitText;

    public GardenItemViewNormal(Context aContext, int resource, AttributeSet attrs) {
        super(aContext, resource, attrs);

        // rootView is ready here because the super constructor has already inflated the layout.
        moistureBasicLayout = rootView.findViewById(R.id.moisture_basic_layout);
        moistureBasicText = rootView.findViewById(R.id.moisture_basic_text);
        moistureBasicProgressBar = rootView.findViewById(R.id.moisture_basic_progress_bar);

        wateredLayout = rootView.findViewById(R.id.relative_watered);
        wateredTitleText = rootView.findViewById(R.id.watered_text);
        wateredTimeText = rootView.findViewById(R.id.watered_time_text);
        lastTimeUnitText = rootView.findViewById(R.id.last_time_unit_text);

        nextWaterLayout = rootView.findViewById(R.id.relative_next_water);
        nextWaterTitleText = rootView.findViewById(R.id.next_water_text);
        nextWaterTimeText = rootView.findViewById(R.id.next_water_time_text);
        nextTimeUnitText = rootView.findViewById(R.id.next_time_unit_text);
    }

    @Override
    public void setupWaterTime(Zone zone, boolean isWaterAllZone) {
        // An empty string means no time is known; it ends up shown as "--" with an empty unit.
        String lastTime = "";
        String nextTime = "";
        Date currentDate = new Date();
        if (zone.last_run != null) {
            Date lastTimeDate = zone.last_run.utc;
            // Passes elapsed seconds since the last run: a run 7200000 ms ago passes 7200 to
            // getTimeString.
            lastTime = DateStringUtil.getTimeString((currentDate.getTime() - (DateStringUtil.getUtcTime(lastTimeDate)).getTime()) / 1000, mContext);
        }

        if (TextUtils.isEmpty(lastTime)) {
            wateredTimeText.setText("--");
            lastTimeUnitText.setText("");
        } else {
            // The text is expected as number-unit: the part before "-" goes into the time view,
            // and the part after goes into the unit view with the "ago" string appended.
            String[] split = lastTime.split("-");
            wateredTimeText.setText(split[0] + "");
            lastTimeUnitText.setText(split[1] + " " + mContext.getString(R.string.commonAgo));
        }

        // When watering all zones, the next time is the earliest one WateringTaskManager reports
        // across all tasks instead of this zone's next_run; the seconds until then go to
        // getTimeString.
        if (isWaterAllZone) {
            WateringTaskManager manager = WateringTaskManager.getInstance();
            Date nextWateringTimeOfAllTasks = manager.getNextWateringTimeOfAllTasks();
            if (nextWateringTimeOfAllTasks != null) {
                nextTime = DateStringUtil.getTimeString((nextWateringTimeOfAllTasks.getTime() - currentDate.getTime()) / 1000, mContext);
            }
        } else {
            if (zone.next_run != null) {

                Date nextTimeDate = zone.next_run.utc;

                nextTime = DateStringUtil.getTimeString(((DateStringUtil.getUtcTime(nextTimeDate)).getTime() - currentDate.getTime()) / 1000, mContext);
            }
        }

        if (TextUtils.isEmpty(nextTime)) {
            nextWaterTimeText.setText("--");
            nextTimeUnitText.setText("");
        } else {
            String[] split = nextTime.split("-");
            nextWaterTimeText.setText(split[0] + "");
            // The "away" suffix is added only when the zone has a sensor; otherwise the bare unit
            // is shown.
            if(zone.hasSensor())
                nextTimeUnitText.setText(split[1] + " " + mContext.getString(R.string.commonAway));
            else
                nextTimeUnitText.setText(split[1] + "");

        }

        // Content descriptions are built from the texts just set, so this must stay after both
        // rows are filled.
        wateredLayout.setContentDescription(wateredTitleText.getText().toString() + wateredTimeText.getText().toString() + lastTimeUnitText.getText().toString());
        nextWaterLayout.setContentDescription(nextWaterTitleText.getText().toString() + nextWaterTimeText.getText().toString() + nextTimeUnitText.getText().toString());
    }

    @Override
    public void setupBasicMoisture(Zone z) {
        // Shows the row only for zones with no sensors, the case where the base class hides its
        // sensor rows; moisture 0.37 gives text 37 and progress 37.
        if (z.getSensors().size() == 0){
            moistureBasicLayout.setVisibility(VISIBLE);

            String moisture = String.valueOf(((int)((z.moisture) * 100)));
            moistureBasicText.setText(moisture + UnitManager.getPercentage());
            // Progress is parsed back from the same truncated string, so the bar and the text
            // match.
            moistureBasicProgressBar.setProgress(Integer.parseInt(moisture));
        } else {
            moistureBasicLayout.setVisibility(GONE);
        }
    }
}
