/*
 * Receives a pinpad wrapper's results: one method per reply kind, one for errors with an optional
 * payment reply, and one for failed re-authentication.
 */
package com.melnenia.lib.rest.wrapper;

import com.melnenia.lib.beans.PaymentVerification;

public interface PinpadRestWrapperCallback {
	void onProcessReturned(PaymentVerification data);
	
	void onRefundReturned(PaymentVerification data);
	
	void onKeyLoadingReturned(String sk, String kcv);

	void onError(String err, PaymentVerification paymentVerification);
	
	void onAuthError(String err);
}
