/*
 * Picks pinpad parts by the terminal type set through setTerminalType: the reader singleton, the
 * Bluetooth device searcher and a new REST wrapper, each for RP750x or QPOS. The type is one
 * static field shared by all callers, so it must be set before any getter. With no type set, or
 * any other type, each getter returns null.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.QPOSReader;
import com.melnenia.lib.reader.RP750xReader;
import com.melnenia.lib.reader.utils.BluetoothDeviceSearcher;
import com.melnenia.lib.reader.utils.RP750xDeviceSearcher;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperCallback;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperIntf;
import com.melnenia.lib.rest.wrapper.QPOSRestWrapper;
import com.melnenia.lib.rest.wrapper.RP750xRestWrapper;

public class PinpadFabric {

    private static TerminalType type;

    public static void setTerminalType(TerminalType type) {
        PinpadFabric.type = type;
    }

    public static BasePinpadReader getReader() {
        if (type == TerminalType.INGENICO_RP750X)
            return RP750xReader.getInstance();
        else if (type == TerminalType.DSPREAD_QPOS)
            return QPOSReader.getInstance();
        return null;
    }

    public static BluetoothDeviceSearcher getDeviceSearcher() {
        if (type == TerminalType.INGENICO_RP750X)
            return RP750xDeviceSearcher.getInstance();
        else if (type == TerminalType.DSPREAD_QPOS) {
            // For QPOS the shared generic searcher is reused, and its name prefix is set to "mpos"
            // on every call.
            BluetoothDeviceSearcher.getInstance().updateNamePrefix("mpos");
            return BluetoothDeviceSearcher.getInstance();
        }
        return null;
    }

    /**
     * Unlike the reader and the searcher, a new wrapper is built on each call with the given
     * credentials and callback.
     */
    public static PinpadRestWrapperIntf createRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
        if (type == TerminalType.INGENICO_RP750X)
            return new RP750xRestWrapper(context, login, password, intf);
        else if (type == TerminalType.DSPREAD_QPOS)
            return new QPOSRestWrapper(context, login, password, intf);
        return null;
    }

}
