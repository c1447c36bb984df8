/*
 * Binds the RP750x EMV payment request class to the payment task base. The result is typed as
 * PaymentVerification and reported to the RestResult passed in.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xEmvPaymentRequest;

public class RP750xEmvPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, RP750xEmvPaymentRequest>
{

    public RP750xEmvPaymentAsyncTask(Context context, RestResult answer)
    {
        super(context, RP750xEmvPaymentRequest.class, answer);
    }

}
