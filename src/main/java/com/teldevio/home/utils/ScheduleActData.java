/*
 * Turns one Schedule or Event record into display values for a list row: zone name, status
 * drawable, a numeric type code from StrScheduleType, start and end dates, duration and water
 * volume. setScheduleInfo runs the private setters in a fixed order, and each setter branches on
 * whether the DBData is a Schedule or an Event; any other DBData subtype changes nothing. Results
 * for a Schedule depend on the moment of the call, because calTimeStatus is evaluated against new
 * Date(). Fields are never reset, so a reused instance keeps the previous record's values wherever
 * a branch assigns nothing.
 */
package com.teldevio.home.utils;

import android.content.Context;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DBData;
import com.teldevio.home.spriteData.Event;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Zone;

import java.util.Date;

/** 
 * Collects the information of schedules and events.
 */
public class ScheduleActData {
	
	/**
	 * Codes returned by getScheduleType. The numbers do not follow declaration order, and 0
	 * belongs to no constant, so on a fresh instance a record that matches no case leaves
	 * scheduleType at 0.
	 */
	public enum StrScheduleType{
		UnexecutedSmart(1),
		ExecutedProgram(2),
		ExecutedManual(3),
		ExecutedSmart(4),
		UnexecutedProgram(5),
		WateringSmart(6),
		WateringProgram(7),
		WateringManual(8),
		UserConstraint(9),
		SysWeather(10),
		Regulation(11),
		UserWeather(12),
		UserMoisture(13),
		SysMoisture(14),
		UnexecutedManual(15);
		
		private int value = 0;  
		  
	    private StrScheduleType(int value) {    //  must be private
	        this.value = value;  
	    }  
	    public int toValue() {return value; }  
	  

	}

	String scheduleZoneName;
	int scheduleTypeImage;
	int scheduleType;
	/**
	 * -1 is the value kept when the record supplies nothing. Only schedules set waterVolume, so on
	 * a fresh instance it stays -1 for events.
	 */
	int durationTime = -1;
	int waterVolume = -1;
	/**
	 * Starts as the construction time and is overwritten by setDurationTime with the record's
	 * start time.
	 */
	Date dateLocation = new Date();
	String localTime;
	Date dateStartTime;
	Date dateEndTime;
	Context context;
	
	public ScheduleActData(Context context){
		this.context = context;
	}
	
	public void setScheduleInfo(DBData dBData){
		setScheduleZoneName(dBData);
		setScheduleTypeImage(dBData);
		setScheduleType(dBData);
		setScheduleDate(dBData);
		setDurationTime(dBData);
		setWaterVolume(dBData);
	}

	private void setScheduleTypeImage(DBData dBData){
		if(dBData instanceof Schedule) {
			setScheduleTypeImage((Schedule) dBData);
		} else if(dBData instanceof Event){
			setEventTypeImage((Event)dBData);
		}
	}

	private void setDurationTime(DBData dBData){
		if(dBData instanceof Schedule) {
			Schedule schedule = (Schedule) dBData;
			// dateLocation is set here rather than in setScheduleDate, yet for both record kinds
			// it ends up equal to dateStartTime.
			dateLocation = schedule.local_start_time;
			durationTime = schedule.getSeconds();
		} else if(dBData instanceof Event){
			Event event = (Event)dBData;
			dateLocation = event.start_time;
			durationTime = event.getSeconds();
		}
	}

	private void setWaterVolume(DBData dBData){
		if(dBData instanceof Schedule) {
			Schedule schedule = (Schedule) dBData;
			// Rounds half up, so a volume of 12.5 gives 13 and 12.4 gives 12.
			waterVolume = Math.round(schedule.volume);
		}
	}


	private void setScheduleZoneName(DBData dBData){
		if(dBData instanceof Event){
			Event event = (Event) dBData;
			Zone zone = Zone.get(event.zone_id);
			// System weather and regulation events are labelled as covering all zones, with a
			// different label for a virtual device group. Other events use their zone's name, or
			// the all-zones label when the zone is not found.
			switch (event.reason_type){
			case SYS_WEATHER:
			case REGULATION:
				if (CurrentDeviceGroup.getCurrent().isVirtual())
					scheduleZoneName = context.getString(R.string.commonAllZones);
				else
					scheduleZoneName = context.getString(R.string.eventAllSmartZones);
				break;
			default:
				if(zone != null){
					scheduleZoneName = zone.getName();
				}
				else {
					scheduleZoneName = context.getString(R.string.commonAllZones);
				}
				break;
			}
		} else if(dBData instanceof Schedule){
			Schedule schedule = (Schedule) dBData;
			Zone zone = Zone.get(schedule.zone_id);
			// A schedule whose zone is not found leaves scheduleZoneName unchanged.
			if(zone != null){
				scheduleZoneName = zone.getName();
			}
		}
	}


	private void setEventTypeImage(Event event){
		switch (event.reason_type){
		case SYS_WEATHER:
			// A reason_id of -1 selects the winterization image and -2 the rain image; any other
			// id gets the wind image.
			if(event.reason_id == -1) {
				scheduleTypeImage = R.drawable.weather_winterization;
			} else if(event.reason_id == -2){
				scheduleTypeImage = R.drawable.new_weather_rain;
			} else {
				scheduleTypeImage = R.drawable.new_weather_wind;
			}
			break;
		case SYS_MOISTURE:
			scheduleTypeImage = R.drawable.event_moisture;
			break;
		case REGULATION:
			scheduleTypeImage = R.drawable.regulations;
			break;
		default:
			scheduleTypeImage = R.drawable.restrictions_imag;
			break;
		}
	}

