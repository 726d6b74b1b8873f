/*
 * Builds one garden-page card for a zone: the constructor inflates the given layout into this
 * FrameLayout, and bindView looks up every child view. setView then fills the card from a Zone and
 * the current device group. It picks which rows are visible and the card height, chooses the zone
 * picture, and fills the moisture, sunlight and temperature readings. It also wires taps to the
 * zone data, zone details or sensor details screens. setupBasicMoisture and setupWaterTime do
 * nothing here so subclasses with extra rows can override them; setView does not call them, so
 * callers invoke them separately.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.teldevio.home.R;
import com.teldevio.home.activity.SensorDetailsActivity;
import com.teldevio.home.activity.ZoneDataActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.utils.UnitManager;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/*
 * @classname .GardenItemView
 *
 * @description 花园页面Item
 *
 */

public class GardenItemView extends FrameLayout{

    /**
     * Kept for starting activities and reading strings inside the click listeners.
     */
    protected Context mContext;
    /**
     * inflate with attachToRoot true returns this view itself, so lookups through rootView search
     * the whole inflated tree; subclasses also use it to find their own rows.
     */
    protected View rootView;

    RelativeLayout zoneTop;
    TextView zoneName;
    ImageView sensorIcon;
    ImageView zonePhoto;

    RelativeLayout moistureLayout;
    TextView moistureText;
    ProgressBar moistureProgressBar;

    RelativeLayout tempLayout;
    TextView tempText;
    ProgressBar tempProgressBar;

    RelativeLayout sunlightLayout;
    TextView sunlightText;
    ProgressBar sunlightProgressBar;

    ImageView dataIcon;
    LinearLayout dataLayout;

    public GardenItemView(Context context, int resource, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = layoutInflater.inflate(resource, this, true);
        // Must run after inflate, because the child views do not exist before the layout is
        // attached.
        bindView();
    }

    /**
     * Caches each child view once so setView does not search the tree on every bind.
     */
    private void bindView(){
        zoneTop = rootView.findViewById(R.id.zone_top);
        zoneName = rootView.findViewById(R.id.zone_name);
        sensorIcon = rootView.findViewById(R.id.sensor_icon);
        zonePhoto = rootView.findViewById(R.id.zone_photo);

        moistureLayout = rootView.findViewById(R.id.moisture_layout);
        moistureText = rootView.findViewById(R.id.moisture_text);
        moistureProgressBar = rootView.findViewById(R.id.moisture_progress_bar);

        tempLayout = rootView.findViewById(R.id.temp_layout);
        tempText = rootView.findViewById(R.id.temp_text);
        tempProgressBar = rootView.findViewById(R.id.temp_progress_bar);

        sunlightLayout = rootView.findViewById(R.id.sunlight_layout);
        sunlightText = rootView.findViewById(R.id.sunlight_text);
        sunlightProgressBar = rootView.findViewById(R.id.sunlight_progress_bar);

        dataIcon = rootView.findViewById(R.id.data_icon);
        dataLayout = rootView.findViewById(R.id.data_layout);
    }

    /**
     * Empty here; GardenItemViewNormal overrides it to show a moisture row for zones without
     * sensors.
     */
    public void setupBasicMoisture(Zone z) {
        //do nothing
    }

    /**
     * Empty here; GardenItemViewNormal overrides it to fill the last-watered and next-watering
     * rows.
     */
    public void setupWaterTime(Zone zone, boolean isWaterAllZone) {
        //do nothing
    }

