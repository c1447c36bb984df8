/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Error reported with a failed response, under Parameter.ErrorCode.
 */
public enum ErrorCode {
    InvalidCommandResponse,
    CommandCancelledUponReceiptOfACancelWaitCommand,
    TimeoutExpired
}
