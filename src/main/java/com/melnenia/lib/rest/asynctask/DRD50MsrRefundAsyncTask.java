/*
 * Refund task with no extra parameters, binding the refund base to its request class and a
 * PaymentVerification result, with an empty onPreExecute.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50MsrRefundRequest;

public class DRD50MsrRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, DRD50MsrRefundRequest> {

	public DRD50MsrRefundAsyncTask(Context context, RestResult answer) {
		super(context, DRD50MsrRefundRequest.class, answer);
	}
	
	@Override
	protected void onPreExecute(){
	}
}
