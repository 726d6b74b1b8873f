/*
 * Binds ZoneSpeciesActivity's views into the activity's fields. These are the primary-species
 * section (name, botanical and common names, image, choice, delete and more controls, add and
 * content rows), the list of other species, its add row and the top-right label. The view-taking
 * constructor does all lookups against one root. Unbind, allowed once, nulls each of the fourteen
 * fields.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;
import com.teldevio.home.view.ListViewForScrollView;

public class ZoneSpeciesActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind.
   */
  private ZoneSpeciesActivity target;

  @UiThread
  public ZoneSpeciesActivity_ViewBinding(ZoneSpeciesActivity target) {
    // Relies on the activity's content view already being set, since lookups search the decor
    // view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ZoneSpeciesActivity_ViewBinding(ZoneSpeciesActivity target, View source) {
    this.target = target;

    target.primary_species_content = Utils.findRequiredViewAsType(source, R.id.primary_species_content, "field 'primary_species_content'", LinearLayout.class);
    target.primary_species_add = Utils.findRequiredViewAsType(source, R.id.primary_species_add, "field 'primary_species_add'", LinearLayout.class);
    target.primary_plant_name = Utils.findRequiredViewAsType(source, R.id.primary_plant_name, "field 'primary_plant_name'", TextView.class);
    // The other-species list is bound as the app's own ListViewForScrollView class, so the layout
    // must declare that exact type or a subclass. A plain ListView would fail the type check and
    // throw.
    target.other_plant_species_list = Utils.findRequiredViewAsType(source, R.id.other_plant_species_list, "field 'other_plant_species_list'", ListViewForScrollView.class);
    target.zone_other_species_add = Utils.findRequiredViewAsType(source, R.id.zone_other_species_add, "field 'zone_other_species_add'", LinearLayout.class);
    target.top_right_text = Utils.findRequiredViewAsType(source, R.id.top_right_text, "field 'top_right_text'", TextView.class);
    // These item_ prefixed ids are looked up directly under the source root like the rest, so they
    // must sit in the activity layout itself.
    target.item_primary_species_delete_image = Utils.findRequiredViewAsType(source, R.id.item_primary_species_delete_image, "field 'item_primary_species_delete_image'", ImageView.class);
    target.item_primary_species_choice_image = Utils.findRequiredViewAsType(source, R.id.item_primary_species_choice_image, "field 'item_primary_species_choice_image'", ImageView.class);
    target.primary_species_delete_text = Utils.findRequiredViewAsType(source, R.id.primary_species_delete_text, "field 'primary_species_delete_text'", TextView.class);
    target.primary_plant_image = Utils.findRequiredViewAsType(source, R.id.primary_plant_image, "field 'primary_plant_image'", ImageView.class);
    // Declared types must match the layout elements: a RelativeLayout for this container, and
    // ImageView for the image, choice, delete and more controls.
    target.primary_relative = Utils.findRequiredViewAsType(source, R.id.primary_relative, "field 'primary_relative'", RelativeLayout.class);
    target.primary_botanical_name = Utils.findRequiredViewAsType(source, R.id.primary_botanical_name, "field 'primary_botanical_name'", TextView.class);
    target.primary_common_name = Utils.findRequiredViewAsType(source, R.id.primary_common_name, "field 'primary_common_name'", TextView.class);
    target.primary_species_more = Utils.findRequiredViewAsType(source, R.id.primary_species_more, "field 'primary_species_more'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ZoneSpeciesActivity target = this.target;
    // Throws if unbind already ran, because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, activity handlers that reach these fields get null rather than the old views.
    target.primary_species_content = null;
    target.primary_species_add = null;
    target.primary_plant_name = null;
    target.other_plant_species_list = null;
    target.zone_other_species_add = null;
    target.top_right_text = null;
    target.item_primary_species_delete_image = null;
    target.item_primary_species_choice_image = null;
    target.primary_species_delete_text = null;
    target.primary_plant_image = null;
    target.primary_relative = null;
    target.primary_botanical_name = null;
    target.primary_common_name = null;
    target.primary_species_more = null;
  }
}
