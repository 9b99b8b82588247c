/*
 * Wraps one private SharedPreferences file with a typed getter and setter per setting, each getter
 * carrying its default. Every setter goes through apply(), so the new value can be read back at
 * once while the disk write happens later.
 */
package com.melvidor.neopopband.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store. SettingsActivity writes it; MainActivity and BleService read
 * it, and settings.AppSettings keeps the service's beacon state in it too.
 */
public class AppPreferences {

    /**
     * AppSettings adds its own keys to the same file, so new keys here must not reuse its names.
     */
    private static final String KEY_AUTO_CONNECTION = "auto_connection";
    private static final String KEY_LOG_VIEW = "log_view";
    private static final String KEY_ALARM = "alarm";
    private static final String KEY_ALARM_DISTANCE = "alarm_distance";
    private static final String KEY_DEVICE_ADDRESS = "device_address";
    private static final String KEY_BEACON_CODE = "beacon_code";
    private static final String KEY_BEACON_PENDING = "beacon_pending";

    public static SharedPreferences getStore(Context context) {
        // A lookup on each call; the platform returns the same instance for the same file name.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getStore(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isAutoConnection(Context context) {
        return getStore(context).getBoolean(KEY_AUTO_CONNECTION, false);
    }

    public static void setAutoConnection(Context context, boolean enabled) {
        putBoolean(context, KEY_AUTO_CONNECTION, enabled);
    }

    public static boolean isLogView(Context context) {
        // Defaults to true, unlike the other switches, so the log shows until it is turned off.
        return getStore(context).getBoolean(KEY_LOG_VIEW, true);
    }

    public static void setLogView(Context context, boolean enabled) {
        putBoolean(context, KEY_LOG_VIEW, enabled);
    }

    public static boolean isAlarm(Context context) {
        return getStore(context).getBoolean(KEY_ALARM, false);
    }

    public static void setAlarm(Context context, boolean enabled) {
        putBoolean(context, KEY_ALARM, enabled);
    }

    /** Metres: 5 or 10. */
    public static float getAlarmDistance(Context context) {
        // Defaults to 5 when nothing has been stored.
        return getStore(context).getFloat(KEY_ALARM_DISTANCE, 5f);
    }

    public static void setAlarmDistance(Context context, float metres) {
        getStore(context).edit().putFloat(KEY_ALARM_DISTANCE, metres).apply();
    }

    /** The band that was last ready over GATT, or null. */
    public static String getSavedDeviceAddress(Context context) {
        return getStore(context).getString(KEY_DEVICE_ADDRESS, null);
    }

    public static void setSavedDeviceAddress(Context context, String address) {
        // Storing null removes the key, so getSavedDeviceAddress then returns null again.
        getStore(context).edit().putString(KEY_DEVICE_ADDRESS, address).apply();
    }

    /** The code last sent to the band for its beacon advertisements, -1 when none. */
    public static int getBeaconCode(Context context) {
        // BeaconScanner writes this into its filter as a 16-bit value, so only the low 16 bits
        // count: 65537 matches like 1, and -1 matches 0xFFFF.
        return getStore(context).getInt(KEY_BEACON_CODE, -1);
    }

    public static void setBeaconCode(Context context, int code) {
        getStore(context).edit().putInt(KEY_BEACON_CODE, code).apply();
    }

    public static void setBeaconPending(Context context, boolean pending) {
        putBoolean(context, KEY_BEACON_PENDING, pending);
    }
}
