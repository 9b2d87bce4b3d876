/*
 * Keeps string values in one app-private SharedPreferences file behind static calls; init fills
 * the shared handle that get, set and remove all read.
 */
package com.fenroren.keyvaluedb;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A persistent string store; init must run before any other call.
 */
public class KeyValueDB {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("KeyValueDB", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void set(String key, String value) {
        // commit writes synchronously, so the value is already stored when set returns.
        preferences.edit().putString(key, value).commit();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
