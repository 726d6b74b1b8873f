/*
 * Binds CorpHomeActivity's loading view and its BottomBar to fields, looking both up under the
 * given root or, by default, the window decor view. unbind() nulls them once and throws on a
 * second call.
 */
package com.teldevio.home.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;
import com.teldevio.home.view.BottomBar;

public class CorpHomeActivity_ViewBinding implements Unbinder {
  private CorpHomeActivity target;

  @UiThread
  public CorpHomeActivity_ViewBinding(CorpHomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CorpHomeActivity_ViewBinding(CorpHomeActivity target, View source) {
    this.target = target;

    // loading_view is kept as a plain View with no cast, while bottomBar must be a BottomBar or
    // binding throws IllegalStateException.
    target.loading_view = Utils.findRequiredView(source, R.id.main_loading, "field 'loading_view'");
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.main_bottom_bar, "field 'bottomBar'", BottomBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    CorpHomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loading_view = null;
    target.bottomBar = null;
  }
}
