/*
 * Stores one string per device serial number in the default shared preferences, under a fixed
 * prefix joined to the serial; get returns null when nothing is saved for that serial.
 */
package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KCVDevices {

    private static final String PREF_KEY_SERIAL_NUMBER = "PREF_KEY_RP750KCVSN_";

    public static String get(Context context, String deviceSerialNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = PREF_KEY_SERIAL_NUMBER + deviceSerialNumber;
        return sp.getString(key, null);
    }

    public static boolean put(Context context, String deviceSerialNumber, String kcv) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = PREF_KEY_SERIAL_NUMBER + deviceSerialNumber;
        editor.remove(key);
        editor.putString(key, kcv);
        // commit writes synchronously and returns false if the write did not succeed.
        return editor.commit();
    }

}
