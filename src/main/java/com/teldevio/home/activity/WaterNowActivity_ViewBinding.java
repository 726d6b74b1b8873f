/*
 * Attaches these WaterNowActivity views to fields of the activity: the header title, the zone time
 * minus and plus buttons, the time label, the zone grid, the button row, the start and stop
 * controls and the control card. Unbind nulls them all. Lookups run in order against one root
 * view, and the first failing one stops the rest.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class WaterNowActivity_ViewBinding implements Unbinder {
  private WaterNowActivity target;

  @UiThread
  public WaterNowActivity_ViewBinding(WaterNowActivity target) {
    // Searching the decor view means setContentView must already have run on the activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WaterNowActivity_ViewBinding(WaterNowActivity target, View source) {
    this.target = target;

    target.top_cell_name = Utils.findRequiredViewAsType(source, R.id.top_cell_name, "field 'top_cell_name'", TextView.class);
    // Field and id names differ here (zone_time_minus field, zones_time_minus id). The field name
    // quoted in any error comes from the string argument, not from the id.
    target.zone_time_minus = Utils.findRequiredViewAsType(source, R.id.zones_time_minus, "field 'zone_time_minus'", ImageButton.class);
    target.zone_time_plus = Utils.findRequiredViewAsType(source, R.id.zones_time_plus, "field 'zone_time_plus'", ImageButton.class);
    target.zones_time_text = Utils.findRequiredViewAsType(source, R.id.zones_time_text, "field 'zones_time_text'", TextView.class);
    target.item_zone_list = Utils.findRequiredViewAsType(source, R.id.item_zone_list, "field 'item_zone_list'", GridView.class);
    target.btn_view = Utils.findRequiredViewAsType(source, R.id.btn_view, "field 'btn_view'", LinearLayout.class);
    // The start control is an ImageView bound from start_water_icon, while the stop control below
    // is a Button. Changing either layout element's type requires changing the class argument, or
    // the lookup throws.
    target.start_water_btn = Utils.findRequiredViewAsType(source, R.id.start_water_icon, "field 'start_water_btn'", ImageView.class);
    target.stop_water_btn = Utils.findRequiredViewAsType(source, R.id.stop_water_btn, "field 'stop_water_btn'", Button.class);
    target.zones_control_view = Utils.findRequiredViewAsType(source, R.id.zones_control_view, "field 'zones_control_view'", CardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WaterNowActivity target = this.target;
    // Unbind is valid only once; the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.top_cell_name = null;
    target.zone_time_minus = null;
    target.zone_time_plus = null;
    target.zones_time_text = null;
    target.item_zone_list = null;
    target.btn_view = null;
    target.start_water_btn = null;
    target.stop_water_btn = null;
    target.zones_control_view = null;
  }
}
