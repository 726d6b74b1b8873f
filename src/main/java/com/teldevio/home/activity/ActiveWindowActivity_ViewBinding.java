/*
 * Looks up the views of ActiveWindowActivity's window-one, window-two and month rows by resource
 * id and stores them in the activity's fields. It also loads the monthType string array into
 * monthData. The two-argument constructor does every lookup against a given root view. The
 * one-argument form uses the activity window's decor view as that root. unbind() reverses the view
 * part: it nulls the view fields and may run only once, because a second call finds target already
 * null and throws.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

/**
 * Holds the bound activity until unbind(); a null target marks the binding as spent.
 */
public class ActiveWindowActivity_ViewBinding implements Unbinder {
  private ActiveWindowActivity target;

  @UiThread
  public ActiveWindowActivity_ViewBinding(ActiveWindowActivity target) {
    // Passing the decor view makes every id below be searched across the whole window content, so
    // the activity must already have its content view set when this runs or the first lookup
    // throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActiveWindowActivity_ViewBinding(ActiveWindowActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException, naming the quoted field in its message, if the id
    // is absent under source or the view is not of the given class. A layout missing any of these
    // fourteen views therefore fails at bind time instead of later with a null.
    target.window_one_enabled = Utils.findRequiredViewAsType(source, R.id.window_one_enabled, "field 'window_one_enabled'", RelativeLayout.class);
    target.window_one_start_time = Utils.findRequiredViewAsType(source, R.id.window_one_start_time, "field 'window_one_start_time'", RelativeLayout.class);
    target.window_one_end_time = Utils.findRequiredViewAsType(source, R.id.window_one_end_time, "field 'window_one_end_time'", RelativeLayout.class);
    target.window_two_enabled = Utils.findRequiredViewAsType(source, R.id.window_two_enabled, "field 'window_two_enabled'", RelativeLayout.class);
    target.window_two_start_time = Utils.findRequiredViewAsType(source, R.id.window_two_start_time, "field 'window_two_start_time'", RelativeLayout.class);
    target.window_two_end_time = Utils.findRequiredViewAsType(source, R.id.window_two_end_time, "field 'window_two_end_time'", RelativeLayout.class);
    target.window_months = Utils.findRequiredViewAsType(source, R.id.window_months, "field 'window_months'", RelativeLayout.class);
    target.window_one_start_time_text = Utils.findRequiredViewAsType(source, R.id.window_one_start_time_text, "field 'window_one_start_time_text'", TextView.class);
    target.window_one_end_time_text = Utils.findRequiredViewAsType(source, R.id.window_one_end_time_text, "field 'window_one_end_time_text'", TextView.class);
    target.window_two_start_time_text = Utils.findRequiredViewAsType(source, R.id.window_two_start_time_text, "field 'window_two_start_time_text'", TextView.class);
    target.window_two_end_time_text = Utils.findRequiredViewAsType(source, R.id.window_two_end_time_text, "field 'window_two_end_time_text'", TextView.class);
    target.window_month_text = Utils.findRequiredViewAsType(source, R.id.window_month_text, "field 'window_month_text'", TextView.class);
    target.window_one_enabled_switch = Utils.findRequiredViewAsType(source, R.id.window_one_enabled_switch, "field 'window_one_enabled_switch'", Switch.class);
    target.window_two_enabled_switch = Utils.findRequiredViewAsType(source, R.id.window_two_enabled_switch, "field 'window_two_enabled_switch'", Switch.class);

    Context context = source.getContext();
    // monthData is read through source's context; its contents come straight from
    // R.array.monthType and are not checked or sized here.
    target.monthData = context.getResources().getStringArray(R.array.monthType);
  }

  @CallSuper
  @Override
  public void unbind() {
    // Target is copied to a local and the field cleared before any nulling, so a repeat call
    // throws at the check instead of touching the activity again.
    ActiveWindowActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared; monthData keeps its array after unbind().
    target.window_one_enabled = null;
    target.window_one_start_time = null;
    target.window_one_end_time = null;
    target.window_two_enabled = null;
    target.window_two_start_time = null;
    target.window_two_end_time = null;
    target.window_months = null;
    target.window_one_start_time_text = null;
    target.window_one_end_time_text = null;
    target.window_two_start_time_text = null;
    target.window_two_end_time_text = null;
    target.window_month_text = null;
    target.window_one_enabled_switch = null;
    target.window_two_enabled_switch = null;
  }
}
