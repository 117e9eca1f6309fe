/*
 * Keeps the server base address in a private shared-preferences file named "Config" and builds
 * request paths from it. createURL stores the address and marks it as set, and isURL reports that
 * mark. getServerURL reads the address back, giving an empty string if none was stored, and
 * getFullPath appends "/MobileApp/" so callers only add a script name.
 */
package com.example.arpms.buspassengerapp;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    private static final String PREF_NAME = "Config";

    private static final String IS_URL = "IsUrl";

    public static final String KEY_URL = "URL";
    private String DATABASE;
    public static final String IMAGE_DIRECTORY_NAME = "Images";

    private String SERVER_URL;

    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private int typeApp;

    // Shared Preferences
    SharedPreferences pref;

    SharedPreferences.Editor editor;

    // Context
    Context _context;


    // Constructor
    public Config(Context _context){
        this._context = _context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public String getServerURL(){
        // Read from preferences on every call rather than cached, so an address stored later by
        // createURL is picked up.
        SERVER_URL = pref.getString(KEY_URL,"");
        return SERVER_URL;
    }

    public String getFullPath(){
        return getServerURL()+"/MobileApp/";
    }

    /**
     * Check whether the url is set or not
     * */
    public boolean isURL(){
        return pref.getBoolean(IS_URL, false);
    }

    /**
     * Create server url
     * */
    public void createURL(String URL){

        // Storing URL in pref
        editor.putBoolean(IS_URL, true);
        editor.putString(KEY_URL, URL);

        // commit changes
        editor.commit();
    }
}
