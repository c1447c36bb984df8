/*
 * Payment task whose result is a PaymentVerification; it inherits every payment setter and adds
 * the EMV session key under the short name esk.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvPaymentRequest;

public class DRD50EmvPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, DRD50EmvPaymentRequest>
{
	public DRD50EmvPaymentAsyncTask(Context context, RestResult answer) {
		super(context, DRD50EmvPaymentRequest.class, answer);
	}
	
	public void setEmvSessionKey(String emvSessionKey)
	{
		setParam("esk", emvSessionKey);
	}
}
