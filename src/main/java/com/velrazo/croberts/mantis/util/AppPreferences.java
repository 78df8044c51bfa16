/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by string,
 * reaching the store through the context held by DataController on every call. When that context
 * is still null, each getter returns the caller's default (or null for the JSON getters), and each
 * setter drops the value without error. JSON arrays and objects are stored as their string form
 * and parsed again on read. Removal is done by writing a null string.
 */
package com.velrazo.croberts.mantis.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrazo.croberts.mantis.DataController;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPreferences {
    /**
     * Writing null through the editor's putString removes the key, so later getString calls fall
     * back to their default.
     */
    public static void remove(String key) {
        AppPreferences.putString(key, null);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getFloat(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Looked up again on every call rather than cached, so it starts working as soon as
     * DataController receives a context; returns null until then.
     */
    public static SharedPreferences getPreferences() {
        Context context = DataController.getInstance().context;
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns null both when the key is absent and when the stored text is not a valid JSON array;
     * the parse error is logged and not rethrown. A stored "[1,2]" yields a two-element array.
     */
    public static JSONArray getJsonArray(String key) {
        String jsonArrayString = getString(key, null);
        if (jsonArrayString != null) {
            try {
                return new JSONArray(jsonArrayString);
            } catch (Exception e) {
                Logger.logError("Storage", "" + e, e);
                return null;
            }
        }

        return null;
    }

    public static JSONObject getJsonObject(String key) {
        String jsonObjectString = getString(key, null);
        if (jsonObjectString != null) {
            try {
                return new JSONObject(jsonObjectString);
            } catch (Exception e) {
                Logger.logError("Storage", "" + e, e);
                return null;
            }
        }

        return null;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a getter called right after already sees the new value.
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static void putFloat(String key, float value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putFloat(key, value).apply();
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * Stores the array's compact text form, which getJsonArray parses back; a null array throws
     * here.
     */
    public static void putJsonArray(String key, JSONArray array) {
        putString(key, array.toString());
    }

    public static void putJsonObject(String key, JSONObject object) {
        putString(key, object.toString());
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

}
