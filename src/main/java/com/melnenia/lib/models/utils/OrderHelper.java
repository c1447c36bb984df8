/*
 * Stores an error message on, reads it from, or resets, the current order or refund held by
 * Global, choosing which one by operation type.
 */
package com.melnenia.lib.models.utils;

import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.Refund;
import com.melnenia.lib.logic.Global;

public class OrderHelper {
	public static void setError(Context context, String error, MelneNiaApi.OperationType operationType) {
		// PAYMENT selects the order; every other operation type falls through to the refund.
		if (operationType.equals(MelneNiaApi.OperationType.PAYMENT)) {
			Order o = Global.getOrderN(context);
			o.setError(error);
			// The changed copy is written back through Global so the error persists.
			Global.setOrder(context, o);
		} else {
			Refund r = Global.getRefundN(context);
			r.setError(error);
			Global.setRefund(context, r);

		}
	}
	public static String getError(Context context, MelneNiaApi.OperationType operationType) {
		if (operationType.equals(MelneNiaApi.OperationType.PAYMENT)) {
			return Global.getOrder(context).getError();
		} else {
			return Global.getRefundN(context).getError();
		}
	}
	/**
	 * Replaces the stored order or refund with a new empty object rather than clearing fields one
	 * by one.
	 */
	public static void clear(Context context, MelneNiaApi.OperationType operationType) {
		if (operationType.equals(MelneNiaApi.OperationType.PAYMENT))
			Global.setOrder(context, new Order());
		else
			Global.setRefund(context, new Refund());
	}
}
