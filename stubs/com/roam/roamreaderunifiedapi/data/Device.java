/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

import java.io.Serializable;

/**
 * A terminal to connect to: its name and address (its model and link are given, not kept).
 * Serializable, so a preferred device can be saved to a file.
 */
public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String identifier;

    public Device(DeviceType deviceType, CommunicationType communicationType, String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * The address the terminal is reached at (the Bluetooth MAC for a Bluetooth device).
     */
    public String getIdentifier() {
        return identifier;
    }
}
