/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Progress reported to DeviceResponseHandler.onProgress while a command runs; the project only
 * logs it, so no message is named yet.
 */
public enum ProgressMessage {
}
