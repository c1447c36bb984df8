/*
 * Saves, reloads and clears one Bluetooth pinpad's address and name in the app's default shared
 * preferences, with a separate slot for each terminal type. save writes both values, getDevice
 * rebuilds an instance from them, and clear removes both, all under keys made from a fixed prefix
 * plus the TerminalType enum name.
 */
package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnenia.lib.beans.TerminalType;

/**
 * Bluetooth Device
 *
 */
public class PinpadBluetoothDevice
{
    /**
     * The type's enum name is appended to these prefixes, so each TerminalType keeps its own
     * address and name pair.
     */
    private static final String PREF_KEY_MAC = "PREF_KEY_PINPAD_BLUETOOTH_MAC_";
    private static final String PREF_KEY_NAME = "PREF_KEY_PINPAD_BLUETOOTH_NAME_";

    public String mac;
    public String name;

    public PinpadBluetoothDevice(final BluetoothDevice device)
    {
        this(device.getAddress(), device.getName());
    }

    public PinpadBluetoothDevice(final String mac, final String name)
    {
        this.mac = mac;
        this.name = name;
    }

    /**
     * Save this device
     */
    public void save(final Context context, final TerminalType type)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_MAC + type.name(), mac);
        editor.putString(PREF_KEY_NAME + type.name(), name);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Get saved device
     *
     * @param context
     *            the context
     *
     * @return the device
     */
    public static PinpadBluetoothDevice getDevice(final Context context, final TerminalType type)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String mac = sp.getString(PREF_KEY_MAC + type.name(), null);
        // The stored address alone decides whether a device was saved; a missing name falls back
        // to an empty string.
        if (mac != null)
        {
            return new PinpadBluetoothDevice(mac, sp.getString(PREF_KEY_NAME + type.name(), ""));
        }
        return null;
    }

    /**
     * Clear saved device
     *
     * @param context
     *            the context
     */
    public static void clear(final Context context, final TerminalType type)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_KEY_MAC + type.name());
        editor.remove(PREF_KEY_NAME + type.name());
        editor.commit();
    }
}
