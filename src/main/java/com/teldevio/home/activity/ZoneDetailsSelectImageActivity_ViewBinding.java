/*
 * Loads eight string arrays from resources into ZoneDetailsSelectImageActivity: names and matching
 * descriptions for plant, soil, sprinkler and recipe types. No views are bound, so no target is
 * kept and unbind has nothing to release.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.teldevio.home.R;

public class ZoneDetailsSelectImageActivity_ViewBinding implements Unbinder {
  @UiThread
  public ZoneDetailsSelectImageActivity_ViewBinding(ZoneDetailsSelectImageActivity target) {
    // Passes the activity itself as the Context, so the arrays come from its resources and no
    // layout needs to be set first.
    this(target, target);
  }

  @Deprecated
  @UiThread
  public ZoneDetailsSelectImageActivity_ViewBinding(ZoneDetailsSelectImageActivity target, View source) {
    // Only takes the context from the given view and delegates to the Context constructor.
    this(target, source.getContext());
  }

  @UiThread
  public ZoneDetailsSelectImageActivity_ViewBinding(ZoneDetailsSelectImageActivity target,
      Context context) {
    // Each name array is loaded next to its description array; code reading them by shared index
    // relies on the two arrays in each pair lining up in resources.
    Resources res = context.getResources();
    target.plant_name = res.getStringArray(R.array.plantTypes);
    target.plant_text = res.getStringArray(R.array.plantContext);
    target.soil_name = res.getStringArray(R.array.soilTypes);
    target.soil_text = res.getStringArray(R.array.soilContext);
    target.sprinkler_name = res.getStringArray(R.array.sprinklerTypes);
    target.sprinkler_text = res.getStringArray(R.array.sprinklerContext);
    target.recipeType_name = res.getStringArray(R.array.recipeTypes);
    target.recipeType_text = res.getStringArray(R.array.recipeContext);
  }

  /**
   * Empty because the arrays are never cleared, so unlike the other bindings, repeated calls do
   * not throw.
   */
  @Override
  @CallSuper
  public void unbind() {
  }
}
