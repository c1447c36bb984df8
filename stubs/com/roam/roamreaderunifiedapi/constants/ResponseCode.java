/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Outcome of a command, under Parameter.ResponseCode.
 */
public enum ResponseCode {
    Success,
    Error
}
