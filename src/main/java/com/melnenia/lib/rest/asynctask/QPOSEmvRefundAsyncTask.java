/*
 * Binds the QPOS EMV refund request class to the shared refund task base. The result type is
 * PaymentVerification, the same type the payment tasks use.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSEmvRefundRequest;

public class QPOSEmvRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, QPOSEmvRefundRequest>
{
    public QPOSEmvRefundAsyncTask(Context context, RestResult answer)
    {
        super(context, QPOSEmvRefundRequest.class, answer);
    }
}
