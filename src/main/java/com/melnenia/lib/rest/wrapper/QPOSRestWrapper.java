/*
 * Connects the QPOS reader to the shared pinpad flow. Each operation only picks the QPOS task
 * class for it and passes that task, with its arguments, to the PinpadRestWrapper helper that
 * fills in the common fields and runs it. The tasks report back to this wrapper, which passes
 * results to the callback given at construction.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.BasePaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.BaseRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSKeyLoadingAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrRefundAsyncTask;

public class QPOSRestWrapper extends PinpadRestWrapper {

    public QPOSRestWrapper(Context context, String login, String password,
                           PinpadRestWrapperCallback intf) {
        super(context, login, password, intf);
    }

    @Override
    public void sendProcessPayment(String dol,
                                   String did,
                                   String kcv,
                                   BasePinpadReader.TransactionMethod transactionMethod,
                                   byte[] signature) {
        BasePaymentAsyncTask task;

        // EMV methods use the EMV payment task and all others use the MSR one; transactionMethod
        // must not be null, because isEmv is called on it.
        if (transactionMethod.isEmv()) {
            task = new QPOSEmvPaymentAsyncTask(context, this);
        } else {
            task = new QPOSMsrPaymentAsyncTask(context, this);
        }

        sendProcessPaymentWithTask(task, dol, did, kcv, transactionMethod, signature);
    }

    @Override
    public void sendAdvice(String dol, String did, String number) {
        // The advice always uses the EMV advice task, whatever the payment method.
        BasePaymentAsyncTask task = new QPOSEmvAdviceAsyncTask(context, this);
        sendAdviceWithTask(task, dol, did, number);
    }

    @Override
    public void sendRefundMsr(String dol,
                              String did,
                              String kcv,
                              String description,
                              String number,
                              Double amount,
                              byte[] signature) {
        // The MSR refund carries an amount, which the EMV refund below does not.
        BaseRefundAsyncTask task = new QPOSMsrRefundAsyncTask(context, this);
        sendRefundMsrWithTask(task, dol, did, kcv, description, number, amount, signature);
    }

    @Override
    public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature) {
        BaseRefundAsyncTask task = new QPOSEmvRefundAsyncTask(context, this);
        sendRefundEmvWithTask(task, dol, did, kcv, description, number, signature);
    }

    @Override
    public void sendKeyLoading(String did) {
        BasePaymentAsyncTask task = new QPOSKeyLoadingAsyncTask(context, this);
        sendKeyLoadingWithTask(task, did);
    }
}
