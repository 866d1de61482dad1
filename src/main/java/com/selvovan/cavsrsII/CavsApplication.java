/*
 * Stores the time of the last song list import in private shared preferences, under the file and
 * key that UpdateListTest reads back.
 */
package com.selvovan.cavsrsII;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application object; UpdateList reaches it through getApplicationContext().
 */
public class CavsApplication extends Application {
    private static final String PREFS_NAME = "CavsPrefs";
    private static final String KEY_DB_TIME = "DbTime";

    /**
     * Keeps the time of the last song list import, in seconds.
     */
    public void updateDbTime(long lTime) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putLong(KEY_DB_TIME, lTime);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }
}
