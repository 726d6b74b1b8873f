/*
 * Binds HubsActivity's hub GridView and its surrounding ScrollView into activity fields, looking
 * them up under the given root or the window decor view. unbind() nulls both and may run only
 * once.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class HubsActivity_ViewBinding implements Unbinder {
  private HubsActivity target;

  @UiThread
  public HubsActivity_ViewBinding(HubsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HubsActivity_ViewBinding(HubsActivity target, View source) {
    this.target = target;

    target.hub_items = Utils.findRequiredViewAsType(source, R.id.hub_items, "field 'hub_items'", GridView.class);
    // The field scrollView maps to id hub_scrollview and must be a ScrollView, and hub_items must
    // be a GridView, or construction throws.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.hub_scrollview, "field 'scrollView'", ScrollView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    HubsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hub_items = null;
    target.scrollView = null;
  }
}
