/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the answer to one command.
 */
public interface DeviceResponseHandler {
    /**
     * The terminal's answer, keyed by parameter; Parameter.Command names the command answered.
     */
    void onResponse(Map<Parameter, Object> parameters);

    /**
     * This stub's DeviceManager never calls this, unlike the real library.
     */
    void onProgress(ProgressMessage progressMessage, String message);
}
