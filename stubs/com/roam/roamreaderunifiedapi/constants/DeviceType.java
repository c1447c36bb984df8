/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Terminal models a device manager is made for.
 */
public enum DeviceType {
    RP750x
}