    public void setView(Zone zone){
        // Final copy so the anonymous click listeners below can capture the zone.
        final Zone mZone = zone;

        // With no current device group, visibility and card height are left as they were, and only
        // the texts, picture and listeners below are updated.
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup != null) {
            // Virtual groups show the sensor icon and use a fixed 165dp card; the reading rows and
            // the data row keep whatever visibility they already had.
            if (currentDeviceGroup.isVirtual()) {
                sensorIcon.setVisibility(View.VISIBLE);
                CardView cardView = findViewById(R.id.item_garden_cardview);
                ViewGroup.LayoutParams params = cardView.getLayoutParams();
                int dp = 165;
                // applyDimension converts dp to pixels with the screen density and the cast
                // truncates: 165dp at density 2.75 is 453.75, stored as 453.
                params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
                cardView.setLayoutParams(params);
            } else {
                // A zone without sensors hides the three reading rows and the sensor icon;
                // otherwise all four are shown, so calling setView again for a zone with sensors
                // undoes an earlier hide.
                if (zone.getSensors().size() == 0){
                    moistureLayout.setVisibility(View.GONE);
                    sunlightLayout.setVisibility(View.GONE);
                    tempLayout.setVisibility(View.GONE);
                    sensorIcon.setVisibility(View.GONE);
                } else {
                    moistureLayout.setVisibility(View.VISIBLE);
                    sunlightLayout.setVisibility(View.VISIBLE);
                    tempLayout.setVisibility(View.VISIBLE);
                    sensorIcon.setVisibility(View.VISIBLE);
                }
                // The data row and icon are hidden for BLE groups, and for PUMP groups whose zone
                // has no sensors; otherwise they are shown and the icon's content description gets
                // the zone name appended.
                if ((currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP && zone.getSensors().size() == 0)
                        || (currentDeviceGroup.isBle())) {
                    dataLayout.setVisibility(View.GONE);
                    dataIcon.setVisibility(View.GONE);
                } else {
                    dataLayout.setVisibility(View.VISIBLE);
                    dataIcon.setVisibility(View.VISIBLE);
                    dataIcon.setContentDescription(getContext().getString(R.string.content_description_zone_status) + zone.getName());
                }
                CardView cardView = findViewById(R.id.item_garden_cardview);
                ViewGroup.LayoutParams params = cardView.getLayoutParams();
                // Card height follows the data row decided just above: 188dp when it is visible,
                // 150dp when hidden.
                int dp = dataLayout.getVisibility() == View.VISIBLE ? 188 : 150;
                params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
                cardView.setLayoutParams(params);
            }
        }

        zoneName.setText(zone.getName());
        // The header is the tap target for the details screen, so its content description carries
        // the zone-detail string as well as the name.
        zoneTop.setContentDescription(zone.getName() + ", " + getContext().getString(R.string.content_description_zone_detail) + zone.getName());

        PlantType plantType = zone.plant;
        // Picture priority: the zone's own photo when photo is non-empty, else the first plant
        // species' photo when plant_species has entries, else a drawable chosen by plant type; a
        // type outside the seven listed leaves the previous image in place.
        if (TextUtils.isEmpty(zone.photo)) {
            if (zone.plant_species.length < 1 ) {
                if (plantType == PlantType.TREES) {
                    zonePhoto.setImageResource(R.drawable.garden_trees);
                } else if (plantType == PlantType.SHRUBS) {
                    zonePhoto.setImageResource(R.drawable.garden_shrubs);
                } else if (plantType == PlantType.COOL_GRASS) {
                    zonePhoto.setImageResource(R.drawable.garden_cool_grass);
                } else if (plantType == PlantType.WARM_GRASS) {
                    zonePhoto.setImageResource(R.drawable.garden_warm_grass);
                } else if (plantType == PlantType.ANNUAL) {
                    zonePhoto.setImageResource(R.drawable.garden_annual);
                } else if (plantType == PlantType.PERENNIAL) {
                    zonePhoto.setImageResource(R.drawable.garden_perennial);
                } else if (plantType == PlantType.XERISCAPE) {
                    zonePhoto.setImageResource(R.drawable.garden_xeriscape);
                }
            } else {
                // Loads the URL as a rounded image with radius argument 20, passing garden_trees
                // as the default drawable.
                ImageUtils.setRoundedImage(zone.plant_species[0].photo_url(), 20, R.drawable.garden_trees, zonePhoto);
            }
        } else {
            ImageUtils.setRoundedImage(zone.photo_url(), 20, R.drawable.garden_trees, zonePhoto);
        }

