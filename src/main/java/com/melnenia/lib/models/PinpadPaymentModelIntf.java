/*
 * Defines the controls a UI uses to drive a pinpad payment or refund, and the callback through
 * which the model reports each stage back.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;

import java.util.List;

public interface PinpadPaymentModelIntf  {
    void start(Context context, PaymentParams params, PaymentModelCallback callback);
    void stop();
    boolean canStop();
    boolean isInactive();
    String getClientPaymentId();

    /**
     * position indexes the list returned by getFoundDevices.
     */
    void selectDevice(int position);
    /**
     * position indexes the list passed to applicationSelection.
     */
    void selectApplication(int position);
    void cancelSelectApplication();
    void setSignature(byte[] signature);
    void cancelSignature();
    List<String> getFoundDevices();

    /**
     * One method per reported stage; selectDevice receives whether the reader needs pairing, and
     * transactionSuccess and transactionError carry a result for the operation type.
     */
    interface PaymentModelCallback {
        void connecting(PinpadBluetoothDevice device);
        void selectDevice(boolean needPairing);
        void configuring();
        void waitCard();
        void applicationSelection(List<String> applications);
        void terminalProcessing();
        void transactionStart();
        void transactionSuccess(TransactionResult result);
        void transactionError(TransactionResult result);
        void authError(String errorDescription);
        void stopping();
        void stopped();
        void signatureRequest();
    }
}
