/*
 * Runs a card payment or refund through a Bluetooth pinpad reader and a REST backend as a
 * singleton state machine. start() stores the context, params and callback. It binds the shared
 * reader and device searcher from PinpadFabric to this model's callbacks, then either reports a
 * stored order error or calls update() to start the reader. Reader events and REST wrapper answers
 * move two shared fields, modelStage and transactionStage, and update() turns the current pair
 * into one PaymentModelCallback notification. Online request data is cached so a later signature
 * can resend it. Backend results go back to the reader (ICC result, session key load or
 * completion) before the final success or error is reported.
 */
package com.melnenia.lib.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.json.JSONText;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.utils.BluetoothDeviceSearcher;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperCallback;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinpadPaymentModel extends BasePaymentModel implements PinpadPaymentModelIntf {
    protected final static String TAG = PinpadPaymentModel.class.getSimpleName();

    private PaymentModelCallback callback;
    private PinpadRestWrapperIntf wrapper;

    /**
     * Created lazily on first call. onStop clears it after a plain stop, so the next getInstance
     * builds a fresh model whose stages start at INACTIVE.
     */
    private static PinpadPaymentModel instance;
    public static PinpadPaymentModel getInstance() {
        if (instance == null) {
            instance = new PinpadPaymentModel();
        }
        return instance;
    }

    private PinpadPaymentModel() {}

    @Override
    public void start(Context context, PaymentParams params, PaymentModelCallback callback) {
        setContext(context);
        this.callback = callback;
        setParams(params);

        PinpadFabric.setTerminalType(this.params.getTerminalType());


        // Both shared components get callbacks bound to this instance; their events reach the
        // model only through getReaderInterface and getSearcherInterface.
        PinpadFabric.getReader().updateContextAndIntf(context, getReaderInterface());
        PinpadFabric.getDeviceSearcher().updateContextAndIntf(context, getSearcherInterface());

        // A pending order error stored for this operation type is reported at once and the reader
        // is not started.
        if (OrderHelper.getError(context, this.params.getOperationType()) != null) {
            if (callback != null) {
                callback.transactionError(new TransactionResult(context, this.params.getOperationType()));
            }
        } else {
            // With modelStage INACTIVE, update() resets the stages, drops the old rest wrapper and
            // starts the reader; if a previous run is still active it only repeats the current
            // stage notification.
            update();
        }
    }

    @Override
    public boolean isInactive() {
        return modelStage == ModelStage.INACTIVE;
    }

    @Override
    public String getClientPaymentId() {
        return params == null ? null : params.getClientPaymentId();
    }

    @Override
    public void stop() {
        // Ignored while INACTIVE or in a stage canStop() rejects. The card-insertion check is read
        // before the stage becomes STOPPING, and beforeError false makes onStop report stopped()
        // rather than an error.
        if (modelStage != ModelStage.INACTIVE && canStop()) {
            boolean needStoppingEmvProcess = modelStage == ModelStage.WAITING_CARD_INSERTION;
            updateStageStopping(false);
            PinpadFabric.getReader().stop(needStoppingEmvProcess);
            PinpadFabric.getDeviceSearcher().stop();
        }
    }

    @Override
    public boolean canStop() {
        // Stopping is refused while configuring, during a transaction and while a stop is already
        // running.
        return modelStage != ModelStage.CONFIGURING &&
                modelStage != ModelStage.TRANSACTION_PROCESSING &&
                modelStage != ModelStage.STOPPING;
    }

    @Override
    public void selectDevice(int index) {
        // index refers to the searcher's current list, in the same order getFoundDevices returns;
        // an index out of range throws from List.get.
        BluetoothDevice device = PinpadFabric.getDeviceSearcher().getDevices().get(index);
        PinpadFabric.getDeviceSearcher().stop();
        PinpadFabric.getReader().selectDevice(new PinpadBluetoothDevice(device));
    }

    @Override
    public void selectApplication(final int index) {
        // Returns to REQUEST_NOT_SENDED, which update() reports as terminalProcessing, and the
        // reader call runs on a new thread rather than the caller's.
        updateTransactionStage(TransactionStage.REQUEST_NOT_SENDED);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PinpadFabric.getReader().selectApplication(index);
            }
        }).start();
    }

    @Override
    public void cancelSelectApplication() {
        // Only acts while the reader is waiting for an application choice; otherwise the call is
        // ignored.
        if (modelStage == ModelStage.TRANSACTION_PROCESSING &&
                transactionStage == TransactionStage.APPLICATION_SELECTION) {
            PinpadFabric.getReader().cancelSelectApplication();
        }
    }

    @Override
    public void setSignature(byte[] bytes) {
        // Resends the online request cached by onOnlineRequest, now with the signature bytes;
        // calls outside the SIGNATURE stage are dropped.
        if (modelStage == ModelStage.TRANSACTION_PROCESSING &&
                transactionStage == PinpadPaymentModel.TransactionStage.SIGNATURE) {
            sendEMVOnlineRequest(cacheEMVOnlineTLV, cacheTerminalSerialNumber, cacheKCV,
                    cacheTransactionMethod, bytes);
        }
    }

    @Override
    public void cancelSignature() {
        // Treated as a failed backend operation with no session key: the message is cached as a
        // non-auth error, and handleFailedOperation then tells the reader or stops the terminal,
        // on a new thread.
        if (modelStage == ModelStage.TRANSACTION_PROCESSING &&
                transactionStage == PinpadPaymentModel.TransactionStage.SIGNATURE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cacheErrorMessage = "Транзакция отменена.";
                    cacheIsAuthError = false;
                    handleFailedOperation(null, null);
                }
            }).start();

        }
    }

    @Override
    public List<String> getFoundDevices() {
        // Names keep the searcher's list order, so a position in this list is the index
        // selectDevice expects.
        List<BluetoothDevice> devices = PinpadFabric.getDeviceSearcher().getDevices();
        List<String> list = new ArrayList<String>();
        for (BluetoothDevice bt : devices) {
            list.add(bt.getName());
        }
        return list;
    }

    private void sendEMVOnlineRequest(Map<String, String> tlv, String serialNumber, String kcv,
                                   BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        // From REQUEST_SENDED on, update() reports transactionStart and onFail only flags a
        // terminal error instead of ending the transaction.
        updateTransactionStage(TransactionStage.REQUEST_SENDED);
        // Payments always use sendProcessPayment. Refunds split by card method: EMV refunds send
        // the description and original transaction number, and sendRefundMsr also sends the
        // amount. signature is null when no cardholder verification was needed.
        if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
            getRestWrapper().sendProcessPayment(JSONText.createJsonText(tlv), serialNumber, kcv,
                    transactionMethod, signature);
        } else {
            if (transactionMethod.isEmv()) {
                getRestWrapper().sendRefundEmv(JSONText.createJsonText(tlv), serialNumber, kcv,
                        params.getDescription(), params.getTransactionNumber(), signature);
            } else {
                getRestWrapper().sendRefundMsr(JSONText.createJsonText(tlv), serialNumber, kcv,
                        params.getDescription(), params.getTransactionNumber(), params.getAmount(),
                        signature);
            }
        }
    }

    private void sendEMVAdviceRequest(Map<String, String> tlv, String serialNumber,
                                      String transactionNumber) {
        // Sent from onICCCompleted for payments whose stored verification asks for advice.
        getRestWrapper().sendAdvice(JSONText.createJsonText(tlv), serialNumber, transactionNumber);
    }

    private void sendKeyLoadingRequest(String serialNumber) {
        // The backend's answer arrives in onKeyLoadingReturned, which loads the key into the
        // reader.
        getRestWrapper().sendKeyLoading(serialNumber);
    }

    /**
     * Coarse lifecycle of the model; INACTIVE marks it idle, and updateStage and
     * updateTransactionStage ignore every change while it holds.
     */
    private enum ModelStage {
        INACTIVE,
        ACTIVATING,
        STOPPING,
        WAITING_FOR_SELECTION_DEVICE,
        CONNECTING,
        CONFIGURING,
        WAITING_CARD_INSERTION,
        TRANSACTION_PROCESSING,
    }

    /**
     * Sub-stage used while modelStage is TRANSACTION_PROCESSING. TRANSACTION_SUCCESSED and
     * TRANSACTION_FAILED mean the backend has answered, which the reader reads through
     * transactionRequestWasProcessedByBackend.
     */
    private enum TransactionStage {
        REQUEST_NOT_SENDED,
        SIGNATURE,
        APPLICATION_SELECTION,
        REQUEST_SENDED,
        TRANSACTION_SUCCESSED,
        TRANSACTION_FAILED
    }

    private ModelStage modelStage = ModelStage.INACTIVE;
    private TransactionStage transactionStage = TransactionStage.REQUEST_NOT_SENDED;
    private PinpadBluetoothDevice cacheCurrentDevice;
    /**
     * Set when the reader fails after the online request was sent or while a signature is awaited;
     * the backend answer then ends the transaction without further reader calls.
     */
    private boolean isTerminalErrorAfterProcessSended;
    /**
     * Set by updateStageStopping: true makes onStop report the cached error, false makes it report
     * stopped().
     */
    private boolean isNeedShowErrorAfterStopped;
    /**
     * Online request data kept from onOnlineRequest so setSignature can send it later.
     */
    private Map<String, String> cacheEMVOnlineTLV;
    private String cacheTerminalSerialNumber;
    private String cacheKCV;
    private BasePinpadReader.TransactionMethod cacheTransactionMethod;
    /**
     * Copied into the stored PaymentVerification by transactionSuccess.
     */
    private boolean cachePinEntered;
    private boolean cacheSignatureRequired;
    /**
     * Session key from a backend answer, loaded into the reader by completeTransaction before
     * finishing; cleared by onKeyLoaded and resetStage.
     */
    private BasePinpadReader.SessionKeyInfo sessionKeyInfo;
    /**
     * Error text and auth flag held until onStop, or an earlier terminal failure, decides how to
     * report them.
     */
    private String cacheErrorMessage;
    private boolean cacheIsAuthError;

    private void updateStageStopping(boolean beforeError) {
        isNeedShowErrorAfterStopped = beforeError;
        updateStage(ModelStage.STOPPING);
    }


    /**
     * Stages are cleared first. The PIN and signature flags are then added to the stored
     * verification, and the saved order error is cleared before notifying.
     */
    private void transactionSuccess() {
        resetStage();
        PaymentVerification data = Global.getPaymentVerification(context);
        data.setPinEntered(cachePinEntered);
        data.setSignRequired(cacheSignatureRequired);
        Global.setPaymentVerification(context, data);
        OrderHelper.clear(context, params.getOperationType());
        if (callback != null) {
            callback.transactionSuccess(new TransactionResult(context, params.getOperationType()));
        }
    }

    /**
     * The error is saved against this operation type, so the next start() reports it at once
     * instead of starting the reader.
     */
    private void transactionError(String errorDescription, boolean needNewTransactionRequest) {
        getRestWrapper().refresh();
        resetStage();
        OrderHelper.setError(context, errorDescription, params.getOperationType());
        if (callback != null) {
            callback.transactionError(new TransactionResult(context, params.getOperationType()));
        }
    }

    /**
     * Unlike transactionError, no order error is stored, so the next start() proceeds normally.
     */
    private void authError(String errorDescription) {
        getRestWrapper().refresh();
        resetStage();
        if (callback != null) {
            callback.authError(errorDescription);
        }
    }

    /**
     * The cached device, online request data and error message survive; only the stages, the
     * terminal-error flag and the session key are cleared.
     */
    private void resetStage() {
        modelStage = ModelStage.INACTIVE;
        transactionStage = TransactionStage.REQUEST_NOT_SENDED;
        isTerminalErrorAfterProcessSended = false;
        sessionKeyInfo = null;
    }

    private void stopTerminal() {
        // The reader is told to stop the EMV transaction only if one was running; the stop ends
        // with an error report.
        boolean withTransaction = modelStage == ModelStage.TRANSACTION_PROCESSING;
        updateStageStopping(true);
        PinpadFabric.getReader().stop(withTransaction);
    }

    /**
     * Finishes on the reader in a fixed order. A pending session key is loaded first, and
     * onKeyLoaded clears it and calls back here. After that, a successful backend answer sends the
     * success completion, and any other outcome stops the terminal so onStop reports the cached
     * error.
     */
    private void completeTransaction() {
        if (sessionKeyInfo != null) {
            PinpadFabric.getReader().loadSessionKey(sessionKeyInfo.key, sessionKeyInfo.kcv, true);
        } else if (transactionStage == TransactionStage.TRANSACTION_SUCCESSED) {
            PinpadFabric.getReader().sendTransactionSuccessedComplete();
        } else {
            stopTerminal();
        }
    }

    private void cacheSessionKeyInfo(String key, String kcv) {
        // A null key leaves any key already cached in place.
        if (key != null) {
            sessionKeyInfo = new BasePinpadReader.SessionKeyInfo(key, kcv);
        }
    }

    private void handleSuccessedRestTransactionResponse(PaymentVerification data) {
        if (data != null) {
            data.setSdkClientPaymentId(params.getClientPaymentId());
        }
        // The verification and its config flags are stored before deciding how to finish.
        Global.setPaymentVerification(context, data);
        transactionStage = TransactionStage.TRANSACTION_SUCCESSED;
        saveConfigProperties(data);
        // The reader already failed after the request, so success is reported straight away
        // without further reader calls.
        if (isTerminalErrorAfterProcessSended) {
            transactionSuccess();
        } else {
            cacheSessionKeyInfo(data.getFw_sk(), data.getFw_kcv());
            // ICC cards get the backend's TLV and DOL values, with each DOL value null when the
            // answer has none; the reader then calls onICCCompleted, which reaches
            // completeTransaction. Other methods go there directly.
            if (cacheTransactionMethod == BasePinpadReader.TransactionMethod.ICC) {
                PaymentVerification.DolData dol = data.getDol();
                PinpadFabric.getReader().sendICCTransactionResult(
                        true, params.getOperationType() == MelneNiaApi.OperationType.REFUND,
                        data.getTlv(),
                        dol == null ? null : dol.get_89(),
                        dol == null ? null : dol.get_8A(),
                        dol == null ? null : dol.get_91(),
                        dol == null ? null : dol.get_71(),
                        dol == null ? null : dol.get_72());
            } else {
                completeTransaction();
            }
        }
    }

    /**
     * Mirrors the success handler. After an earlier terminal failure the cached error is reported
     * at once. Otherwise ICC cards get a declined result, and other methods reach
     * completeTransaction, which stops the terminal because the stage is TRANSACTION_FAILED, after
     * loading any pending key.
     */
    private void handleFailedOperation(String sessionKey, String kcv) {
        transactionStage = TransactionStage.TRANSACTION_FAILED;
        if (isTerminalErrorAfterProcessSended) {
            transactionError(cacheErrorMessage, false);
        } else {
            cacheSessionKeyInfo(sessionKey, kcv);
            if (cacheTransactionMethod == BasePinpadReader.TransactionMethod.ICC) {
                PinpadFabric.getReader().sendICCTransactionResult(
                        false, params.getOperationType() == MelneNiaApi.OperationType.REFUND,
                        null, null, null, null, null, null);
            } else {
                completeTransaction();
            }
        }
    }

    private void handleFailedRestResponse(PaymentVerification data, String errorDescription,
                                          boolean isAuthError) {
        // Config flags are passed on even when the model is already inactive; the error itself is
        // then dropped.
        saveConfigProperties(data);
        if (modelStage != ModelStage.INACTIVE) {
            cacheIsAuthError = isAuthError;
            cacheErrorMessage = errorDescription;
            // Only a failure of the sent online request goes through handleFailedOperation; any
            // other failure, such as one during key loading, stops the terminal and is reported in
            // onStop.
            if (modelStage == ModelStage.TRANSACTION_PROCESSING &&
                    transactionStage == TransactionStage.REQUEST_SENDED) {
                handleFailedOperation(
                        data == null ? null : data.getFw_sk(), data == null ? null : data.getFw_kcv());
            } else {
                stopTerminal();
            }
        }
    }

    private void saveConfigProperties(PaymentVerification data) {
        if (data == null) {
            return;
        }
        Map<String, String> config = new HashMap<String, String>();
        // Only a terminal-capabilities value of exactly 6 characters and a need-update flag equal
        // to "1" in any case are passed on; the map goes to the reader even when empty.
        if (data.getTc() != null && data.getTc().length() == 6) {
            BasePinpadReader.log("server responded terminal capabilities: " + data.getTc());
            config.put(BasePinpadReader.KEY_TERMINAL_CAPABILITIES, data.getTc());
        }
        if (data.getNeedUpdateConfig() != null &&
                data.getNeedUpdateConfig().equalsIgnoreCase("1")) {
            BasePinpadReader.log("server responded need update config flag");
            config.put(BasePinpadReader.KEY_NEED_UPDATE_CONFIG, data.getNeedUpdateConfig());
        }
        PinpadFabric.getReader().setProperties(config);
    }

    private void updateTransactionStage(TransactionStage newTransactionStage) {
        if (modelStage != ModelStage.INACTIVE) {
            // Setting any sub-stage also forces modelStage to TRANSACTION_PROCESSING.
            modelStage = ModelStage.TRANSACTION_PROCESSING;
            transactionStage = newTransactionStage;
            update();
        }
    }

    private void updateStage(ModelStage newStage) {
        if (modelStage != ModelStage.INACTIVE) {
            modelStage = newStage;
            update();
        }
    }

    private void update() {
        // Each stage sends at most one callback; ACTIVATING sends none.
        switch (modelStage) {
            // Sets ACTIVATING on the worker thread before starting the reader, so later reader
            // callbacks pass the INACTIVE guard. The rest wrapper is built anew for this start's
            // context, login and password.
            case INACTIVE:
                resetStage();
                wrapper = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        modelStage = ModelStage.ACTIVATING;
                        PinpadFabric.getReader().start();
                    }
                }).start();
                break;
            case ACTIVATING:
                //nothing
                break;
            case CONNECTING:
                if (callback != null) {
                    // The callback gets a new device object built from the cached device's MAC and
                    // name.
                    callback.connecting(new PinpadBluetoothDevice(cacheCurrentDevice.mac, cacheCurrentDevice.name));
                }
                break;
            case WAITING_FOR_SELECTION_DEVICE:
                if (callback != null) {
                    callback.selectDevice(PinpadFabric.getReader().needPairing());
                }
                break;
            case CONFIGURING:
                if (callback != null) {
                    callback.configuring();
                }
                break;
            case WAITING_CARD_INSERTION:
                if (callback != null) {
                    callback.waitCard();
                }
                break;
            case TRANSACTION_PROCESSING:
                switch (transactionStage) {
                    case REQUEST_NOT_SENDED:
                        if (callback != null) {
                            callback.terminalProcessing();
                        }
                        break;
                    case APPLICATION_SELECTION:
                        if (callback != null) {
                            callback.applicationSelection(PinpadFabric.getReader().getReturnedApplications());
                        }
                        break;
                    case SIGNATURE:
                        if (callback != null) {
                            callback.signatureRequest();
                        }
                        break;
                    // All backend-pending and finished sub-stages are shown as transactionStart.
                    case REQUEST_SENDED:
                    case TRANSACTION_SUCCESSED:
                    case TRANSACTION_FAILED:
                        if (callback != null) {
                            callback.transactionStart();
                        }
                        break;
                }
                break;
            case STOPPING:
                if (callback != null) {
                    callback.stopping();
                }
                break;
        }
    }

    private BluetoothDeviceSearcher.BluetoothDeviceSearcherIntf getSearcherInterface() {
        return new BluetoothDeviceSearcher.BluetoothDeviceSearcherIntf() {
            @Override
            public void update() {
                // Searcher updates are forwarded only while the user is choosing a device;
                // update() then calls selectDevice again.
                if (modelStage == ModelStage.WAITING_FOR_SELECTION_DEVICE) {
                    PinpadPaymentModel.this.update();
                }
            }
        };
    }

    private BasePinpadReader.PinpadReaderCallback getReaderInterface() {
        // The reader drives most stage changes through these methods; the query methods let it
        // read model state.
        return new BasePinpadReader.PinpadReaderCallback() {

            @Override
            public void onConnecting(PinpadBluetoothDevice currentDevice) {
                cacheCurrentDevice = currentDevice;
                updateStage(ModelStage.CONNECTING);
            }

            @Override
            public void onDeviceSelection() {
                // Discovery starts before the stage change, so update() asks the user to choose
                // from a list that may still be filling.
                PinpadFabric.getDeviceSearcher().start();
                updateStage(ModelStage.WAITING_FOR_SELECTION_DEVICE);
            }

            @Override
            public void onApplicationSelection() {
                updateTransactionStage(TransactionStage.APPLICATION_SELECTION);
            }

            @Override
            public void onConfiguring() {
                updateStage(ModelStage.CONFIGURING);
            }

            @Override
            public void onSessionKeyLoadingRequest(String serialNumber) {
                // Shows configuring while the backend fetches a key; onKeyLoadingReturned then
                // passes it to the reader unless the model has gone inactive.
                updateStage(ModelStage.CONFIGURING);
                sendKeyLoadingRequest(serialNumber);
            }

            @Override
            public void onWaitCard() {
                updateStage(ModelStage.WAITING_CARD_INSERTION);
            }

            @Override
            public void onCardDetected() {
                updateTransactionStage(TransactionStage.REQUEST_NOT_SENDED);
            }

            @Override
            public void onOnlineRequest(Map<String, String> tlv, String serialNumber, String kcv,
                                        BasePinpadReader.TransactionMethod transactionMethod,
                                        boolean cardHolderVerificationIsNeeded, boolean isPinEntered) {
                // Every input is cached first: setSignature resends them, and transactionSuccess
                // copies the PIN and signature flags.
                cachePinEntered = isPinEntered;
                cacheTerminalSerialNumber = serialNumber;
                cacheEMVOnlineTLV = tlv;
                cacheTransactionMethod = transactionMethod;
                cacheSignatureRequired = cardHolderVerificationIsNeeded;
                cacheKCV = kcv;
                // With cardholder verification, the request waits for setSignature or
                // cancelSignature.
                if (cardHolderVerificationIsNeeded) {
                    updateTransactionStage(TransactionStage.SIGNATURE);
                } else {
                    sendEMVOnlineRequest(tlv, serialNumber, kcv, transactionMethod, null);
                }
            }

            @Override
            public void onICCCompleted(Map<String, String> tlv, String serialNumber) {
                // Advice is sent only for payments with TLV data when the stored verification asks
                // for it, using that verification's number; completion follows in every case.
                if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT &&
                        tlv != null && Global.getPaymentVerification(context).isNeedAdvice()) {
                    sendEMVAdviceRequest(tlv, serialNumber,
                            Global.getPaymentVerification(context).getNumber());
                }
                completeTransaction();
            }

            @Override
            public void onKeyLoaded(boolean isSuccess) {
                // Cleared before calling completeTransaction so it moves on to the success
                // completion or the stop instead of loading the key again.
                sessionKeyInfo = null;
                PinpadPaymentModel.this.completeTransaction();
            }

            @Override
            public void onTransactionSuccessful() {
                // Ignored unless a transaction is running, so a completion after a reset does
                // nothing.
                if (modelStage == ModelStage.TRANSACTION_PROCESSING) {
                    transactionSuccess();
                }
            }

            @Override
            public void onStop() {
                // Reached after stop() or stopTerminal(). The flag from updateStageStopping
                // chooses between the cached auth or transaction error and a plain stop, which
                // also drops the singleton.
                if (modelStage == ModelStage.STOPPING) {
                    if (isNeedShowErrorAfterStopped) {
                        if (cacheIsAuthError) {
                            authError(cacheErrorMessage);
                        } else {
                            transactionError(cacheErrorMessage, false);
                        }
                    } else {
                        resetStage();
                        instance = null;
                        if (callback != null) {
                            callback.stopped();
                        }
                    }
                }
            }

            @Override
            public void onFail(String errorDescription, boolean needNewTransactionRequest) {
                // Once the request is sent or a signature is awaited, a reader failure is only
                // flagged and the backend answer finishes the transaction. For example, if the
                // reader drops during REQUEST_SENDED, onProcessReturned later sees the flag and
                // calls transactionSuccess. After a backend success the transaction is still
                // reported as successful; any other case ends with an error.
                if (modelStage == ModelStage.TRANSACTION_PROCESSING) {
                    if (transactionStage == TransactionStage.REQUEST_SENDED ||
                            transactionStage == TransactionStage.SIGNATURE) {
                        isTerminalErrorAfterProcessSended = true;
                    } else if (transactionStage == TransactionStage.TRANSACTION_SUCCESSED) {
                        transactionSuccess();
                    } else {
                        transactionError(errorDescription, needNewTransactionRequest);
                    }
                } else {
                    transactionError(errorDescription, needNewTransactionRequest);
                }
            }

            @Override
            public void onAuthError(String errorDescription) {
                // Handled like a backend auth error: the terminal is stopped, and onStop reports
                // authError.
                handleFailedRestResponse(null, errorDescription, true);
            }

            @Override
            public String getAmount() {
                return getTransactionAmount();
            }

            @Override
            public boolean transactionRequestWasProcessedByBackend() {
                // True once the backend has answered the online request, whether accepted or
                // failed.
                return transactionStage == TransactionStage.TRANSACTION_SUCCESSED ||
                        transactionStage == TransactionStage.TRANSACTION_FAILED;
            }

            @Override
            public boolean waitingCardInsertion() {
                return modelStage == ModelStage.WAITING_CARD_INSERTION;
            }

            @Override
            public BasePinpadReader.TransactionMethod transactionMethod() {
                return cacheTransactionMethod;
            }
        };
    }

    private PinpadRestWrapperIntf getRestWrapper() {
        // Built once per start, with that start's context, login and password.
        if (wrapper == null) {
            wrapper = PinpadFabric.createRestWrapper(context, params.getLogin(), params.getPassword(),
                    new PinpadRestWrapperCallback() {
                        @Override
                        public void onRefundReturned(PaymentVerification result) {
                            handleSuccessedRestTransactionResponse(result);
                        }

                        @Override
                        public void onProcessReturned(PaymentVerification result) {
                            handleSuccessedRestTransactionResponse(result);
                        }

                        @Override
                        public void onKeyLoadingReturned(String sk, String kcv) {
                            // A key arriving after the model went inactive is discarded.
                            if (modelStage != ModelStage.INACTIVE) {
                                PinpadFabric.getReader().loadSessionKey(sk, kcv, false);
                            }
                        }

                        @Override
                        public void onError(String errorDescription, PaymentVerification data) {
                            handleFailedRestResponse(data, errorDescription, false);
                        }

                        @Override
                        public void onAuthError(String errorDescription) {
                            handleFailedRestResponse(null, errorDescription, true);
                        }
                    });
        }
        return wrapper;
    }

    /**
     * Forgets the paired terminal stored for this terminal type; being static, it needs no running
     * model.
     */
    public static void removeLinkedTerminal(Context context, TerminalType terminalType) {
        PinpadBluetoothDevice.clear(context, terminalType);
    }

    public static PinpadBluetoothDevice getLinkedTerminal(Context context, TerminalType terminalType) {
        return PinpadBluetoothDevice.getDevice(context, terminalType);
    }
}
