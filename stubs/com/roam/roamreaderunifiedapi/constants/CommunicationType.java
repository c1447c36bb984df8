/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * How the terminal is reached.
 */
public enum CommunicationType {
    Bluetooth
}
