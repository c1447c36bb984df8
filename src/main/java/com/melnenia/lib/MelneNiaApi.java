/*
 * Exposes one shared entry point that validates payment arguments, stores the order, client and
 * credentials through Global, and hands each transaction to a singleton payment model chosen by
 * terminal type. DATECS_DRD50 payments go through startTransaction on the outer object, while
 * INGENICO_RP750X and DSPREAD_QPOS go through the PinPadApi returned by pinPad(). Both start paths
 * share one lock, so only one start runs at a time. The chosen model is kept in a field, so later
 * calls such as stop, progress, or application and signature selection reach the model last
 * started. Transaction history is fetched separately under its own lock.
 */
package com.melnenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.DRD50PaymentModel;
import com.melnenia.lib.models.PaymentModelIntf;
import com.melnenia.lib.models.PinpadPaymentModel;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.AuthParams;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.utils.FormatUtils;
import com.melnenia.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MelneNiaApi {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same models and lock objects.
     */
    private static MelneNiaApi instance = new MelneNiaApi();

    private PinPadApi pinPadInstance = new PinPadApi();

    /**
     * Null until the first DRD50 startTransaction reaches model selection; the delegating methods
     * below check for null and fall back to doing nothing or returning 0.
     */
    private PaymentModelIntf paymentModel;

    private MelneNiaApi() {
    }

    public static MelneNiaApi getInstance() {
        return instance;
    }

    public enum OperationType {
        PAYMENT, REFUND
    }

    /**
     * Guards both start paths, including PinPadApi.startTransaction, which reaches it through the
     * enclosing instance, so a DRD50 start and a pin pad start cannot interleave; stop and the
     * getters do not take it.
     */
    private Object readerLock = new Object();

    /**
     * Validation runs before the model is chosen, so bad arguments throw before paymentModel
     * changes; an unsupported terminal type only throws after checkArgs has already saved the
     * order, client and credentials.
     */
    public void startTransaction(Context context, PaymentParams args, PaymentModelIntf.PaymentModelCallback callback) throws MelneNiaException {
        synchronized (readerLock) {
            checkArgs(args, context);
            if (args.getTerminalType() == TerminalType.DATECS_DRD50) {
                paymentModel = DRD50PaymentModel.getInstance();
            } else {
                throw new MelneNiaException(MelneNiaException.ARGS_NOT_SUPPORTED_EXCEPTION, StringUtils.getResourseString(context, "exception_args_unsupported_terminal_type"));
            }
            paymentModel.start(context, args, callback);
        }
    }

    /**
     * Forwards the caller's pick from a list of card applications to the running model, and does
     * nothing if no DRD50 start has happened.
     */
    public void setApplicationSelected(int index) {
        if (paymentModel != null) {
            paymentModel.applicationSelection(index);
        }
    }

    /**
     * Kept separate from readerLock so fetching history never waits on a payment start.
     */
    private Object transactionsLock = new Object();

    public void getTransactionsEx(Context context, GetTransactionsListExParams args, TransactionsListModel.TransactionsListExCallback callback) throws MelneNiaException {
        synchronized (transactionsLock) {
            if (args == null) {
                throw new MelneNiaException(MelneNiaException.ARGS_IS_NULL_EXCEPTION, StringUtils.getResourseString(context, "exception_args_is_null"));
            }
            // Throws only when TextUtils.isEmpty is true and FormatUtils.isNumeric returns false,
            // so any non-empty login passes; the password check below works the same way.
            if (TextUtils.isEmpty(args.getLogin()) && !FormatUtils.isNumeric(args.getLogin())) {
                throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_login"));
            }
            if (TextUtils.isEmpty(args.getPassword()) && !FormatUtils.isNumeric(args.getPassword())) {
                throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_password"));
            }
            // Credentials are saved globally before the model starts, replacing any that an
            // earlier payment start stored; no amount or terminal checks apply on this path.
            Global.setAuthParams(context, new AuthParams(args.getLogin(), args.getPassword()));
            TransactionsListModel.getInstance().startEx(context, callback, args);
        }
    }

    public void stopTransaction() {
        if (paymentModel != null) {
            paymentModel.stop();
        }
    }

    /**
     * Returns 0 when no DRD50 model has been chosen, which callers cannot tell apart from a
     * transaction at zero progress.
     */
    public double getProgress() {
        if (paymentModel != null) {
            return paymentModel.getProgress();
        } else {
            return 0;
        }
    }

    public int getChargeLevel() {
        if (paymentModel != null) {
            return paymentModel.getChargeLevel();
        } else {
            return 0;
        }
    }

    /**
     * Only the amount, discount and description of the order held by Global are overwritten before
     * it is stored back, while the client is always a new object, so client details from an
     * earlier payment are not carried over.
     */
    private void saveArgs(PaymentParams args, Context context) {
        Order order = Global.getOrderN(context);
        order.setAmount(args.getAmount());
        order.setDiscount(args.getDiscount());
        order.setDescription(args.getDescription());
        Global.setOrder(context, order);

        Client client = new Client();
        client.setEmail(args.getMail());
        client.setPhone(args.getPhone());
        client.setSignature(args.getSignature());
        Global.setClient(context, client);
    }

    /**
     * Checks run in order: null args, login, password, amount (null or negative rejected, zero
     * allowed), description (null rejected, empty allowed), then fields tied to the operation. The
     * first failure throws, and nothing is stored until every earlier check has passed.
     */
    private void checkArgs(PaymentParams args, Context context) throws MelneNiaException {
        if (args == null) {
            throw new MelneNiaException(MelneNiaException.ARGS_IS_NULL_EXCEPTION, StringUtils.getResourseString(context, "exception_args_is_null"));
        }

        if (TextUtils.isEmpty(args.getLogin()) && !FormatUtils.isNumeric(args.getLogin())) {
            throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_login"));
        }
        if (TextUtils.isEmpty(args.getPassword()) && !FormatUtils.isNumeric(args.getPassword())) {
            throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_password"));
        }
        if (args.getAmount() == null || args.getAmount() < 0) {
            throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_amount"));
        }
        if (args.getDescription() == null) {
            throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_description"));
        }
        // A refund needs the number of the transaction it refers to and skips saveArgs, so the
        // stored order and client stay as they were; a null operation type is handled as a
        // payment.
        if (args.getOperationType() == OperationType.REFUND) {
            if (TextUtils.isEmpty(args.getTransactionNumber())) {
                throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_transaction_number"));
            }
        } else {
            if (args.getSignature() == null && args.getTerminalType() == TerminalType.DATECS_DRD50) {
                throw new MelneNiaException(MelneNiaException.ARGS_FORMAT_EXCEPTION, StringUtils.getResourseString(context, "exception_args_format_signature"));
            }
            saveArgs(args, context);
        }
        // Runs for both refunds and payments, and only once every check above has passed.
        Global.setAuthParams(context, new AuthParams(args.getLogin(), args.getPassword()));
    }

    public void changeTestMode(Context context, boolean isTestMode) {
        // Test mode stores server id 2 through Global, and normal mode stores 0.
        Global.setIDServer(context, isTestMode ? 2 : 0);
    }

    public PinPadApi pinPad() {
        return pinPadInstance;
    }

    /**
     * As a non-static inner class it uses the outer readerLock, and its own model field holds the
     * pin pad model from its last start.
     */
    public class PinPadApi {

        private PinpadPaymentModelIntf pinPadPaymentModel;

        private PinPadApi() {
        }

        public void startTransaction(Context context, PaymentParams args, PinpadPaymentModelIntf.PaymentModelCallback callback) throws MelneNiaException {
            synchronized (readerLock) {
                if (args.getTerminalType() == TerminalType.INGENICO_RP750X || args.getTerminalType() == TerminalType.DSPREAD_QPOS) {
                    pinPadPaymentModel = PinpadPaymentModel.getInstance();
                    // A start counts as new only when the client payment id is non-null and
                    // differs, ignoring case, from the id the model already holds. For example,
                    // model "abc" and args "ABC" count as the same payment, so the error reset and
                    // busy check are skipped and the model is started again with these args.
                    boolean canStartPayment = args.getClientPaymentId() != null && !args.getClientPaymentId().equalsIgnoreCase(pinPadPaymentModel.getClientPaymentId());
                    if (canStartPayment) {
                        // The stored error for this operation type is cleared before the busy
                        // check, so it is cleared even when the start is then rejected.
                        OrderHelper.setError(context, null, args.getOperationType());
                        if (!pinPadPaymentModel.isInactive()) {
                            throw new MelneNiaException(MelneNiaException.ANOTHER_PAYMENT_IS_STARTED_EXCEPTION, StringUtils.getResourseString(context, "exception_another_payment_is_started"));
                        }
                    }
                } else {
                    throw new MelneNiaException(MelneNiaException.ARGS_NOT_SUPPORTED_EXCEPTION, StringUtils.getResourseString(context, "exception_args_unsupported_terminal_type"));
                }
                // Unlike the DRD50 path, validation here runs after the model is chosen and the
                // busy check; with a null client payment id both are skipped and only checkArgs
                // decides.
                checkArgs(args, context);
                pinPadPaymentModel.start(context, args, callback);
            }
        }

        public void stopTransaction() {
            if (pinPadPaymentModel != null) {
                pinPadPaymentModel.stop();
            }
        }

        public void removeLinkedDevice(Context context, TerminalType type) {
            PinpadPaymentModel.removeLinkedTerminal(context, type);
        }

        public PinpadBluetoothDevice getLinkedTerminal(Context context, TerminalType type) {
            return PinpadPaymentModel.getLinkedTerminal(context, type);
        }

        public List<String> getFoundDevices() {
            // Returns a new empty list rather than null before any pin pad start.
            return pinPadPaymentModel == null ? new ArrayList<String>() : pinPadPaymentModel.getFoundDevices();
        }

        public void selectDevice(int index) {
            pinPadPaymentModel.selectDevice(index);
        }

        public boolean canStop() {
            return pinPadPaymentModel.canStop();
        }

        public void selectApplication(int index) {
            pinPadPaymentModel.selectApplication(index);
        }

        public void cancelSelectApplication() {
            pinPadPaymentModel.cancelSelectApplication();
        }

        public void setSignature(byte[] signature, Context context) throws MelneNiaException {
            // Rejects a null or empty signature with SIGNATURE_IS_MISSING_EXCEPTION before
            // anything reaches the model.
            if (signature == null || signature.length == 0) {
                throw new MelneNiaException(MelneNiaException.SIGNATURE_IS_MISSING_EXCEPTION, StringUtils.getResourseString(context, "exception_signature_is_missing"));
            }
            pinPadPaymentModel.setSignature(signature);
        }

        public void cancelSignature() {
            pinPadPaymentModel.cancelSignature();
        }
    }
}
