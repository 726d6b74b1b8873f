/*
 * Holds a location record that is turned to and from JSON through the inherited gson instance and
 * checked by validate before use. Validation requires a zipcode and a city, plus a state for US
 * addresses or a GPS position elsewhere, and throws a DataException with a numeric code for the
 * first rule that fails. The coordinates also decide whether pws_station_url returns a map link
 * centered on the position or the plain map page.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.teldevio.home.exception.DataException;

public class Address extends DBData {
    public String zipcode = "";
    public String country = "US";
    public String state = "";
    public String city = "";
    public String street = "";
    public float latitude = 0.0f;
    public float longitude = 0.0f;
    public String pws = "";

    public long sameLocationWithId = -1;
    public int wf_station_id = 0;
    public String wf_station_name = "";
    public int wf_device_id = 0;
    public String wf_device_name = "";

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Keys missing from the JSON keep the field defaults above, such as country "US", because Gson
     * builds the object through its no-arg constructor.
     */
    public static Address fromJson(String json) {
        return gson.fromJson(json, Address.class);
    }

    @Override
    public void validate() throws DataException {
        local_validate();
    }

    /**
     * Rules run in order and stop at the first failure, so an address missing both zipcode and
     * city reports code 1 only.
     */
    private void local_validate() throws DataException {
        if (TextUtils.isEmpty(zipcode))
            throw new DataException(DataException.DataError.InvalidPropertyError, 1, "Zipcode cannot be empty");

        // The state rule applies only to the exact string "US"; any other country, including "us",
        // falls to the GPS rule, which rejects only when both coordinates are exactly zero.
        if (country.equals("US")) {
            if (TextUtils.isEmpty(state))
                throw new DataException(DataException.DataError.InvalidPropertyError, 2, "State cannot be empty");
        } else {
            // Outside the US a GPS position is required instead of a state
            if (this.latitude == 0f && this.longitude == 0f)
                throw new DataException(DataException.DataError.InvalidPropertyError, 3, "GPS location not set");
        }

        if (TextUtils.isEmpty(city))
            throw new DataException(DataException.DataError.InvalidPropertyError, 4, "City cannot be empty");
    }

    public String pws_station_url() {
        // Both coordinates must be non-zero here, while validate accepts a single zero: latitude 0
        // with longitude 10 passes validation but yields the link without coordinates.
        if (this.latitude != 0f && this.longitude != 0f)
            return "https://www.wunderground.com/wundermap?lat="+latitude+"&lon="+longitude+"&zoom=15";
        else
            return "https://www.wunderground.com/wundermap";
    }

    @Override
    public String toString() {
        return "Address{" +
                "zipcode='" + zipcode + '\'' +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", pws='" + pws + '\'' +
                ", sameLocationWithId=" + sameLocationWithId +
                ", wfStationId=" + wf_station_id +
                ", wfStationName=" + wf_station_name + '\'' +
                ", wfDeviceId=" + wf_device_id +
                ", wfDeviceName=" + wf_device_name + '\'' +
                '}';
    }
}
