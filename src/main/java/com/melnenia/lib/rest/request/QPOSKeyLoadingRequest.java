package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like RP750xKeyLoadingRequest, under its own method.
 */
public class QPOSKeyLoadingRequest extends RP750xKeyLoadingRequest
{
    private static final String METHOD = "reader/dspreadFirmwareSessionKey";

    public QPOSKeyLoadingRequest(Context context)
    {
        super(context);
        // Only the method changes; the reply is still read as a KeyLoadingResult.
        method = METHOD;
    }
}
