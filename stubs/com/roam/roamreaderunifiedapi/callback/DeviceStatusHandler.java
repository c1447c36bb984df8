/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.callback;

/**
 * Receives the connection state of the terminal given to DeviceManager.initialize.
 */
public interface DeviceStatusHandler {
    void onConnected();

    /**
     * This stub's DeviceManager never calls this or onError, even on release.
     */
    void onDisconnected();

    void onError(String message);
}
