/*
 * Static accessors for BleService's beacon settings and its keep-alive period. The two flags live
 * under their own keys in AppPreferences' store.
 */
package com.melvidor.neopopband.settings;

import android.content.Context;

import com.melvidor.neopopband.preference.AppPreferences;

/**
 * The beacon-scan state and keep-alive interval that only BleService keeps, in AppPreferences'
 * store.
 */
public class AppSettings {

    /**
     * These keys must stay distinct from AppPreferences' keys, as both classes write the same
     * file.
     */
    private static final String KEY_BEACON_SCAN = "beacon_scan";
    private static final String KEY_BEACON_TYPE = "beacon_type";

    /** Period of the keep-alive alarm that restarts BleService, in ms. */
    private static final int ALARM_INTERVAL_MS = 60 * 1000;

    public static int getAlarmInterval(Context context) {
        // A constant 60 000 ms; the context is not used.
        return ALARM_INTERVAL_MS;
    }

    public static boolean isBeaconScanEnabled(Context context) {
        // Beacon scanning is off until it is set.
        return AppPreferences.getStore(context).getBoolean(KEY_BEACON_SCAN, false);
    }

    public static void setBeaconScanEnabled(Context context, boolean enabled) {
        AppPreferences.getStore(context).edit().putBoolean(KEY_BEACON_SCAN, enabled).apply();
    }

    /** BleService.BEACON_TYPE_PRO or BEACON_TYPE_MINI, -1 when none is stored. */
    public static int getBeaconType(Context context) {
        return AppPreferences.getStore(context).getInt(KEY_BEACON_TYPE, -1);
    }

    public static void setBeaconType(Context context, int type) {
        AppPreferences.getStore(context).edit().putInt(KEY_BEACON_TYPE, type).apply();
    }
}
