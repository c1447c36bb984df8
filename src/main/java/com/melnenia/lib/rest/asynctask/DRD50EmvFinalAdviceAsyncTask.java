/*
 * Sends a payment-style request through the payment base, adding an EMV session parameter whose
 * name comes from the request's NameParam enum; onPreExecute is overridden with an empty body.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvFinalAdviceRequest;

public class DRD50EmvFinalAdviceAsyncTask extends BasePaymentAsyncTask<PaymentVerification, DRD50EmvFinalAdviceRequest> {

	public DRD50EmvFinalAdviceAsyncTask(Context context, RestResult answer) {
		super(context, DRD50EmvFinalAdviceRequest.class, answer);
	}
	
	public void setEmvSessionKey(String emvSessionKey){
		setParam(DRD50EmvFinalAdviceRequest.NameParam.EMV_SESSION.getName(), emvSessionKey);
	}
	
	@Override
	protected void onPreExecute(){
	}
}
