/*
 * Opens the first sensor's zone picker and taps every row from index 1 on. Row 0 is left alone,
 * yet the result still starts with zone 1011. Backing out puts the chosen zone ids into the result
 * intent as a List<Long>, and the test expects three of them.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.teldevio.home.activity.ProgramZonesActivity;

import org.junit.Test;

import java.util.List;

public class SensorZonesTest extends GardenTest {

    @Test
    public void chooseUpToThreeZonesForSensor() {
        Activity sensors = setting(R.id.setting_sensor);
        shadowOf((ListView) sensors.findViewById(R.id.setting_restrictions_list)).performItemClick(0);
        Activity details = follow(sensors);
        details.findViewById(R.id.sensor_details_zones).performClick();
        ProgramZonesActivity zones = (ProgramZonesActivity) follow(details);
        ListView list = zones.findViewById(R.id.setting_program_zones_list);
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            shadowOf(list).performItemClick(i);
        zones.findViewById(R.id.top_back).performClick();
        // The extra is stored as a Serializable, so it must be cast back to List<Long>, which
        // needs the unchecked suppression.
        @SuppressWarnings("unchecked")
        List<Long> chosen = (List<Long>) shadowOf(zones).getResultIntent().getSerializableExtra(zones.getString(R.string.intent_key_request_data));
        assertEquals(3, chosen.size());
        assertEquals(Long.valueOf(1011), chosen.get(0));
    }
}
