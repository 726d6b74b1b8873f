/*
 * Keeps a process-wide, in-memory copy of server data: one user, the current group, an info
 * object, a current hub, and one list of DBData for each DBTypes kind that has storage. load
 * parses a server JSON snapshot and hands each parsed array to setDBData, which swaps a list's
 * contents in place and, for schedules, rebuilds the per-day schedule map. Getters return clones,
 * and add and update store clones, so objects that callers hold never alias cached entries.
 * findPos locates an entry by id for update and destroy, and getDBData maps a kind to its backing
 * list. The read-write lock is taken only by load (write) and getSensors (read).
 */
package com.teldevio.home.serverAPI;

import android.text.TextUtils;
import android.util.Log;

import com.teldevio.home.SpriteConfig;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DBData;
import com.teldevio.home.spriteData.DateTime;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Event;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Weather;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.LogTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cache
{
	
	private static final String TAG = "Cache";

	/**
	 * Held in write mode for the whole of load and in read mode by getSensors; the other accessors
	 * do not take it.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Set true when load begins and false by clearCache.
	 */
	private static boolean valid = false;
	/**
	 * This class only ever sets these public flags to false, in clearCache and
	 * clearSchedulesAndEvents; setting them true is left to outside code.
	 */
	public static boolean validSchedule = false;
	public static boolean validEvent = false;
	
	/**
	 * The single objects start as fresh empty instances; clearCache, load and update replace them
	 * with new objects instead of changing them in place.
	 */
	private static User                  user                  = new User();
	private static CurrentDeviceGroup    currentDeviceGroup    = new CurrentDeviceGroup();
	private static Info                  info 				   = new Info();
	private static Hub                   currentHub            = new Hub();
	
	/**
	 * Copy-on-write lists let a loop over devices or groups keep reading a stable snapshot while
	 * the contents are replaced; every other list is a plain ArrayList.
	 */
	private static List<DBData> deviceGroups          		   = new CopyOnWriteArrayList<DBData>();
	private static List<DBData> devices               		   = new CopyOnWriteArrayList<DBData>();
	private static List<DBData> shares                		   = new ArrayList<DBData>();
	private static List<DBData> zones                 		   = new ArrayList<DBData>();
	private static List<DBData> programs              		   = new ArrayList<DBData>();
	private static List<DBData> constraints    			 	   = new ArrayList<DBData>();
	private static List<DBData> regulations           		   = new ArrayList<DBData>();
	private static List<DBData> weathers           		       = new ArrayList<DBData>();
	private static List<DBData> sensors   				 	   = new ArrayList<DBData>();
	private static List<DBData> schedules				 	   = new ArrayList<DBData>();
	private static List<DBData> events					 	   = new ArrayList<DBData>();
	private static List<DBData> hubs                           = new ArrayList<DBData>();
	/**
	 * Filled from the top-level "sensors" array, while sensors is filled from the "sensors" array
	 * inside the current group, so the two lists can differ.
	 */
	private static List<DBData> allSensors                     = new ArrayList<>();

	/**
	 * Keyed by each schedule's local_date formatted as yyyy-MM-dd; each list holds clones and is
	 * rebuilt whenever SCHEDULE data is set.
	 */
	private static Map<String, List<Schedule>> daySchedulesMap  = new HashMap<>();

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void clearCache()
	{
		// Resets every single object, empties every list and the day map, and lowers all three
		// flags, without taking the lock.
		user                  = new User();
		currentDeviceGroup    = new CurrentDeviceGroup();
		info				  = new Info();
		currentHub            = new Hub();
		
		deviceGroups.clear();
		devices.clear();
		hubs.clear();
		allSensors.clear();
		daySchedulesMap.clear();
		zones.clear();
		programs.clear();
		constraints.clear();
		sensors.clear();
		regulations.clear();
		weathers.clear();
		shares.clear();
		schedules.clear();
		events.clear();
		
		validEvent = false;
		validSchedule = false;
		valid = false;
	}

	/**
	 * Top-level user, current_group, groups, hubs and sensors are read first. Each kind is then
	 * looked up inside current_group by its plural key, so a "hubs" or "device_groups" array found
	 * there replaces what the top-level array set. A kind whose key is absent keeps its earlier
	 * contents.
	 */
	public static void load(JSONObject json_object)
	{
		// The finally block releases the write lock even when a parser throws partway through.
		lock.writeLock().lock();
		try
		{
			valid = true;

			JSONObject j_user = json_object.optJSONObject("user");
			// An empty object {} is skipped, so a blank user does not replace the cached one.
			if(j_user != null && j_user.length() > 0)
			{
				user              = User.fromJson(j_user.toString());
			}
			
			JSONObject j_group = json_object.optJSONObject("current_group");
			if(j_group != null && j_group.length() > 0)
			{
				currentDeviceGroup    = CurrentDeviceGroup.fromJson(j_group.toString());
			}

			JSONArray j_groups = json_object.optJSONArray("groups");
			// A missing array leaves the list as it was, but an empty array clears it, because
			// setDBData clears before adding.
			if(j_groups != null)
			{
				setDBData(DBTypes.DEVICE_GROUP, DBTypes.DEVICE_GROUP.fromJsonArray(j_groups));
			}

			JSONArray j_array = json_object.optJSONArray("hubs");
			if(j_array != null)
			{
				setDBData(DBTypes.HUB, DBTypes.HUB.fromJsonArray(j_array));
			}

			JSONArray j_all_sensors = json_object.optJSONArray("sensors");
			if(j_all_sensors != null)
			{
				setDBData(DBTypes.ALL_SENSORS, DBTypes.ALL_SENSORS.fromJsonArray(j_all_sensors));
			}

			// Per-type data lives inside the current group object
			if(j_group == null) return;
			// Every constant is tried, including kinds with no storage; setDBData ignores those.
			// For example, ZONE reads the "zones" array and SCHEDULE reads "schedules", which also
			// rebuilds the day map.
			for(DBTypes db_types : DBTypes.values())
			{
				String plural_key = db_types.plural_key();
				if(TextUtils.isEmpty(plural_key)) continue;
				// "info" is the only key holding an object rather than an array, and plural_key
				// returns it unchanged.
				if(plural_key.equals("info"))
				{
					JSONObject j_info = j_group.optJSONObject(plural_key);
					if(j_info != null)
					{
						info = Info.fromJson(j_info.toString());
					}
				}
				else
				{
					JSONArray j_data = j_group.optJSONArray(plural_key);
					if(j_data != null)
					{
						setDBData(db_types, db_types.fromJsonArray(j_data));

						if(SpriteConfig.debug_server)
						{
							LogTag.showLogCompletion(TAG, plural_key + ":" + j_data.toString());
						}
					}
				}
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Empties only schedules and events and lowers their flags; daySchedulesMap keeps its contents
	 * until the next SCHEDULE load.
	 */
	public static void clearSchedulesAndEvents()
	{
		schedules.clear();
		events.clear();

		validEvent = false;
		validSchedule = false;
	}

	/**
	 * Goes through setDBData, so daySchedulesMap is rebuilt too; a null or empty array empties
	 * both.
	 */
	public static void loadSchedules(JSONArray j_schedules)
	{
		setDBData(DBTypes.SCHEDULE, DBTypes.SCHEDULE.fromJsonArray(j_schedules));
	}
	/**
	 * Replaces events the same way; events have no derived map.
	 */
	public static void loadEvents(JSONArray j_events)
	{
		setDBData(DBTypes.EVENT, DBTypes.EVENT.fromJsonArray(j_events));
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static User getUser()
	{
		// A clone, so callers can edit the result without changing the cache.
		return (User)user.clone();
	}
	public static CurrentDeviceGroup getCurrentDeviceGroup()
	{
		return (CurrentDeviceGroup)currentDeviceGroup.clone();
	}

	public static Info getInfo()
	{
		return (Info)info.clone();
	}
	/**
	 * Each list getter builds a new ArrayList of clones sized to the current list; an empty cache
	 * gives an empty list, not null.
	 */
	public static List<DeviceGroup> getDeviceGroups()
	{
		List<DeviceGroup> result = new ArrayList<>(deviceGroups.size());
		for(DBData db_data : deviceGroups)
		{
			result.add((DeviceGroup)db_data.clone());
		}
		return result;
	}
	public static List<Device> getDevices()
	{
		List<Device> result = new ArrayList<>(devices.size());
		for(DBData db_data : devices)
		{
			result.add((Device)db_data.clone());
		}
		return result;
	}
	public static List<Zone> getZones()
	{
		List<Zone> result = new ArrayList<>(zones.size());
		for(DBData db_data : zones)
		{
			result.add((Zone)db_data.clone());
		}
		return result;
	}
	public static List<Hub> getHubs()
	{
		List<Hub> result = new ArrayList<>(hubs.size());
		for(DBData db_data : hubs)
		{
			result.add((Hub)db_data.clone());
		}
		return result;
	}
	/**
	 * Linear search by id; the first match is cloned and returned, otherwise the miss is logged
	 * and null is returned.
	 */
	public static Hub getHub(long hub_id)
	{
		for(DBData db_data : hubs)
		{
			if(db_data.id == hub_id)
			{
				return (Hub)db_data.clone();
			}
		}
		Log.i(TAG, "hub not found: " + hub_id);
		return null;
	}
	public static void setAsCurrentHub(Hub hub)
	{
		// Stores the caller's object itself rather than a clone, so later edits by the caller show
		// through.
		currentHub = hub;
	}
	/**
	 * Returns the top-level sensors, unlike getSensors, which returns the current group's sensors.
	 */
	public static List<Sensor> getAllSensors()
	{
		List<Sensor> result = new ArrayList<>(allSensors.size());
		for(DBData db_data : allSensors)
		{
			result.add((Sensor)db_data.clone());
		}
		return result;
	}
	public static List<Sensor> getSensors()
	{
		// The only list getter that takes the read lock, so it waits while load holds the write
		// lock.
		lock.readLock().lock();
		try
		{
			List<Sensor> result = new ArrayList<>(sensors.size());
			for(DBData db_data : sensors)
			{
				result.add((Sensor)db_data.clone());
			}
			return result;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	public static List<Weather> getWeathers()
	{
		List<Weather> result = new ArrayList<>(weathers.size());
		for(DBData db_data : weathers)
		{
			result.add((Weather)db_data.clone());
		}
		return result;
	}
	
	public static List<Program> getPrograms()
	{
		List<Program> result = new ArrayList<>(programs.size());
		for(DBData db_data : programs)
		{
			result.add((Program)db_data.clone());
		}
		return result;
	}
	
	public static List<Constraint> getConstraints()
	{
		List<Constraint> result = new ArrayList<>(constraints.size());
		for(DBData db_data : constraints)
		{
			result.add((Constraint)db_data.clone());
		}
		return result;
	}
	
	public static List<Share> getShares()
	{
		List<Share> result = new ArrayList<>(shares.size());
		for(DBData db_data : shares)
		{
			result.add((Share)db_data.clone());
		}
		return result;
	}
	public static List<Event> getEvents()
	{
		List<Event> result = new ArrayList<Event>(events.size());
		for(DBData db_data : events)
		{
			result.add((Event)db_data.clone());
		}
		return result;
	}
	public static List<Schedule> getSchedules()
	{
		List<Schedule> result = new ArrayList<Schedule>(schedules.size());
		for(DBData db_data : schedules)
		{
			result.add((Schedule)db_data.clone());
		}
		return result;
	}
	public static Map<String, List<Schedule>> getDaySchedulesMap()
	{
        // Returns the live map rather than a copy; its lists already hold clones made by
        // buildDaySchedules.
        return daySchedulesMap;
    }
	/**
	 * Groups schedules by local day: two schedules on the same local date share one key and go
	 * into one list, in their order in schedules.
	 */
	private static void buildDaySchedules()
	{
		daySchedulesMap.clear();
		for (DBData db_data : schedules)
		{
			// The cast needs every entry in schedules to be a Schedule.
			Schedule schedule = (Schedule)db_data;
			String dayKey = DateStringUtil.getDateString("yyyy-MM-dd", schedule.local_date);
			// Creates the day's list when the first schedule for that day appears.
			if(daySchedulesMap.get(dayKey) == null)
			{
				daySchedulesMap.put(dayKey, new ArrayList<Schedule>());
			}
			daySchedulesMap.get(dayKey).add((Schedule)schedule.clone());
		}
	}
	public static List<Regulation> getRegulations()
	{
		List<Regulation> result = new ArrayList<Regulation>(regulations.size());
		for(DBData db_data : regulations)
		{
			result.add((Regulation)db_data.clone());
		}
		return result;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Device getDevice(long device_id)
	{
		// Same id search as getHub, over devices.
		for(DBData db_data : devices)
		{
			if(db_data.id == device_id)
			{
				return (Device)db_data.clone();
			}
		}
		Log.i(TAG, "device not found: " + device_id);
		return null;
	}
	/**
	 * For list kinds, returns the index of the first entry whose id equals db_value.id, or -1. For
	 * example, device ids 5, 9, 12 with db_value.id 9 give 1. USER and CURRENT_DEVICE_GROUP
	 * compare against the single object and give 0 or -1, while other kinds with no storage search
	 * an empty list and give -1.
	 */
	public static int findPos(DBTypes db_types, DBData db_value)
	{
		if(db_types == DBTypes.USER)
		{
			return (user.id == db_value.id) ? 0 : -1;
		}
		if(db_types == DBTypes.CURRENT_DEVICE_GROUP)
		{
			return (currentDeviceGroup.id == db_value.id) ? 0 : -1;
		}

		List<DBData> db_datas = getDBData(db_types);
		for(int i=0; i<db_datas.size(); i++)
		{
			DBData db_data = db_datas.get(i);
			if(db_data.id == db_value.id)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Single-object kinds ignore pos. For list kinds an out-of-range pos, including -1 from
	 * findPos, returns null instead of throwing.
	 */
	public static DBData get(DBTypes db_types, int pos)
	{
		if(db_types == DBTypes.USER)
		{
			return user.clone();
		}
		if(db_types == DBTypes.INFO)
		{
			return info.clone();
		}
		if(db_types == DBTypes.CURRENT_DEVICE_GROUP)
		{
			return currentDeviceGroup.clone();
		}
		List<DBData> db_datas = getDBData(db_types);
		if(pos < 0 || pos >= db_datas.size())
		{
 			return null;
		}
		return db_datas.get(pos).clone();
	}
	
	/**
	 * Inserts a clone at pos, and pos -1 or any pos past the end appends. With size 3, pos 3
	 * inserts at the end through add(pos, ...), while pos 7 falls back to add. For kinds without
	 * storage the item lands in a list that is discarded.
	 */
	public static void add(DBTypes db_types, DBData db_data, int pos)
	{
		List<DBData> db_datas = getDBData(db_types);
		if(pos < 0 || pos > db_datas.size())
		{
			db_datas.add(db_data.clone());
		}
		else
		{
			db_datas.add(pos, db_data.clone());
		}
	}
	
	/**
	 * Single-object kinds are replaced by a clone. LAST_SYNC writes one cloned DateTime onto every
	 * cached Device. Other kinds replace the entry with a matching id by a clone and return false
	 * when no id matches.
	 */
	public static boolean update(DBTypes db_types, DBData db_data)
	{
		if(db_types == DBTypes.USER)
		{
			user = (User)db_data.clone();
			return true;
		}
		if(db_types == DBTypes.CURRENT_DEVICE_GROUP)
		{
			currentDeviceGroup = (CurrentDeviceGroup)db_data.clone();
			return true;
		}
		if(db_types == DBTypes.INFO)
		{
			info = (Info)db_data.clone();
			return true;
		}
		if(db_types == DBTypes.LAST_SYNC)
		{
			DateTime last_sync = (DateTime)db_data.clone();
			for(DBData db_type_data : devices)
			{
				if(db_type_data instanceof Device)
				{
					Device device = (Device)db_type_data;
					// Changes cached devices in place, and all of them share the same DateTime
					// instance.
					device.last_sync = last_sync;
				}
			}
			return true;
		}

		int pos = findPos(db_types, db_data);
		if(pos >= 0)
		{
			List<DBData> db_datas = getDBData(db_types);
			db_datas.set(pos, db_data.clone());
			return true;
		}
		return false;
	}

	/**
	 * Only LAST_WATERING changes anything: the cloned DateTime becomes last_run on the device
	 * whose id is id and on every zone whose device_id is id. Other kinds leave the cache
	 * unchanged.
	 */
	public static boolean updateWithID(DBTypes db_types, DBData db_data, long id)
	{

		if(db_types == DBTypes.LAST_WATERING)
		{
			DateTime extra = (DateTime)db_data.clone();
			for(DBData data : devices)
			{
				if(data instanceof Device)
				{
					Device device = (Device)data;
					if(device.id == id)
					{
						device.last_run = extra;
					}
				}
			}
			for (DBData data : zones)
			{
				if(data instanceof Zone)
				{
					Zone zone = (Zone)data;
					if(zone.device_id == id)
					{
						zone.last_run = extra;
					}
				}
			}
			return true;
		}

		return true;
	}
	public static boolean destroy(DBTypes db_types, DBData db_data)
	{
		// Removes the entry at the index findPos finds; returns false when no entry matches.
		int pos = findPos(db_types, db_data);
		if(pos >= 0)
		{
			List<DBData> db_datas = getDBData(db_types);
			db_datas.remove(pos);
			return true;
		}
		return false;
	}
	
	/**
	 * Builds debug text: the user and the current group, then each kind's plural key and list with
	 * no separator between kinds, so kinds without storage print as [].
	 */
	public static String description()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("Data: \n");
		buffer.append(DBTypes.USER.singular_key()).append(":").append(user).append("\n");
		buffer.append(DBTypes.CURRENT_DEVICE_GROUP.singular_key()).append(":").append(currentDeviceGroup).append("\n");
		
		for(DBTypes db_types : DBTypes.values())
		{
			List<DBData> db_datas = getDBData(db_types);
			buffer.append(db_types.plural_key()).append(":").append(db_datas);
		}
		return buffer.toString();
	}
	
	/**
	 * Kinds without a backing list get a new empty ArrayList on each call, so writes to it are not
	 * kept.
	 */
	private static List<DBData> getDBData(DBTypes db_types)
	{
		switch(db_types)
		{
			case USER        		 : return new ArrayList<DBData>(); 
			case DEVICE      		 : return devices;
			case DEVICE_GROUP		 : return deviceGroups;
			case CURRENT_DEVICE_GROUP: return new ArrayList<DBData>();
			case INFO				 : return new ArrayList<DBData>();
			case STATISTIC			 : return new ArrayList<DBData>();
			case ZONE        		 : return zones;
			case SCHEDULE    		 : return schedules;
			case PROGRAM     		 : return programs;
			case CONSTRAINT  		 : return constraints;
			case SENSOR      		 : return sensors;
			case EVENT       		 : return events;
			case REGULATION  		 : return regulations;
			case WEATHER     		 : return weathers;
			case SHARE       		 : return shares;
			case HUB       		     : return hubs;
			case ALL_SENSORS     	 : return allSensors;
		}
		return new ArrayList<DBData>();
	}

	/**
	 * Replaces a list's contents in place with clear then addAll, so the static list objects are
	 * never swapped out. Entries are stored as given, not cloned, and kinds missing from the
	 * switch are ignored.
	 */
	private static void setDBData(DBTypes db_types, List<DBData> db_data)
	{
		switch(db_types)
		{
			case DEVICE      		 : devices.clear();
									   devices.addAll(db_data);
									   break;
			case DEVICE_GROUP		 : deviceGroups.clear();
									   deviceGroups.addAll(db_data);
									   break;
			case ZONE        		 : zones.clear();
									   zones.addAll(db_data);
				   					   break;
			case SCHEDULE    		 : schedules.clear();
									   schedules.addAll(db_data);
									   // Must follow addAll, since buildDaySchedules reads the new
									   // schedules.
									   buildDaySchedules();
									   break;
			case PROGRAM     		 : programs.clear();
									   programs.addAll(db_data);
	   								   break;
			case CONSTRAINT  		 : constraints.clear();
									   constraints.addAll(db_data);
       							       break;
			case SENSOR      		 : sensors.clear();
									   sensors.addAll(db_data);
       								   break;
			case EVENT       		 : events.clear();
									   events.addAll(db_data);
       								   break;
			case REGULATION  		 : regulations.clear();
									   regulations.addAll(db_data);
       								   break;
			case WEATHER     		 : weathers.clear();
									   weathers.addAll(db_data);
       								   break;
			case SHARE       		 : shares.clear();
									   shares.addAll(db_data);
       								   break;
			case HUB       		     : hubs.clear();
									   hubs.addAll(db_data);
									   break;
			case ALL_SENSORS     	 : allSensors.clear();
									   allSensors.addAll(db_data);
		}
	}

}
