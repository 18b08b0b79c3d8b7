/*
 * Wraps one private SharedPreferences file. prefs opens it through the application context, the
 * getters supply defaults, and the putters write with apply, so each change is visible to later
 * reads at once while the disk write happens in the background. It also holds the two sign-up
 * spinner label lists.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's shared preferences ("wespeed_preferences", the same file the
 * screens open directly). Safe to call from worker threads.
 */
public class PrefsHelper {

    public static final String PREFS_NAME = "wespeed_preferences";

    /**
     * Vehicle categories in the order of the sign-up spinner (_SignupActivity), which sends the
     * position minus one: index 0 is the placeholder, a stored code c is shown at c + 1.
     */
    public static String[] vehicleCategories = {"請選擇車輛類型", "私家車", "電單車", "巴士/小巴", "的士", "貨車"};

    /** Living areas in the sign-up spinner's order, read the same way. */
    public static String[] liveAreas = {"請選擇居住地區", "中西區", "灣仔區", "東區", "南區", "油尖旺區", "深水埗區",
            "九龍城區", "黃大仙區", "觀塘區", "葵青區", "荃灣區", "屯門區", "元朗區", "北區", "大埔區",
            "沙田區", "西貢區", "離島區"};

    public static SharedPreferences prefs(Context context) {
        // Going through the application context avoids holding an activity and gives the same file
        // whichever context calls.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    /** Switches such as moving_open / fixed_open / spacing_open are on until turned off. */
    public static boolean isEnabled(Context context, String key) {
        // A missing key reads as true, so a switch counts as off only after false has been stored.
        return getBoolean(context, key, true);
    }

    /** A null value removes the key. */
    public static void putString(Context context, String key, String value) {
        if (value == null) {
            // Removing the key instead of storing null lets getString return the caller's default
            // afterwards, which ApiClient.getCustomer relies on.
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
