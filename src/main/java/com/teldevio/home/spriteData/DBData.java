/*
 * Base for stored records: holds a record id (-1 until set) and a list of filter keys, and builds
 * partial JSON objects from the records' toJson output. toDiffJson keeps the fields that
 * SpriteUtils.getChangedField reports. toDiff walks this record's JSON key by key against a target
 * and recurses into nested objects through the JSONObject overload. excludedFilter keeps only the
 * listed keys of another record. Each call parses the JSON string again, and parse failures are
 * logged, returning what was built so far.
 */
package com.teldevio.home.spriteData;

import android.util.Log;

import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.utils.SpriteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DBData extends SpriteData implements Cloneable{
    public long id = -1;
    /**
     * Starts empty. setFilterList appends to it and never replaces it, so repeated calls pile up
     * entries, duplicates included.
     */
    public List<String> filterList = new ArrayList<>();

    public void setFilterList(String[] filterArrs) {
        filterList.addAll(Arrays.asList(filterArrs));
    }

    public abstract void validate() throws SpriteException;

    public DBData clone() {
        DBData ob = null;
        try {
             // If super.clone throws CloneNotSupportedException, the trace is printed and null is
             // returned, so callers can get null.
             ob = (DBData) super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return ob;
    }

    /**
     * Target goes first to getChangedField, but every value comes from this record. Example: if
     * "name" is reported, the result is {"name": <this record's name>}. If a reported field is
     * missing from this record's JSON, get throws, and only the fields put before it are returned.
     */
    public JSONObject toDiffJson(DBData target) {
        List<String> fields = SpriteUtils.getChangedField(target, this);
        String json = toJson();
        JSONObject changedObject = new JSONObject();
        try {
            JSONObject allJson = new JSONObject(json);
            for(String f : fields) {
                changedObject.put(f, allJson.get(f));
            }

        } catch (JSONException e) {
            Log.e("DBData", "toDiffJson error: " + e.toString());
        }
        return changedObject;
    }

    /**
     * Values are always taken from this record. Keys that exist only in target are never visited,
     * because only this record's keys are iterated.
     */
    public JSONObject toDiff(DBData target) {
        String json = toJson();
        String nxtJson = target.toJson();
        JSONObject changedObject = new JSONObject();
        JSONObject child = null;
        try {
            JSONObject jo = new JSONObject(json);
            JSONObject jo2 = new JSONObject(nxtJson);
            Iterator<String> objectKeys = jo.keys();
            while (objectKeys.hasNext()) {
                String key = objectKeys.next();
                // getString gives the string form of any value, nested objects included. hasLower
                // then tests it for braces, and optJSONObject confirms it is really an object. A
                // plain string holding braces is therefore still compared whole.
                String value = jo.getString(key);
                if (key.equals("plant_species")) {
                    // plant_species and current_watering_schedules are copied whole, without being
                    // compared to target.
                    changedObject.put(key, jo.get(key));
                } else if (key.equals("current_watering_schedules")) {
                    changedObject.put(key, jo.get(key));
                }else {
                    if (hasLower(value) && jo.optJSONObject(key) != null) {
                        try {
                            child = toDiff(jo.optJSONObject(key), jo2.optJSONObject(key));
                            if (child.length() > 0) {
                                changedObject.put(key, child);
                            }
                        } catch (Exception e) {
                            // An exception from the nested diff, such as a NullPointerException
                            // when target has no object under this key, is printed here. The key
                            // is then left out.
                            System.out.println(e);
                        }
                    }else{
                        try {
                            // If target lacks this key, jo2.get throws JSONException, which is
                            // caught below. As a result, keys present only in this record are
                            // never reported.
                            if (!SpriteUtils.sameObject(jo2.get(key), jo.get(key))) {
                                changedObject.put(key, jo.get(key));
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("DBData", "toDiff error: "+e.toString());
        }
        return changedObject;
    }
    /**
     * There is no catch per key here. A JSONException, for example a key missing from jo2, ends
     * the whole loop and returns a partial result. Other exceptions reach the caller.
     * active_windows is copied whole.
     */
    public JSONObject toDiff(JSONObject jo, JSONObject jo2) {
        JSONObject changedObject = new JSONObject();
        JSONObject child = null;
        try {
            Iterator<String> objectKeys = jo.keys();
            while (objectKeys.hasNext()) {
                String key = objectKeys.next();
                String value = jo.getString(key);
                if(key.equals("active_windows")){
                    changedObject.put(key, jo.get(key));
                }else{
                    if(hasLower(value) && jo.optJSONObject(key) != null) {
                        child = toDiff(jo.optJSONObject(key),jo2.optJSONObject(key));
                        if(child.length()>0){
                            changedObject.put(key, child);
                        }
                    }else{
                        if(!SpriteUtils.sameObject(jo2.get(key), jo.get(key))){
                            changedObject.put(key, jo.get(key));
                        }
                    }
                }

            }

        } catch (JSONException e) {
            Log.e("DBData", "toDiff error: "+e.toString());
        }
        return changedObject;
    }

    /**
     * Returns true when both braces appear anywhere in the string. For example, "a{b}c" gives
     * true, "{" alone gives false, and null or "" gives false.
     */
    public static boolean hasLower(String str){
        if(str==null || "".equals(str))
            return false;
        if(str.contains("{") && str.contains("}")){
            return true;
        }
        return false;
    }
    /**
     * The filterList parameter hides the field of the same name. Example: with list ["name"] and
     * target JSON {"name":"A","id":3}, the result is {"name":"A"}. An empty list, or a parse
     * failure, returns target's full JSON.
     */
    public String excludedFilter(DBData target,List<String> filterList){
        JSONObject changedObject = new JSONObject();
        String json = target.toJson();
        if(filterList.size()>0){
            try {
                JSONObject jo = new JSONObject(json);
                Iterator<String> objectKeys = jo.keys();
                while (objectKeys.hasNext()) {
                    String key = objectKeys.next();
                    if (filterList.contains(key)) {
                        changedObject.put(key, jo.get(key));
                    }
                }
                return changedObject.toString();
            } catch (JSONException e) {
                Log.e("DBData", "excludedFilter error: "+e.toString());
            }
        }
        return target.toJson();
    }


}
