/*
 * Payment task with no extra parameters: it only binds the payment base to its request class and a
 * PaymentVerification result.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50MsrPaymentRequest;

public class DRD50MsrPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, DRD50MsrPaymentRequest> {

	public DRD50MsrPaymentAsyncTask(Context context, RestResult answer) {
		super(context, DRD50MsrPaymentRequest.class, answer);
	}
}
