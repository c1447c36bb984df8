/*
 * Binds the RP750x key loading request to the payment task base, with
 * PinpadSessionKeyLoadingResult as its result type. The QPOS key loading task is set up the same
 * way.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xKeyLoadingRequest;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

public class RP750xKeyLoadingAsyncTask extends
    BasePaymentAsyncTask<PinpadSessionKeyLoadingResult, RP750xKeyLoadingRequest>
{

    public RP750xKeyLoadingAsyncTask(Context context, RestResult answer)
    {
        super(context, RP750xKeyLoadingRequest.class, answer);
    }
}
