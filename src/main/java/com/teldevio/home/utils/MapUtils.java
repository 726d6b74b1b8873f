/*
 * Provides location helpers: reading the device's last known position, sending a reverse-geocoding
 * request for a coordinate pair, parsing the geocoding JSON reply into a LocationInfo, and
 * computing great-circle distance. getLocationInfo only sends the request, and the caller's
 * listener receives the JSONObject, which can then be passed to getLocationInfoFromJson. The
 * distance helpers are pure arithmetic and share only the EARTH_RADIUS constant, which is in
 * kilometres.
 */
package com.teldevio.home.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.LocationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {
	private static final String GEO_URL = "/maps/api/geocode/json";
	/**
	 * Earth radius in kilometres; getDistance multiplies the central angle by it and converts the
	 * rounded result to metres.
	 */
	private static double EARTH_RADIUS = 6378.137;
	private static final String TAG = "MapUtils";
	
	@SuppressLint("MissingPermission")
    public static Location getLocation(Context context){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setCostAllowed(false);

		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// The second argument limits the choice to enabled providers, so with fine accuracy and no
		// cost allowed this can be null, and then the method returns null.
		String provider = locationManager.getBestProvider(criteria, true);
		if(provider != null) {
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				Location cgeekLocation = null;
				try {
					// Returns null when the provider has no cached fix; any exception is logged
					// and null is returned as well.
					cgeekLocation = locationManager.getLastKnownLocation(provider);
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				return cgeekLocation;
			}
			
		}
		return null;
	}
	
	public static void getLocationInfo(Context context, float latitude, float longitude, Response.Listener<JSONObject> listener, Response.ErrorListener error){
		String key = context.getString(R.string.google_maps_key);
		String latlng = latitude + "," + longitude;
		// The coordinates are joined as "lat,lng" using float-to-string conversion, so 40.5f and
		// -74.25f give latlng=40.5,-74.25.
		String url = SpriteConfig.geocodeDomain + GEO_URL + "?latlng=" + latlng + "&key=" + key;
		ServerConnection.makeDeviceOrSensorRequest(Method.GET,
		        url, null, listener,
		        error);
	}
	
	public static LocationInfo getLocationInfoFromJson(JSONObject result){
		LocationInfo locationInfo = new LocationInfo();
		try {
			JSONArray resultArray = result.getJSONArray("results");
			// Only the first result is read; an empty results array throws JSONException, which is
			// caught below and leaves an empty LocationInfo.
			JSONObject resultObject = resultArray.getJSONObject(0);
			JSONArray addressArray = resultObject.getJSONArray("address_components");
			for(int index = 0; index < addressArray.length(); index++){
				JSONObject addressObject = addressArray.getJSONObject(index);
				JSONArray addressType = addressObject.getJSONArray("types");
				// postal_code is matched only as the first type, while the later checks search the
				// whole serialized types array; the first check that matches wins because each
				// branch continues.
				if(addressType.getString(0).equals("postal_code")){
					locationInfo.zipcode = addressObject.getString("short_name");
					continue;
				}
				if(addressType.toString().contains("country")){
					locationInfo.country = addressObject.getString("short_name");
					continue;
				}
				if(addressType.toString().contains("administrative_area_level_1")){
					locationInfo.state = addressObject.getString("short_name");
					continue;
				}
				if(addressType.toString().contains("sublocality_level_1")){
					locationInfo.city = addressObject.getString("short_name");
					continue;
				}
				if(addressType.toString().contains("route")){
					locationInfo.route = addressObject.getString("short_name");
					continue;
				}
				if(addressType.toString().contains("street_number")){
					locationInfo.number = addressObject.getString("short_name");
					continue;
				}
			}
		} catch (JSONException e){
			// Fields filled before a parse failure are kept in the returned object.
			Log.e(TAG, e.toString());
		}
		
		return locationInfo;
	}
	
	/**
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return The distance between two locations, the unit is m.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2){
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine formula: s is the central angle in radians. For example, (0,0) to (1,0) gives
		// s ≈ 0.0174533, and multiplying by 6378.137 gives ≈ 111.319492 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2), 2) + 
		Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b/2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimals in kilometres before converting, so the example becomes 111.3195
		// km and the method returns 111319.5 m, a resolution of 0.1 m.
		s = Math.round(s * 10000) / 10000.0;
		s = s * 1000;
		return s;
	}
	
	private static double rad(double d){
		return d * Math.PI / 180.0;
	}

}
