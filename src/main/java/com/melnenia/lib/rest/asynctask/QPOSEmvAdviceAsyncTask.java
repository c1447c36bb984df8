/*
 * Payment task with no extra setters, binding the payment base to its advice request class and a
 * PaymentVerification result.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSEmvAdviceRequest;

public class QPOSEmvAdviceAsyncTask extends BasePaymentAsyncTask<PaymentVerification, QPOSEmvAdviceRequest>
{
	public QPOSEmvAdviceAsyncTask(Context context, RestResult answer)
    {
		super(context, QPOSEmvAdviceRequest.class, answer);
	}

}
