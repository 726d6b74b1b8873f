/*
 * Binds ZoneDataActivity's three title rows, a container layout, three LineChart views and three
 * unit labels, covering sunlight, temperature and moisture, and clears them all on unbind. The
 * single-argument constructor searches the decor view, while the other accepts any root view.
 * Unbind nulls the target first and then each field, so it can run only once.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.teldevio.home.R;

public class ZoneDataActivity_ViewBinding implements Unbinder {
  private ZoneDataActivity target;

  @UiThread
  public ZoneDataActivity_ViewBinding(ZoneDataActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ZoneDataActivity_ViewBinding(ZoneDataActivity target, View source) {
    this.target = target;

    // All lookups are required; a layout lacking any of these ids makes construction throw
    // IllegalStateException.
    target.my_garden_moisture_title = Utils.findRequiredViewAsType(source, R.id.my_garden_moisture_title, "field 'my_garden_moisture_title'", LinearLayout.class);
    target.my_garden_temp_title = Utils.findRequiredViewAsType(source, R.id.my_garden_temp_title, "field 'my_garden_temp_title'", LinearLayout.class);
    target.my_garden_sun_title = Utils.findRequiredViewAsType(source, R.id.my_garden_sun_title, "field 'my_garden_sun_title'", LinearLayout.class);
    target.garden_live_ll = Utils.findRequiredViewAsType(source, R.id.garden_live_ll, "field 'garden_live_ll'", LinearLayout.class);
    // The ids end in sun, temp and moi, while the fields use sunlight, temp and moisture. Match
    // them by the id, not the field name, when editing the layout.
    target.sensor_sunlight_chart = Utils.findRequiredViewAsType(source, R.id.sensor_realtime_chart_sun, "field 'sensor_sunlight_chart'", LineChart.class);
    target.sensor_temp_chart = Utils.findRequiredViewAsType(source, R.id.sensor_realtime_chart_temp, "field 'sensor_temp_chart'", LineChart.class);
    target.sensor_moisture_chart = Utils.findRequiredViewAsType(source, R.id.sensor_realtime_chart_moi, "field 'sensor_moisture_chart'", LineChart.class);
    // Unit label ids put the quantity before "unit" (sensor_sun_unit_text), whereas field names
    // put it after (sensor_unit_sun_text).
    target.sensor_unit_sun_text = Utils.findRequiredViewAsType(source, R.id.sensor_sun_unit_text, "field 'sensor_unit_sun_text'", TextView.class);
    target.sensor_unit_temp_text = Utils.findRequiredViewAsType(source, R.id.sensor_temp_unit_text, "field 'sensor_unit_temp_text'", TextView.class);
    target.sensor_unit_moi_text = Utils.findRequiredViewAsType(source, R.id.sensor_moi_unit_text, "field 'sensor_unit_moi_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ZoneDataActivity target = this.target;
    // Throws if bindings were already cleared, so a second unbind is an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.my_garden_moisture_title = null;
    target.my_garden_temp_title = null;
    target.my_garden_sun_title = null;
    target.garden_live_ll = null;
    target.sensor_sunlight_chart = null;
    target.sensor_temp_chart = null;
    target.sensor_moisture_chart = null;
    target.sensor_unit_sun_text = null;
    target.sensor_unit_temp_text = null;
    target.sensor_unit_moi_text = null;
  }
}
