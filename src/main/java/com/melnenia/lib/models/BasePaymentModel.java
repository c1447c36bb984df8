/*
 * Holds the context and payment params a model works with, and formats the params amount as a
 * string with two decimals.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.rest.params.PaymentParams;

import java.util.Locale;

abstract class BasePaymentModel {

    protected static final String TAG = BasePaymentModel.class.getSimpleName();

    protected Context context;
    public void setContext(Context context) {
        this.context = context;
    }

    protected PaymentParams params;

    protected String getTransactionAmount() {
        // With Locale.US an amount of 12.5 becomes "12.50"; the replace turns any comma into a
        // dot.
        String amountStr = String.format(Locale.US, "%.2f", params.getAmount());
        amountStr = amountStr.replace(",", ".");
        return amountStr;
    }

    public void setParams(PaymentParams params) {
        this.params = params;
    }
}
