/*
 * Persists login, configuration, service-status and account fields in one private
 * SharedPreferences file named by DATABASE_NAME. Callers must run init with a Context first. Until
 * then every save method returns without writing, and every read returns "" for strings or false
 * for booleans. Each save writes one key through apply, so the next read sees the new value at
 * once while the disk write finishes in the background.
 */
package com.teldevio.home.app;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPF {

    /**
     * Keys inside the preferences file. Each save/read pair shares one key, so renaming a key
     * means values stored under the old name are no longer read.
     */
    private static final String IS_LOGIN= "IS_LOGIN";
    private static final String IS_CONFIGURING= "IS_CONFIGURING";
    private static final String IS_STARTSERVICE= "IS_STARTSERVICE";
    private static final String DATABASE_NAME= "account_data";
    private static final String PHONE_CODE= "phone_code";
    private static final String PHONE= "phone";
    private static final String EMAIL= "email";
    private static final String PASSWORD= "password";
    private static final String NAME= "username";
    private static final String ACCESS_TOKEN= "access_token";
    private static final String EXPIRES_DATE= "expires_date";

    /**
     * Stays null until init runs. Every method checks it, so calls made before init are silently
     * ignored rather than throwing.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Can be called again with another Context. It opens the same named file, so stored values
     * carry over.
     */
    public void init(Context context){
        sharedPreferences=context.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The login flag is stored as a string rather than a boolean, so readLogin returns whatever
     * text was saved, or "" when nothing was.
     */
    public void saveLogin(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(IS_LOGIN,messages).apply();
    }

    public String readLogin(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(IS_LOGIN,"");
        }
        return "";
    }

    /**
     * Stored as a boolean. readConfiguring yields false both when nothing was saved and when init
     * has not run, so callers cannot tell those cases apart.
     */
    public void saveConfiguring(boolean messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putBoolean(IS_CONFIGURING,messages).apply();
    }

    public boolean readConfiguring(){
        if (sharedPreferences!=null){
            return sharedPreferences.getBoolean(IS_CONFIGURING,false);
        }
        return false;
    }

    /**
     * Follows the same pattern as saveConfiguring under its own key, and readServiceStatus also
     * defaults to false.
     */
    public void saveServiceStatus(boolean messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putBoolean(IS_STARTSERVICE,messages).apply();
    }

    public boolean readServiceStatus(){
        if (sharedPreferences!=null){
            return sharedPreferences.getBoolean(IS_STARTSERVICE,false);
        }
        return false;
    }

    public void saveName(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(NAME,messages).apply();
    }

    public String readName(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(NAME,"");
        }
        return "";
    }

    public void saveEmail(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(EMAIL,messages).apply();
    }

    public String readEmail(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(EMAIL,"");
        }
        return "";
    }
    public void savePhoneCode(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(PHONE_CODE,messages).apply();
    }

    public String readPhoneCode(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(PHONE_CODE,"");
        }
        return "";
    }

    public void savePhone(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(PHONE,messages).apply();
    }

    public String readPhone(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(PHONE,"");
        }
        return "";
    }

    /**
     * The value is written and read back exactly as passed, with no transformation in this class.
     */
    public void savePassword(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(PASSWORD,messages).apply();
    }

    public String readPassword(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(PASSWORD,"");
        }
        return "";
    }

    public void saveAccessToken(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(ACCESS_TOKEN,messages).apply();
    }

    public String readAccessToken(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(ACCESS_TOKEN,"");
        }
        return "";
    }

    /**
     * The expiry is kept as an opaque string. No parsing or comparison happens here, so callers
     * decide its format.
     */
    public void saveExpiresDate(String messages){
        if (sharedPreferences==null){
            return;
        }
        sharedPreferences.edit().putString(EXPIRES_DATE,messages).apply();
    }

    public String readExpiresDate(){
        if (sharedPreferences!=null){
            return sharedPreferences.getString(EXPIRES_DATE,"");
        }
        return "";
    }
}
