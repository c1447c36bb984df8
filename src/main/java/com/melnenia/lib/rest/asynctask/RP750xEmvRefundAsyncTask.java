/*
 * Binds the RP750x EMV refund request class to the refund task base. The result is typed as
 * PaymentVerification, like the RP750x payment tasks.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xEmvRefundRequest;

public class RP750xEmvRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, RP750xEmvRefundRequest>
{

    public RP750xEmvRefundAsyncTask(Context context, RestResult answer)
    {
        super(context, RP750xEmvRefundRequest.class, answer);
    }
}
