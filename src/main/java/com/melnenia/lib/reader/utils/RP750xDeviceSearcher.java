package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists bonded devices instead of running discovery. No receiver is registered, and the base class
 * list is not used.
 */
public class RP750xDeviceSearcher extends BluetoothDeviceSearcher {

    private static final RP750xDeviceSearcher instance = new RP750xDeviceSearcher();

    public static RP750xDeviceSearcher getInstance()
    {
        return instance;
    }

    /**
     * notify the listener; the devices are taken from the bonded ones
     */
    @Override
    public void start()
    {
        // The list is computed on demand, so the listener is told at once that it can read it.
        raise();
    }

    /**
     * nothing to stop, no discovery is running
     */
    @Override
    public void stop()
    {
    }

    /**
     * get the list of devices
     *
     * @return the list of bonded devices
     */
    @Override
    public List<BluetoothDevice> getDevices()
    {
        return getBoundedDevices();
    }

    private List<BluetoothDevice> getBoundedDevices()
    {
        // Sets the shared prefix to "rp" on every call, replacing any prefix set earlier on this
        // instance.
        updateNamePrefix("rp");

        // Reads the bonded set fresh on each call, so the result reflects pairing changes since
        // the last call.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

        for(BluetoothDevice bt : pairedDevices) {
            // Unlike the base class, blank names are not rejected here. With the "rp" prefix,
            // however, a blank name fails the length check.
            if (bt.getAddress() != null &&
                    bt.getName() != null &&
                    prefixPredicate(bt.getName().trim())) {
                list.add(bt);
            }
        }
        return list;
    }
}
