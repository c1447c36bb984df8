/*
 * Binds the QPOS key loading request to the payment task base rather than the refund one. Its
 * result type is PinpadSessionKeyLoadingResult instead of PaymentVerification.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSKeyLoadingRequest;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

public class QPOSKeyLoadingAsyncTask extends BasePaymentAsyncTask<PinpadSessionKeyLoadingResult, QPOSKeyLoadingRequest>
{
    public QPOSKeyLoadingAsyncTask(Context context, RestResult answer)
    {
        super(context, QPOSKeyLoadingRequest.class, answer);
    }
}