	private void setScheduleTypeImage(Schedule schedule){
		Schedule.ScheduleStatus status = schedule.status;
		Schedule.ScheduleType source = schedule.source;
		// Evaluated against the current time, so the same schedule can map to a different image
		// later.
		Schedule.ScheduleTimeStatus timeStatus = schedule.calTimeStatus(new Date());
		switch (status){
			case EXECUTED:
				scheduleTypeImage = R.drawable.item_home_center_finish;
				break;
			case EXECUTING:
				if(timeStatus == Schedule.ScheduleTimeStatus.WATERING){
					scheduleTypeImage = R.drawable.watering_can;
				} else if(timeStatus == Schedule.ScheduleTimeStatus.WATERED){
					scheduleTypeImage = R.drawable.item_home_center_finish;
				} else {
					scheduleTypeImage = R.drawable.schedule_error;
				}
				break;
			case VALID:
				// A still-valid schedule whose time window has passed shows the network-error
				// image. Otherwise the image follows the source, and an unlisted source leaves the
				// previous image in place.
				if(timeStatus == Schedule.ScheduleTimeStatus.WATERED){
					scheduleTypeImage = R.drawable.schedule_error_with_network;
				} else {
					switch (source){
					case SMART:
						scheduleTypeImage = R.drawable.water_drop_big;
						break;
					case MANUAL:
						scheduleTypeImage = R.drawable.cell_phone;
						break;
					case FIX:
						scheduleTypeImage = R.drawable.programs_ima;
						break;
					default:
						break;
					}
				}
				break;
			default:
				scheduleTypeImage = R.drawable.schedule_error;
				break;
			}

	}

	private void setScheduleType(DBData dBData){
		if(dBData instanceof Schedule) {
			Schedule schedule = (Schedule) dBData;
			Schedule.ScheduleTimeStatus status = schedule.calTimeStatus(new Date());
			// Each source maps the time status to an executed, watering or unexecuted code; for
			// example, a SMART schedule that is currently WATERING gives WateringSmart, 6. A
			// source outside these three leaves scheduleType unchanged.
			if (schedule.source == Schedule.ScheduleType.FIX) {
				if (status == Schedule.ScheduleTimeStatus.WATERED) {
					scheduleType = StrScheduleType.ExecutedProgram.toValue();
				} else if (status == Schedule.ScheduleTimeStatus.WATERING) {
					scheduleType = StrScheduleType.WateringProgram.toValue();
				} else {
					scheduleType = StrScheduleType.UnexecutedProgram.toValue();
				}
			} else if (schedule.source == Schedule.ScheduleType.SMART) {
				if (status == Schedule.ScheduleTimeStatus.WATERED) {
					scheduleType = StrScheduleType.ExecutedSmart.toValue();
				} else if (status == Schedule.ScheduleTimeStatus.WATERING) {
					scheduleType = StrScheduleType.WateringSmart.toValue();
				} else {
					scheduleType = StrScheduleType.UnexecutedSmart.toValue();
				}
			} else if (schedule.source == Schedule.ScheduleType.MANUAL) {
				if (status == Schedule.ScheduleTimeStatus.WATERING) {
					scheduleType = StrScheduleType.WateringManual.toValue();
				} else if (status == Schedule.ScheduleTimeStatus.WATERED) {
					scheduleType = StrScheduleType.ExecutedManual.toValue();
				} else {
					scheduleType = StrScheduleType.UnexecutedManual.toValue();
				}
			}
		} else if(dBData instanceof Event){
			Event event = (Event)dBData;
			switch (event.reason_type){
			case USER_WEATHER:
				scheduleType = StrScheduleType.UserWeather.toValue();
				break;
			case USER_CONSTRAINT:
				scheduleType = StrScheduleType.UserConstraint.toValue();
				break;
			case SYS_WEATHER:
				scheduleType = StrScheduleType.SysWeather.toValue();
				break;
			case SYS_MOISTURE:
				scheduleType = StrScheduleType.SysMoisture.toValue();
				break;
			case REGULATION:
				scheduleType = StrScheduleType.Regulation.toValue();
			// Event reasons not listed above leave scheduleType unchanged.
			default:
				break;
			}
		}
		
	}
	
	
	private void setScheduleDate(DBData dBData){
		if(dBData instanceof Schedule) {
			Schedule schedule = (Schedule) dBData;
			dateStartTime = schedule.local_start_time;
			dateEndTime = schedule.local_end_time;
		} else if(dBData instanceof Event){
			Event event = (Event)dBData;
			dateStartTime = event.start_time;
			dateEndTime = event.end_time;
		}
	}
	
	
	public String getScheduleZoneName(){
		return scheduleZoneName;
	}
	
	public int getScheduleTypeImage(){
		return scheduleTypeImage;
	}
	
	public int getScheduleType(){
		return scheduleType;
	}
	
	public int getDurationTimes(){
		return durationTime;
	}
	
	public int getWaterVolumes(){
		return waterVolume;
	}
	
	public Date getDateLocations(){
		return dateLocation;
	}
	
	public String getScheduleLocalTime(){
		return localTime;
	}
	
	public Date getScheduleStartTime(){
		return dateStartTime;
	}
	
	public Date getScheduleEndTime(){
		return dateEndTime;
	}
}
