/*
 * Adapts the generic pinpad REST wrapper to the RP750x reader. For each operation it builds a
 * fresh RP750x-specific async task and hands it to the matching ...WithTask method of the parent,
 * which does the common request work. Each task gets the wrapper's context and this wrapper as
 * constructor arguments.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.BasePaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.BaseRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xEmvAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xEmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xEmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xKeyLoadingAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xMsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xMsrRefundAsyncTask;

public class RP750xRestWrapper extends PinpadRestWrapper {

    /**
     * Passes the credentials and callback straight to the parent; this class keeps no state of its
     * own.
     */
    public RP750xRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
        super(context, login, password, intf);
    }

    @Override
    public void sendProcessPayment(String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        BasePaymentAsyncTask paymentTask;

        // The transaction method alone picks the task: when isEmv() is true the EMV payment task
        // runs, and every other method gets the MSR payment task.
        if (transactionMethod.isEmv())
            paymentTask = new RP750xEmvPaymentAsyncTask(context, this);
        else
            paymentTask = new RP750xMsrPaymentAsyncTask(context, this);

        // The dol, did, kcv and signature values pass through untouched; only the task differs
        // from the parent's generic path.
        super.sendProcessPaymentWithTask(paymentTask, dol, did, kcv, transactionMethod, signature);
    }

    @Override
    public void sendAdvice(String dol, String did, String number) {
        BasePaymentAsyncTask paymentTask;

        // Advice has no branch and always uses the EMV advice task, held in the same base payment
        // type as a payment task.
        paymentTask = new RP750xEmvAdviceAsyncTask(context, this);

        super.sendAdviceWithTask(paymentTask, dol, did, number);
    }

    @Override
    public void sendRefundMsr(String dol, String did, String kcv, String description, String number, Double amount, byte[] signature) {
        // The MSR refund takes an explicit amount, which the EMV refund below does not.
        BaseRefundAsyncTask refundTask = new RP750xMsrRefundAsyncTask(context, this);
        super.sendRefundMsrWithTask(refundTask, dol, did, kcv, description, number, amount, signature);
    }

    @Override
    public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature) {
        BaseRefundAsyncTask refundTask = new RP750xEmvRefundAsyncTask(context, this);
        super.sendRefundEmvWithTask(refundTask, dol, did, kcv, description, number, signature);
    }

    @Override
    public void sendKeyLoading(String did) {
        BasePaymentAsyncTask keyLoadingTask;

        // Key loading also travels as a BasePaymentAsyncTask, with only the did value forwarded.
        keyLoadingTask = new RP750xKeyLoadingAsyncTask(context, this);

        super.sendKeyLoadingWithTask(keyLoadingTask, did);
    }

}
