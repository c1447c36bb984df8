/*
 * Defines the shared base for pinpad card readers: the context and callback that subclasses report
 * through, a card-entry method enum, a key holder and a helper that asks the user to turn on
 * Bluetooth. Subclasses carry out the lifecycle declared by the abstract methods: connect and
 * select a device, load a session key, run a card transaction and pass back the online result.
 * Progress and results flow back through PinpadReaderCallback, which also supplies the amount and
 * the transaction state the reader asks about. updateContextAndIntf swaps both shared fields at
 * once, so later events go to the new callback.
 */
package com.melnenia.lib.reader;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;

import java.util.List;
import java.util.Map;

public abstract class BasePinpadReader {
    public static final String KEY_TERMINAL_CAPABILITIES = "KEY_TERMINAL_CAPABILITIES";
    public static final String KEY_NEED_UPDATE_CONFIG = "KEY_NEED_UPDATE_CONFIG";

    /**
     * Set only through updateContextAndIntf; subclasses call it for every event.
     */
    protected PinpadReaderCallback intf;
    protected Context context;

    public static void log(String s) {
        // Fixed at false, so log writes nothing.
        boolean needLog = false;
        if (needLog) {
            Log.e("terminal_log", s);
        }
    }

    public enum TransactionMethod {
        ICC, MCR, NFC;
        /**
         * Chip and contactless entries count as EMV; MCR does not.
         */
        public boolean isEmv() {
            return this == ICC || this == NFC;
        }
    }

    /**
     * Pairs a key string with its kcv string.
     */
    public static class SessionKeyInfo {
        public String kcv;
        public String key;

        public SessionKeyInfo(String key, String kcv) {
            this.key = key;
            this.kcv = kcv;
        }
    }

    public interface PinpadReaderCallback {
        void onConnecting(PinpadBluetoothDevice device);
        void onDeviceSelection();
        void onConfiguring();
        void onApplicationSelection();
        void onCardDetected();
        void onWaitCard();
        void onSessionKeyLoadingRequest(String serialNumber);
        void onFail(String error, boolean canCancelProccess);
        void onAuthError(String e);
        void onStop();

        /**
         * Carries the EMV data gathered for an online authorization, plus whether a signature is
         * required and whether a PIN was entered.
         */
        void onOnlineRequest(Map<String, String> EMVDataElementsMap, String serialNumber, String kcv, TransactionMethod transactionMethod, boolean signatureRequired, boolean pinEntered);
        void onICCCompleted(Map<String, String> EMVDataElementsMap, String serialNumber);

        void onTransactionSuccessful();

        void onKeyLoaded(boolean success);

        String getAmount();

        TransactionMethod transactionMethod();
        /**
         * Queried by the reader, letting it ask the app about the transaction state.
         */
        boolean transactionRequestWasProcessedByBackend();
        boolean waitingCardInsertion();
    }

    /**
     * Does nothing when the device has no Bluetooth adapter or it is already on. The prompt is
     * shown only when c is an Activity, and its result arrives in that activity's onActivityResult
     * with request code 1.
     */
    public static void enableBluetooth(Context c) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int REQUEST_ENABLE_BT = 1;
            if (c instanceof Activity) {
                ((Activity) c).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Replaces both fields together, so later reader events go to the new callback and context.
     */
    public void updateContextAndIntf(final Context activity, PinpadReaderCallback callback) {
        context = activity;
        intf = callback;
    }

    public abstract void start();
    public abstract void selectDevice(final PinpadBluetoothDevice device);
    public abstract void stop(boolean isFail);
    public abstract void loadSessionKey(String key, String kcv, boolean afterTransaction);
    public abstract List<String> getReturnedApplications();
    /**
     * Passes the online outcome and the returned tag values back to the card so it can finish the
     * EMV flow.
     */
    public abstract void sendICCTransactionResult(boolean onlinePassed, boolean refund, String tlv, String tag89, String tag8A, String tag91, String tag71, String tag72);
    public abstract void sendTransactionSuccessedComplete();
    public abstract void selectApplication(int appNumber);
    public abstract void cancelSelectApplication();
    public abstract boolean needPairing();
    public abstract void setProperties(Map<String, String> props);
}
