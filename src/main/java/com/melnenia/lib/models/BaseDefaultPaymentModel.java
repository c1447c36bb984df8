/*
 * Shared base for payment models. start stores the context, callback and params, and
 * onRequestStarted tells the callback and stamps the start time. getProgress turns the time since
 * that stamp into an estimate from 0 to 1, and subclasses supply the REST wrapper.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.BaseRestWrapper;

import java.util.Date;

public abstract class BaseDefaultPaymentModel extends BasePaymentModel implements PaymentModelIntf {

    protected static final String TAG = BaseDefaultPaymentModel.class.getSimpleName();

    protected long startTransactionTimestamp;

    protected PaymentModelCallback callback;

    protected void onRequestStarted() {
        callback.requestSended();
        startTransactionTimestamp = new Date().getTime();
    }

    @Override
    public void start(Context context, PaymentParams params, PaymentModelCallback callback) {
        setContext(context);
        setCallback(callback);
        setParams(params);
    }

    protected int chargeLevel = 0;

    @Override
    public int getChargeLevel() {
        return chargeLevel;
    }

    public void setCallback(PaymentModelCallback callback) {
        this.callback = callback;
    }

    @Override
    public double getProgress() {
        // Up to 10 s the estimate is the square root of elapsed/40 s, and after that it is
        // (elapsed/180 s)^0.2399. Both curves give 0.5 at 10 s, 30 s gives about 0.65, and from
        // 180 s the result is capped at 1.
        long difference = (new Date()).getTime() - startTransactionTimestamp;

        double result = 0;
        if (difference <= 10000) {
            result = Math.pow(difference / 40000.0, 0.5);
        } else {
            result = Math.pow(difference / 180000.0, 0.23987718);
        }

        return (result < 1) ? result : 1;
    }

    protected abstract BaseRestWrapper getRestWrapper();

}
