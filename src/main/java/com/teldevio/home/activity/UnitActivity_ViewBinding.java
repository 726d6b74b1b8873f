/*
 * Binds UnitActivity's unit setting row and its two text views from the layout into the activity,
 * and clears them again on unbind. The first constructor searches the window's decor view, while
 * the second accepts any root view. Unbind may run only once per binding.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class UnitActivity_ViewBinding implements Unbinder {
  private UnitActivity target;

  @UiThread
  public UnitActivity_ViewBinding(UnitActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UnitActivity_ViewBinding(UnitActivity target, View source) {
    this.target = target;

    target.unit_setting = Utils.findRequiredViewAsType(source, R.id.unit_setting, "field 'unit_setting'", RelativeLayout.class);
    target.unit_text = Utils.findRequiredViewAsType(source, R.id.unit_text, "field 'unit_text'", TextView.class);
    target.unit_desc = Utils.findRequiredViewAsType(source, R.id.unit_desc, "field 'unit_desc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UnitActivity target = this.target;
    // Throws on a repeated call because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unit_setting = null;
    target.unit_text = null;
    target.unit_desc = null;
  }
}