        // With sensors, only the first sensor's last report decides whether the stored readings
        // are shown; without sensors the zone values are shown directly in the final else branch.
        if (zone.getSensors().size() > 0) {
            Sensor sensor = zone.getSensors().get(0);
            // Reference point from getTimeBeforeDay applied to now with 1; reports dated before it
            // count as stale.
            Date today = DateStringUtil.getTimeBeforeDay(new Date(), 1);

            // Missing or stale report: all three rows show 0 with their unit suffix and empty
            // progress bars instead of the zone's stored values.
            if (sensor.last_report == null || (sensor.last_report != null &&
                    (DateStringUtil.getUtcTime(sensor.last_report.utc)).before(today))) {

                moistureText.setText("0" + UnitManager.getPercentage());
                moistureProgressBar.setProgress(0);

                sunlightText.setText("0" + UnitManager.getIllumination());
                sunlightProgressBar.setProgress(0);

                User.Unit unit = User.get().unit;
                tempText.setText("0" + UnitManager.getTemperature(unit));
                tempProgressBar.setProgress(0);

            } else {

                // moisture is scaled by 100 and truncated, so 0.456 shows as 45 and sets progress
                // 45.
                String moisture = String.valueOf((int) ((zone.moisture) * 100));
                moistureText.setText(moisture + UnitManager.getPercentage());
                moistureProgressBar.setProgress((int) ((zone.moisture) * 100));

                // Sunlight and temperature are truncated toward zero for display, so 23.9 shows as
                // 23.
                String sunlight = String.valueOf((int) (zone.sunlight));
                sunlightText.setText(sunlight + UnitManager.getIllumination());
                sunlightProgressBar.setProgress((int) (zone.sunlight));

                String temperature = String.valueOf((int) (zone.temperature));
                User.Unit unit = User.get().unit;
                tempText.setText(temperature + UnitManager.getTemperature(unit));
                //温度换算为进度百分比
                if (unit == User.Unit.US) {
                    // US units map temperature / 120 * 100 to progress, rounded by
                    // DecimalFormat("0"): 60 gives 50.
                    int i = Integer.parseInt((new DecimalFormat("0")).format((zone.temperature / (32 + 88)) * 100));
                    tempProgressBar.setProgress(i);
                } else {
                    // Other units use (t + 18) / 67 * 100: 15 gives 33 / 67 * 100 = 49.25,
                    // formatted as 49, and -18 gives 0.
                    int i = Integer.parseInt((new DecimalFormat("0")).format((zone.temperature + 18) / (30 + 37) * 100));
                    tempProgressBar.setProgress(i);
                }
            }
        } else {

            // Same moisture, sunlight and temperature mapping as the fresh-report branch, applied
            // without any staleness check because there is no sensor report to check.
            String moisture = String.valueOf(((int)((zone.moisture) * 100)));
            moistureText.setText(moisture + UnitManager.getPercentage());
            moistureProgressBar.setProgress((int)((zone.moisture) * 100));

            String sunlight = String.valueOf((int)(zone.sunlight));
            sunlightText.setText(sunlight + UnitManager.getIllumination());
            sunlightProgressBar.setProgress((int)(zone.sunlight));


            String temperature = String.valueOf((int)(zone.temperature));
            User.Unit unit = User.get().unit;
            tempText.setText(temperature + UnitManager.getTemperature(unit));
            //温度换算为进度百分比
            if (unit == User.Unit.US) {
                int i = Integer.parseInt((new DecimalFormat("0")).format((zone.temperature / (32 + 88)) * 100));
                tempProgressBar.setProgress(i);
            } else {
                int i = Integer.parseInt((new DecimalFormat("0")).format((zone.temperature + 18) / (30 + 37) * 100));
                tempProgressBar.setProgress(i);
            }
        }

        // Both the data icon and the data row open the same zone data screen.
        dataIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMPActivity(mZone);
            }
        });

        dataLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMPActivity(mZone);
            }
        });

        zoneTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is read again at tap time rather than captured at bind time, so the
                // destination follows whichever group is current when the user taps.
                CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                if (currentDeviceGroup == null) {
                    return;
                }
                // Virtual groups open the first sensor's details and do nothing for a zone without
                // sensors; other groups open ZoneDetailsActivity by zone id.
                if (currentDeviceGroup.isVirtual()) {
                    List<Sensor> sensors = zone.getSensors();
                    if (sensors.size() > 0) {
                        Sensor sensor = sensors.get(0);
                        Intent intent = new Intent();
                        intent.setClass(mContext, SensorDetailsActivity.class);
                        intent.putExtra(mContext.getString(R.string.intent_key_common_sensor_id), sensor.id);
                        mContext.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ZoneDetailsActivity.class);
                    intent.putExtra("zone_id", mZone.id);
                    mContext.startActivity(intent);
                }
            }
        });
        // Runs after the header listener is set; disabling the header is what keeps that listener
        // from firing for PLAYER access.
        permissionSetting();
    }

    /**
     * A PLAYER relationship disables the header so taps do not reach its listener; other
     * relationships and a null group leave the header as it is.
     */
    private void permissionSetting() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        if (currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            zoneTop.setEnabled(false);
        }
    }

    /**
     * putExtra with a Zone compiles only if Zone is Parcelable or Serializable, so the data screen
     * receives the zone object itself rather than an id.
     */
    private void gotoMPActivity (Zone zone){
        Intent intent = new Intent();
        intent.setClass(mContext, ZoneDataActivity.class);
        intent.putExtra("zone", zone);
        mContext.startActivity(intent);
    }
}
