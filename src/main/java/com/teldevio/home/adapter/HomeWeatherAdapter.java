/*
 * Shows one row per forecast day with the weekday, a weather icon with a spoken description, and
 * the rounded high and low temperatures. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Weather;
import com.teldevio.home.utils.DateStringUtil;

import java.util.List;

public class HomeWeatherAdapter extends BaseAdapter {

	private Context mContext;

	private List<Weather> weatherList;

	public HomeWeatherAdapter(Context context, List<Weather> weatherList) {
		this.mContext = context;
		this.weatherList = weatherList;
	}


	/**
	 * One row per element of the list given at construction, kept by reference.
	 */
	public int getCount() {
		return weatherList.size();
	}

	public Object getItem(int position) {
		return weatherList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_weather, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		Weather weatherInfo = weatherList.get(position);
		// The weekday text comes from DateStringUtil for the forecast date.
		holder.weather_week.setText(DateStringUtil.getWeekString(mContext, weatherInfo.date));
		holder.weather_img.setImageResource(weatherInfo.getWeatherIcon());
		// The icon's text form becomes the image's content description for screen readers.
		holder.weather_img.setContentDescription(weatherInfo.icon.toString(mContext));
		// Math.round gives the nearest whole number with halves going up, so 21.5 becomes 22 and
		// 10.4 becomes 10, displayed as "22/10".
		int maxTemp = (int) Math.round(weatherInfo.Tmax);
		int minTemp = (int) Math.round(weatherInfo.Tmin);
		holder.weather_temp.setText(maxTemp + "/" + minTemp);
		// The temperatures are also given as a spoken phrase in place of the raw "max/min" text.
		holder.weather_temp.setContentDescription(String.format("highest temperature: %1$d, lowest temperature: %2$d", maxTemp, minTemp));

		return convertView;
	}

	public class ViewHolder {
		TextView weather_week;
		ImageView weather_img;
		TextView weather_temp;

		public ViewHolder(View itemView) {
			weather_week = (TextView) itemView.findViewById(R.id.weather_week);
			weather_img = (ImageView) itemView.findViewById(R.id.weather_img);
			weather_temp = (TextView) itemView.findViewById(R.id.weather_temp);
		}
	}
}
