/*
 * Wraps the outcome of an operation: the constructor copies the PaymentVerification stored in
 * Global into a new TransactionInfo, and the methods later read or clear the stored error for the
 * given operation type through OrderHelper.
 */
package com.melnenia.lib;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;

public class TransactionResult {
    private Context context;

    private MelneNiaApi.OperationType operationType;

    private TransactionInfo info;

    public TransactionResult(Context context, MelneNiaApi.OperationType operationType) {
        this.context = context;
        this.operationType = operationType;

        PaymentVerification pv = Global.getPaymentVerification(context);
        // When Global holds no verification, info stays null and getTransactionInfo returns null.
        if (pv != null) {
            info = new TransactionInfo();
            info.setClientPaymentId(pv.getSdkClientPaymentId());
            info.setAid(pv.getAid());
            info.setAuthorizationCode(pv.getApproval());
            info.setResponseCode(pv.getCode());
            info.setCardLabel(pv.getCardLabel());
            info.setCompanyName(pv.getCompanyName());
            info.setInn(pv.getInn());
            info.setMelneniaTransactionNumber(pv.getNumber());
            info.setPan(pv.getPan());
            info.setRrn(pv.getRrn());
            info.setTvr(pv.getTvr());
            info.setCreated(pv.getCreated());
        }

    }

    /**
     * Marks the error as read by storing null for this operation type through OrderHelper.
     */
    public void errorReaded() {
        OrderHelper.setError(context, null, operationType);
    }

    public String getError() {
        return OrderHelper.getError(context, operationType);
    }

    public TransactionInfo getTransactionInfo() {
        return info;
    }

}
