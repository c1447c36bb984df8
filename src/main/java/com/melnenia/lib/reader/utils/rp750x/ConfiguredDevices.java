/*
 * Keeps a set of device serial numbers in the default shared preferences as a count key plus one
 * string key per index, formed from the prefix and 0, 1, 2 and so on. get rebuilds the set from
 * those keys, put rewrites them from a set, and clearDevice chains the two to drop one serial.
 * checkForceClear resets the count once, after which every earlier entry is ignored.
 */
package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class ConfiguredDevices {
	private static final String PREF_KEY_CONFIGURED_DEVICE_SIZE = "PREF_KEY_CONFIGURED_DEVICE_SIZE";
	private static final String PREF_KEY_SERIAL_NUMBER = "PREF_KEY_SERIAL_NUMBER_";
	private static final String PREF_KEY_LAST_FORCE_CLEAR_VERSION = "7.11";

	public static Set<String> get(Context context) {	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> configuredDevicesSerialNumbers = new HashSet<String>();
		// Only indices below the stored count are read, so entries left over from a larger earlier
		// set stay stored but are skipped; with no count saved the result is empty.
		int configuredDeviceSize = sp.getInt(PREF_KEY_CONFIGURED_DEVICE_SIZE, 0);
		for (int i = 0; i < configuredDeviceSize; i++) {
			String serialNumber = sp.getString(PREF_KEY_SERIAL_NUMBER+i, null);
			// Null or empty strings are dropped, and the set removes duplicates.
			if (!TextUtils.isEmpty(serialNumber)) {
				configuredDevicesSerialNumbers.add(serialNumber);
			}
		}
		return configuredDevicesSerialNumbers;
	}
	
	public static boolean put(Context context, Set<String> configuredDevicesSerialNumbers) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_KEY_CONFIGURED_DEVICE_SIZE, configuredDevicesSerialNumbers.size());
		int i = 0;
		for (String str : configuredDevicesSerialNumbers) {
			// Indices follow the set's iteration order, so a given serial may land under a
			// different index on each put.
			editor.remove(PREF_KEY_SERIAL_NUMBER+i);
			editor.putString(PREF_KEY_SERIAL_NUMBER+i, str);
			i++;
		}
		return editor.commit();
	}
	
	public static void clearDevice(Context context, String deviceSerialNumber) {
		Set<String> devices = get(context);
		Set<String> dev = new HashSet<String>();
		for (String str : devices) {
			// The comparison ignores case, so asking to clear "ab1" also removes "AB1".
			if (!str.equalsIgnoreCase(deviceSerialNumber)) {
				dev.add(str);
			}
		}
		put(context, dev);
	}
	
	public static void checkForceClear (Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is stored under the constant's own value as its key; once it is true, later
		// calls change nothing.
		boolean force = sp.getBoolean(PREF_KEY_LAST_FORCE_CLEAR_VERSION, false);
		if (!force) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(PREF_KEY_CONFIGURED_DEVICE_SIZE, 0);
			editor.putBoolean(PREF_KEY_LAST_FORCE_CLEAR_VERSION, true);
			editor.commit();
		}
	}
}
