/*
 * Binds the single WebView of WeatherFlowWebpageActivity from the layout into the activity and
 * drops it on unbind.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class WeatherFlowWebpageActivity_ViewBinding implements Unbinder {
  private WeatherFlowWebpageActivity target;

  @UiThread
  public WeatherFlowWebpageActivity_ViewBinding(WeatherFlowWebpageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WeatherFlowWebpageActivity_ViewBinding(WeatherFlowWebpageActivity target, View source) {
    this.target = target;

    // Only the view reference is stored. Nothing here loads a page or configures the WebView, so
    // the activity does that after binding.
    target.weatherFlowWeb = Utils.findRequiredViewAsType(source, R.id.weather_flow_web, "field 'weatherFlowWeb'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WeatherFlowWebpageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first makes a second unbind throw.
    this.target = null;

    target.weatherFlowWeb = null;
  }
}
