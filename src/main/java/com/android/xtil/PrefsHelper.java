/*
 * Thin wrapper over the app's default SharedPreferences that stores every value as a string; the
 * token helpers write and read the "token" key.
 */
package com.android.xtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {
    private static SharedPreferences prefs(Context c) {
        // Going through the application context lets any Context, even a short-lived activity,
        // reach the same preferences file.
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static String getPref(Context c, String key) {
        String v = prefs(c).getString(key, "");
        // A missing key returns "" rather than null, which callers such as getChannel and
        // getDeviceUuid rely on when they call isEmpty.
        return v == null ? "" : v;
    }

    public static void putPref(Context c, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so an immediate
        // getPref already sees the value.
        prefs(c).edit().putString(key, value).apply();
    }

    public static void saveToken(Context c, String token) {
        putPref(c, "token", token);
    }

    public static String getFreshToken(Context c) {
        return getPref(c, "token");
    }
}
