/*
 * Wraps one private SharedPreferences file, "eyeprotection", in a static getter and setter per
 * setting. MainActivity and MainService both read it, and the service decides what to show only
 * from what is stored here. Setters use apply(), which updates the in-memory values at once and
 * writes to disk later, so a read right after a set sees the new value.
 */
package com.torridex.eyeprotection;

import android.content.Context;
import android.content.SharedPreferences;

// The app's settings, kept in one SharedPreferences file that MainActivity and MainService share.
public class PrefsStore {

    /**
     * Fetched on every call rather than kept; Android hands back the same instance for a given
     * name within a process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("eyeprotection", Context.MODE_PRIVATE);
    }

    public static boolean isFilterOn(Context context) {
        return prefs(context).getBoolean("filterOn", false);
    }

    public static void setFilterOn(Context context, boolean on) {
        prefs(context).edit().putBoolean("filterOn", on).apply();
    }

    public static int getFilterMode(Context context) {
        return prefs(context).getInt("filterMode", 0);
    }

    public static void setFilterMode(Context context, int mode) {
        prefs(context).edit().putInt("filterMode", mode).apply();
    }

    // Percent from the strength slider, 0 to 100.
    public static int getBrightness(Context context) {
        return prefs(context).getInt("brightness", 50);
    }

    public static void setBrightness(Context context, int percent) {
        prefs(context).edit().putInt("brightness", percent).apply();
    }

    public static boolean isAutoMode(Context context) {
        return prefs(context).getBoolean("autoMode", false);
    }

    public static void setAutoMode(Context context, boolean on) {
        prefs(context).edit().putBoolean("autoMode", on).apply();
    }

    public static boolean isRateDialogEnabled(Context context) {
        return prefs(context).getBoolean("rateDialog", true);
    }

    public static void setRateDialogEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("rateDialog", enabled).apply();
    }

    /**
     * Back presses counted toward the rate prompt; 0 until first stored.
     */
    public static int getBackCount(Context context) {
        return prefs(context).getInt("backCount", 0);
    }

    public static void setBackCount(Context context, int count) {
        prefs(context).edit().putInt("backCount", count).apply();
    }

    /**
     * Milliseconds since the epoch when the usage prompt was last shown; 0 when never stored,
     * which is far in the past.
     */
    public static long getLastUsageDialogTime(Context context) {
        return prefs(context).getLong("lastUsageDialog", 0L);
    }

    public static void setLastUsageDialogTime(Context context, long time) {
        prefs(context).edit().putLong("lastUsageDialog", time).apply();
    }
}
