/*
 * Describes a person the account is shared with: name, email and relationship role. It parses
 * single objects or JSON arrays with the shared Gson, and validates that the name is unique among
 * the shares held in Cache. It saves or deletes itself asynchronously through WebAPI.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Share extends DBData {

  public String name = "";
  public String email = "";
  public ShareRelationship relationship = ShareRelationship.MANAGER;

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static Share fromJson(String json) {
    return gson.fromJson(json, Share.class);
  }

  /**
   * Parses entries in order. On a JSONException it stops and returns the shares read so far, and
   * an empty array gives an empty list.
   */
  public static List<Share> fromJsonArray(JSONArray objects) {
    List<Share> shares = new ArrayList<>();
    try {
      for (int i = 0; i < objects.length(); i++) {
        shares.add(Share.fromJson(objects.getJSONObject(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return shares;
  }

  public void validate() throws DataException {
    global_validate();
  }

  /**
   * Compares names exactly and case-sensitively with every cached share that has a different id. A
   * share saved again under its own id and name is skipped, so it passes. Every cached share needs
   * a non-null name.
   */
  private void global_validate() throws DataException {
    List<Share> shares = Share.get();
    for (Share share : shares) {
      if (this.id != share.id) {
        if (share.name.equals(this.name)) {
          throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 1, "User name " + share.name + " is already in use");
        }
      }
    }
  }

  public static List<Share> get() {
    return Cache.getShares();
  }

  /**
   * Linear scan of the cached list; returns null when no cached share has that id.
   */
  public static Share get(long id) {
    for (Share share : Cache.getShares()) {
      if (share.id == id) {
        return share;
      }
    }
    return null;
  }

  /**
   * Sends this share to the server; the result arrives through the listeners, not as a return
   * value.
   */
  public void save(Response.Listener<Share> success, Response.ErrorListener failure) {
    WebAPI.addShare(this, success, failure);
  }

  public void destroy(Response.Listener<Void> success, Response.ErrorListener failure) {
    WebAPI.destroyShare(this, success, failure);
  }

  @Override
  public String toString() {
    return "Share{" +
            "name='" + name + '\'' +
            ", email='" + email + '\'' +
            ", relationship=" + relationship +
            '}';
  }

  public enum ShareRelationship {
    MANAGER,
    PLAYER,
    OWNER
  }
}
