/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.constants.DeviceType;

/**
 * Entry point of the terminal library.
 */
public final class RoamReaderUnifiedAPI {

    /**
     * A device manager for the given terminal model.
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        // deviceType is ignored here; the real library chooses the manager by model.
        return new DeviceManager();
    }
}
