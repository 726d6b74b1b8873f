/*
 * Represents the signed-in user's profile: names, email, role, unit system and language. Instance
 * fields carry the JSON form. The static getters read the user held in Cache, so that user must be
 * loaded first or they throw NullPointerException. The other static methods only pass their
 * arguments to WebAPI, which answers later through Volley listeners.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;

public class User extends DBData {

  private static final String TAG = "User";

  public String name = "";
  public String email = "";
  public String first_name = "";
  public String last_name = "";
  public UserRole role = UserRole.REGULAR;
  public Unit unit = Unit.SI;
  public Language lang = Language.EN;
  public boolean default_lang = false;

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static User fromJson(String json) {
    return gson.fromJson(json, User.class);
  }

  public User() {
  }

  public void validate() {
  }

  /**
   * Returns the cached user instance itself, and null if none has been cached.
   */
  public static User get() {
    return Cache.getUser();
  }

  public static void update(Unit unit, Language lang, Response.Listener<Void> success, Response.ErrorListener failure) {
    WebAPI.updateUserProfile(unit, lang, success, failure);
  }

  public static void updatePassword(String oldPassword, String newPassword, Response.Listener<Void> success, Response.ErrorListener failure) {
    WebAPI.updateUserPassword(oldPassword, newPassword, success, failure);
  }

  public static void updateEmail(String password, String newEmail, Response.Listener<Void> success, Response.ErrorListener failure) {
    WebAPI.updateUserEmail(password, newEmail, success, failure);
  }

  /**
   * Reads straight from Cache.getUser(), as do getEmail, getRole and getId, so each one needs a
   * cached user.
   */
  public static String getName() {
    return Cache.getUser().name;
  }

  public static String getEmail() {
    return Cache.getUser().email;
  }

  public static UserRole getRole() {
    return Cache.getUser().role;
  }

  public static long getId() {
    return Cache.getUser().id;
  }

  /**
   * udid is sent with the credentials, and the success listener receives an UpdateResult rather
   * than a User.
   */
  public static void login(String email, String password, String udid, Response.Listener<UpdateResult> success, Response.ErrorListener failure) {
    WebAPI.login(email, password, udid, success, failure);
  }

  /**
   * Unlike login, success here receives the created User.
   */
  public static void signup(String firstName, String lastName, String email, String password, String udid, Response.Listener<User> success, Response.ErrorListener failure) {
    WebAPI.signup(firstName, lastName, email, password, udid, success, failure);
  }

  public static void resetPassword(String email, Response.Listener<Void> success, Response.ErrorListener failure) {
    WebAPI.resetPassword(email, success, failure);
  }

  @Override
  public String toString() {
    return "User{" +
            "name='" + name + '\'' +
            ", email='" + email + '\'' +
            ", first_name='" + first_name + '\'' +
            ", last_name='" + last_name + '\'' +
            ", role=" + role + '\'' +
            ", unit=" + unit +
            ", lang=" + lang +
            ", default_lang=" + default_lang + '}';
  }

  public enum UserRole {
    REGULAR,
    PRO,
    ADMIN,
    CORPORATION,
    TESTER,
    MANAGER,
    MANUFACTURE
  }

  /**
   * name is the code used for lookup, and detail starts empty and is filled in later through
   * setDetail.
   */
  public enum Unit {
    US("US", ""),
    SI("SI", ""),
    CA("SI-w", "");

    private String detail;
    private String name;

    Unit(String name, String detail) {
      this.detail = detail;
      this.name = name;
    }

    /**
     * Enum constants exist once per process, so a detail set here is seen by every user of that
     * constant.
     */
    public void setDetail(String detail) {
      this.detail = detail;
    }

    public String getName() {
      return name;
    }

    public String getDetail() {
      return detail;
    }

    /**
     * Matches the exact code, so "SI-w" gives CA. An unknown code falls back to US, even though a
     * new User defaults to SI.
     */
    public static Unit getByName(String name) {
      for (Unit unit : values()) {
        if (unit.name.equals(name)) {
          return unit;
        }
      }
      return Unit.US;
    }
  }

  public enum Language {
    EN("en"),
    ES("es"),
    FR("fr"),
    DE("de"),
    IT("it"),
    PT("pt"),
    ZH("zh"),
    ZH_TW("zh-TW"),
    PL("pl"),
    RU("ru"),
    NL("nl");

    private String code;

    Language(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * Matching is exact and case-sensitive: "zh-TW" gives ZH_TW, while "zh-tw" or an unknown code
     * gives EN.
     */
    public static Language getLanguageByCode(String code) {
      for (Language language : values()) {
        if (language.code.equals(code)) {
          return language;
        }
      }
      return Language.EN;
    }
  }
}
