/*
 * Lists every kind of server data and links each one to a JSON key and a parser. singular_key is
 * the stored name, and plural_key adds "s" to it except for "info". Cache uses plural_key to find
 * each kind's data inside the current group. fromJson and fromJsonArray switch on the constant to
 * reach the matching data class, and kinds with no case give null or an empty list.
 */
package com.teldevio.home.serverAPI;

import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DBData;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Event;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.spriteData.RestrictionStatus;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Statistic;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Weather;
import com.teldevio.home.spriteData.WeatherConstraint;
import com.teldevio.home.spriteData.Zone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum DBTypes
{
	/**
	 * The name strings serve as JSON keys. CURRENT_DEVICE_GROUP uses "group", and SENSOR and
	 * ALL_SENSORS both parse as Sensor.
	 */
	USER                ("user"),
	DEVICE_GROUP		("device_group"),
	CURRENT_DEVICE_GROUP("group"),
	DEVICE              ("device"),
	ZONE                ("zone"),
	SCHEDULE            ("schedule"),
	PROGRAM             ("program"),
	CONSTRAINT          ("constraint"),
	SENSOR              ("sensor"),
	WEATHER             ("weather"),
	REGULATION          ("regulation"),
	EVENT               ("event"),
	SHARE               ("share"),
	INFO                ("info"),
	NOTIFICATION        ("notification"),
	HUB                 ("hub"),
	ALL_SENSORS         ("all_sensors"),
	STATISTIC           ("statistic"),
	RESTRICTION         ("restriction"),
	ZIPCODE_INFO        ("zipcode_info"),
	DEVICE_SUB          ("device_sub"),
	WEATHER_CONSTRAINT  ("weather_constraint"),
	LAST_WATERING       ("last_watering"),
	LAST_SYNC           ("last_sync");

	private String name;
	
	private DBTypes(String name)
	{
		this.name = name;
	}

	public String singular_key()
	{
		return this.name;
	}

	/**
	 * ZONE gives "zones", DEVICE_GROUP gives "device_groups", ALL_SENSORS gives "all_sensorss",
	 * and INFO stays "info".
	 */
	public String plural_key()
	{
		if(name.equals("info")) return name;
		return this.name + "s";
	}

	/**
	 * Turns the object back into a string because each data class parses from a String.
	 * ZIPCODE_INFO, DEVICE_SUB, LAST_WATERING and LAST_SYNC have no case and return null.
	 */
	public DBData fromJson(JSONObject json_object)
	{
		String json = json_object.toString();
		switch(this)
		{
			case USER:                return User.fromJson(json);
			case DEVICE_GROUP:        return DeviceGroup.fromJson(json);
			case CURRENT_DEVICE_GROUP:return CurrentDeviceGroup.fromJson(json);
			case DEVICE:              return Device.fromJson(json);
			case ZONE:                return Zone.fromJson(json);
			case SCHEDULE:            return Schedule.fromJson(json);
			case PROGRAM:             return Program.fromJson(json);
			case CONSTRAINT:          return Constraint.fromJson(json);
			case SENSOR:              return Sensor.fromJson(json);
			case WEATHER:             return Weather.fromJson(json);
			case REGULATION:          return Regulation.fromJson(json);
			case EVENT:               return Event.fromJson(json);
			case SHARE:               return Share.fromJson(json);
			case INFO:           	  return Info.fromJson(json);
			case NOTIFICATION:        return Notification.fromJson(json);
			case HUB:                 return Hub.fromJson(json);
			case ALL_SENSORS:         return Sensor.fromJson(json);
			case STATISTIC:           return Statistic.fromJson(json);
			case RESTRICTION:         return RestrictionStatus.fromJson(json);
			case WEATHER_CONSTRAINT:  return WeatherConstraint.fromJson(json);
		}
		return null;
	}


	/**
	 * Always returns a new list and never null; the matching data class parses the whole array in
	 * one call.
	 */
	public List<DBData> fromJsonArray(JSONArray json_array)
	{
		List<DBData> results = new ArrayList<DBData>();

		// A null or empty array stops here with an empty list, so callers such as Cache.setDBData
		// get a valid list to clear and fill.
		if(json_array == null || json_array.length() < 1)
		{
			return results;
		}

		switch(this)
		{
			// USER, CURRENT_DEVICE_GROUP and INFO are single objects, so an array for them gives
			// an empty list. ZIPCODE_INFO, DEVICE_SUB, LAST_WATERING and LAST_SYNC have no case
			// and also give an empty list.
			case USER:                
			case CURRENT_DEVICE_GROUP:break;
			case DEVICE_GROUP:        results.addAll(DeviceGroup.fromJsonArray(json_array));
									  break;
			case DEVICE:              results.addAll(Device.fromJsonArray(json_array));
									  break;
			case ZONE:                results.addAll(Zone.fromJsonArray(json_array));
									  break;
			case SCHEDULE:            results.addAll(Schedule.fromJsonArray(json_array));
									  break;
			case PROGRAM:             results.addAll(Program.fromJsonArray(json_array));
									  break;
			case CONSTRAINT:          results.addAll(Constraint.fromJsonArray(json_array));
									  break;
			case SENSOR:              results.addAll(Sensor.fromJsonArray(json_array));
									  break;
			case WEATHER:             results.addAll(Weather.fromJsonArray(json_array));
									  break;
			case REGULATION:          results.addAll(Regulation.fromJsonArray(json_array));
									  break;
			case EVENT:               results.addAll(Event.fromJsonArray(json_array));
									  break;
			case SHARE:               results.addAll(Share.fromJsonArray(json_array));
									  break;
			case INFO:           	  break;
			case NOTIFICATION:        results.addAll(Notification.fromJsonArray(json_array));
									  break;
			case HUB:                 results.addAll(Hub.fromJsonArray(json_array));
									  break;
			case ALL_SENSORS:         results.addAll(Sensor.fromJsonArray(json_array));
									  break;
			case STATISTIC:           results.addAll(Statistic.fromJsonArray(json_array));
									  break;
			case RESTRICTION:         results.addAll(RestrictionStatus.fromJsonArray(json_array));
									  break;
			case WEATHER_CONSTRAINT:  results.addAll(WeatherConstraint.fromJsonArray(json_array));
									  break;
		}
		return results;
	}

}
