/*
 * Refund task returning a PaymentVerification; it adds the EMV session key as esk, the same name
 * the EMV payment task uses, and keeps an empty onPreExecute.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvRefundRequest;

public class DRD50EmvRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, DRD50EmvRefundRequest> {

	public DRD50EmvRefundAsyncTask(Context context, RestResult answer) {
		super(context, DRD50EmvRefundRequest.class, answer);
	}

	public void setEmvSessionKey(String emvSessionKey)
	{
		setParam("esk", emvSessionKey);
	}

	@Override
	protected void onPreExecute()
	{
	}
}
