/*
 * Renders one weather-source row from a WeatherProviderModel and exposes the row's checkbox as its
 * checked state. The constructor inflates item_weather into the view itself and caches the child
 * views, and setData fills them. The three Checkable methods all read or write the same CheckBox,
 * so the row's checked state is exactly the box's state.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Setting;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.utils.model.WeatherProviderModel;

public class WeatherListItemView extends LinearLayout implements Checkable {

    private Context mContext;

    private ImageView imageView;

    private ImageView settingImage;

    private TextView nameView;

    private TextView despView;

    private CheckBox selectBox;

    public WeatherListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflating with this as the root and attach set to true makes the returned view the row
        // itself, so the lookups below search its new children.
        View view = LayoutInflater.from(context).inflate(R.layout.item_weather, this, true);
        imageView = (ImageView)view.findViewById(R.id.weather_image);
        settingImage = (ImageView)view.findViewById(R.id.pws_setting);
        nameView = (TextView)view.findViewById(R.id.weather_name);
        despView = (TextView)view.findViewById(R.id.weather_desp);
        selectBox = (CheckBox)view.findViewById(R.id.weather_select);
    }

    public void setData(WeatherProviderModel mode) {
        // The 5dp corner radius is converted to pixels for the current screen density before the
        // image is rounded.
        ImageUtils.setLocalRoundedImage(mode.getImageId(), DensityUtil.dip2px(mContext, 5.0F), imageView);
        nameView.setText(mode.getName());
        despView.setText(mode.getDesp());
        // The settings icon is shown only when the name maps to one of the two
        // personal-weather-station sources; any other result from getEnumByName hides it.
        if (Setting.WeatherSrc.getEnumByName(mode.getName()) == Setting.WeatherSrc.WUNDERGROUND_PWS ||
                Setting.WeatherSrc.getEnumByName(mode.getName()) == Setting.WeatherSrc.WEATHERFLOW_PWS) {
            settingImage.setVisibility(VISIBLE);
        } else {
            settingImage.setVisibility(GONE);
        }
    }

    @Override
    public boolean isChecked() {
        return selectBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        selectBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        selectBox.toggle();
    }
}
