package com.example.arpms.buspassengerapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Stores and reads the logged-in passenger in the "Session" shared preferences file.
 */
public class SessionManager {
    private static final String PREF_NAME = "Session";

    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_NAME = "name";

    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared Preferences
    SharedPreferences pref;

    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Constructor
    public SessionManager(Context _context){
        this._context = _context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor serves every write for the manager's lifetime.
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createLoginSession(String name){
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_NAME, name);
        // commit writes synchronously, so a SessionManager made right after this call reads the
        // new name.
        editor.commit();
    }

    /**
     * Sends a logged-out user to LoginActivity; the calling screen carries on behind it.
     * */
    public void checkLogin(){
        if(!isLoggedIn()){
            Intent i = new Intent(_context, LoginActivity.class);
            // The context is the application's, so the login screen needs a task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(i);
        }
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        // The map always holds the key. Its value is null when no name has been stored.
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        return user;
    }

    /**
     * Check whether a passenger is logged in
     * */
    public boolean isLoggedIn(){
        // A missing flag reads as false, so a file without it counts as logged out.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
