/*
 * Holds the server's answer on whether an update is needed, along with its url and version, parsed
 * with the shared Gson. need_update is a boxed Boolean, so it can be null after parsing, and a
 * caller that unboxes it must check for null first.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateSetting extends DBData {


  public Boolean need_update = false;
  public String url = "";
  public String version = "";

  public UpdateSetting() {

  }

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static UpdateSetting fromJson(String json) {
    return gson.fromJson(json, UpdateSetting.class);
  }

  /**
   * A JSONException stops parsing and returns the entries collected before it.
   */
  public static List<UpdateSetting> fromJsonArray(JSONArray objects) {
    List<UpdateSetting> UpdateSettings = new ArrayList<>();
    try {
      for (int i=0; i < objects.length(); i++) {
        UpdateSettings.add(UpdateSetting.fromJson(objects.getJSONObject(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return UpdateSettings;
  }

  @Override
  public void validate() throws SpriteException {
  }

  @Override
  public String toString() {
    return "UpdateSetting{" +
            "need_update='" + need_update + '\'' +
            ", url='" + url + '\'' +
            ", version='" + version + '}';
  }

}
