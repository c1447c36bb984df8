/*
 * Drives a Bluetooth card-payment pinpad through the QPOSService library as one shared reader that
 * reports progress and failures to the host through intf. A session runs as a chain of device
 * callbacks. It connects, then reads the serial number, then the firmware version, then pushes EMV
 * configuration if needed, then requests and loads a session key if none is stored for that
 * serial, and only then starts a trade. Chip, contactless and magnetic-stripe results are turned
 * into parameter maps for onOnlineRequest, and the host's answer is sent back to the device.
 * Failures and the normal end of a session go through deactivateDevice, which disconnects or
 * resets, and the stored callback runs once the device reports the disconnection.
 */
package com.melnenia.lib.reader;

import android.os.Handler;
import android.text.TextUtils;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.qpos.CVMResult;
import com.melnenia.lib.reader.utils.qpos.QPOSConfigController;
import com.melnenia.lib.reader.utils.qpos.QPOSHelper;
import com.melnenia.lib.reader.utils.qpos.QPOSListenerAdapter;
import com.melnenia.lib.reader.utils.rp750x.KCVDevices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QPOSReader extends BasePinpadReader {

    protected String TAG = QPOSReader.class.getSimpleName();
    /**
     * User-facing failure texts; each reaches the host only through failCallback, which passes it
     * to intf.onFail.
     */
    private final String MSG_SESSION_KEY_LOADING_ERROR = "Не удалось загрузить сессионный ключ в терминал. Обратитесь в службу поддержки.";
    private final String MSG_NO_SERIAL_NUMBER = "Не удалось получить серийный номер терминала. Попробуйте еще раз.";
    private final String MSG_NO_FIRMWARE_VERSION = "Не удалось получить версию прошивки терминала. Попробуйте еще раз.";
    private final String MSG_NO_DETECTED = "Не удалось соединиться с терминалом. Попробуйте перезагрузить его.";
    private final String MSG_DECLINED = "Транзакция отклонена.";
    private final String MSG_CANCELED = "Транзакция отменена.";
    private final String MSG_DISCONNECTED = "Связь с терминалом потеряна.";
    private final String MSG_NFC_TERMINATED = "Не удалось обработать данные карты. Попробуйте еще раз.";
    private final String MSG_COMMON_ERROR = "Не удалось провести транзакцию. Попробуйте еще раз.";
    private final String MSG_TIMEOUT = "Терминал не ответил на команду за заданное время. Попробуйте еще раз.";
    private final String MSG_PAYMENT_SYSTEM_NFC_NOT_SUPPORTED = "Вставьте карту чипом.";

    /**
     * Replaced on every activateDevice and set to null in disconnected; disconnected, error and
     * loadConfig check it for null, so callbacks arriving after a disconnection are ignored there.
     */
    private QPOSService pos;
    private QPOSService.QPOSServiceListener listener;

    /**
     * Created with the no-argument constructor while the singleton is built, so it binds to the
     * Looper of the thread that initialises this class; it is passed with the listener to
     * initListener.
     */
    private Handler _handler = new Handler();

    /**
     * Filled by applicationSelection and returned by getReturnedApplications; selectApplication
     * forwards an index that the host chooses.
     */
    private List<String> emvApplications;
    private PinpadBluetoothDevice currentDevice;
    private String currentDeviceSerialNumber;
    private String currentDeviceFirmwareVersion;
    private String currentKCV;
    private String cachedFinalAdviceTlv; // TLV из final advice, передается в onICCCompleted

    /**
     * Run by disconnected once the link drops. activateDevice presets it to a "connection lost"
     * failure, so a drop that nobody requested is reported as a failure, while deactivateDevice
     * replaces it with the caller's own follow-up.
     */
    private Runnable deactivateCallback;
    /**
     * Set by loadSessionKey before each key update and invoked by QPOSKeyLoadingListener when the
     * device answers.
     */
    private Operationable loadSessionKeyCallback;

    /**
     * True only between a resetPosStatus request and the next deactivateDevice call; while it is
     * set, any device error is treated as the end of the reset and leads to a disconnect.
     */
    private boolean isResets;
    /**
     * Set just before disconnectBT and cleared in disconnected; while it is true, deactivateDevice
     * does nothing, so a callback passed to it then is neither stored nor run.
     */
    private boolean isDisconnecting;

    /**
     * Handles the EMV configuration step, reports back through QPOSConfigControllerCallback and
     * decides whether startTransaction configures first.
     */
    private final QPOSConfigController qposConfigController = new QPOSConfigController();

    /**
     * Eagerly created singleton, so all connection and transaction state is shared by every caller
     * of getInstance.
     */
    private static final QPOSReader instance = new QPOSReader();

    public static QPOSReader getInstance() {
        return instance;
    }

    @Override
    public boolean needPairing() {
        return false;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        // The update flag is raised only when a serial number is known and the firmware is not the
        // old version; otherwise the request is dropped, not deferred.
        if (properties.containsKey(KEY_NEED_UPDATE_CONFIG)) {
            if (currentDeviceSerialNumber != null && !QPOSHelper.isOldFirmwareVersion(currentDeviceFirmwareVersion)) {
                log("set need update config");
                qposConfigController.setNeedUpdate();
            }
        }
    }

    @Override
    public void start() {
        // Clears flags left from a previous session so that deactivateDevice and error() start
        // from a known state.
        isResets = false;
        isDisconnecting = false;
        enableBluetooth(context);
        // The saved device may be null, in which case selectDevice asks the host to pick one
        // instead of connecting.
        selectDevice(PinpadBluetoothDevice.getDevice(context, TerminalType.DSPREAD_QPOS));
    }

    @Override
    public void stop(boolean withStopTransaction) {
        // withStopTransaction chooses a device reset over a plain disconnect; intf.onStop runs
        // only after the device reports the disconnection, or at once if no service exists.
        deactivateDevice(new Runnable() {
            @Override
            public void run() {
                if (intf != null) {
                    intf.onStop();
                }
            }
        }, withStopTransaction);
    }

    @Override
    public void selectDevice(PinpadBluetoothDevice device) {
        // A null device makes the host choose one; otherwise intf hears about the connection
        // attempt and connecting starts at once.
        currentDevice = device;
        if (currentDevice != null) {
            if (intf != null) {
                intf.onConnecting(currentDevice);
            }
            activateDevice();
        }
        else {
            if (intf != null) {
                intf.onDeviceSelection();
            }
        }
    }

    @Override
    public List<String> getReturnedApplications() {
        return emvApplications;
    }

    @Override
    public void sendICCTransactionResult(boolean success, boolean refund, String tlv, String f89, String f8A, String f91, String f71, String f72) {
        log("send icc transaction result: " + tlv);
        // Only tlv reaches the device; on failure the fixed TLV is sent instead of whatever the
        // host passed.
        pos.sendOnlineProcessResult(success ? tlv : "8A023036"); // код ответа авторизации (8A) "06"
    }

    @Override
    public void sendTransactionSuccessedComplete() {
        log("send transaction successed complete");
        // Ends the session by disconnecting; onTransactionSuccessful fires later from
        // disconnected, not here.
        deactivateDevice(new Runnable() {
            @Override
            public void run() {
                log("TRANSACTION SUCCESS");
                if (intf != null) {
                    intf.onTransactionSuccessful();
                }
            }
        });
    }

    @Override
    public void selectApplication(int index) {
        pos.selectEmvApp(index);
    }

    @Override
    public void cancelSelectApplication() {
        pos.cancelSelectEmvApp();
    }

    @Override
    public void loadSessionKey(String key, String kcv, boolean afterTransaction) {
        log("load session key" + (afterTransaction ? " after transaction" : ""));
        // Two variants. After a transaction the host is only told whether the key loaded. Before
        // one, success resumes startTransaction, which now finds the stored KCV and starts the
        // trade, while failure disconnects with the key-loading message.
        loadSessionKeyCallback = afterTransaction ? new Operationable() {
            @Override
            public void result(boolean loaded) {
                if (loaded) {
                    log("session key loaded success");
                    KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
                }
                else {
                    log("session key loading fail");
                }
                if (intf != null) {
                    intf.onKeyLoaded(loaded);
                }
            }
        }
        : new Operationable() {
            @Override
            public void result(boolean loaded) {
                if (loaded) {
                    log("session key loaded success");
                    KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
                    startTransaction();
                }
                else {
                    log("session key loading fail");
                    deactivateDevice(failCallback(MSG_SESSION_KEY_LOADING_ERROR));
                }
            }
        };
        // Stored first because the callback saves it under the serial number only after the device
        // confirms the key.
        currentKCV = kcv;
        // The KCV sent to the device keeps the first 6 characters of kcv and appends ten zeros,
        // giving 16 characters; a kcv shorter than 6 characters throws
        // StringIndexOutOfBoundsException here.
        pos.udpateWorkKey(
                key,
                kcv.substring(0, 6) + "0000000000",
                "",
                "",
                "",
                "",
                0);
    }

    private void activateDevice() {
        log("activate device with name: " + currentDevice.name + ", mac: " + currentDevice.mac);
        // Until a caller asks for a deactivation, losing the link is reported as a "connection
        // lost" failure.
        deactivateCallback = failCallback(MSG_DISCONNECTED);
        qposConfigController.setContextAndCallback(context, new QPOSConfigControllerCallback());
        // The adapter dispatches each group of device events to one of these handlers, and all of
        // them share this reader's fields.
        listener = new QPOSListenerAdapter(
                new QPOSConnectionListener(),
                qposConfigController.getConfigurationListener(),
                new QPOSKeyLoadingListener(),
                new QPOSTransactionListener(),
                null
        );
        pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        pos.setConext(context);
        pos.initListener(_handler, listener);
        // The connection result arrives later through QPOSConnectionListener, and connected()
        // starts the serial number, firmware and transaction chain.
        pos.connectBluetoothDevice(true, 25, currentDevice.mac);
    }

    private void deactivateDevice(Runnable callback) {
        deactivateDevice(callback, false);
    }

    /**
     * With pos present the callback is deferred: it is stored as deactivateCallback and run by
     * disconnected. With pos null it runs at once.
     */
    private void deactivateDevice(Runnable callback, boolean resetDeviceStatus) {
        log("deactivate device, resetDeviceStatus: " + resetDeviceStatus);
        // Cleared on every call, so the second deactivation that follows a reset disconnects
        // instead of resetting again.
        isResets = false;
        if (!isDisconnecting) {
            if (pos != null) {
                deactivateCallback = callback;
                // A reset does not disconnect here; error() sees isResets and calls this method
                // again without a reset, and that call disconnects.
                if (resetDeviceStatus) {
                    isResets = true;
                    pos.resetPosStatus();
                }
                else {
                    isDisconnecting = true;
                    log("disconnecting");
                    pos.disconnectBT();
                }
            }
            else {
                callback.run();
            }
        }
    }

    private void startTransaction() {
        // Configuration comes first, and its success callback calls back into this method, so each
        // later step is reached by re-entering it.
        if (qposConfigController.isNeedUpdateConfig()) {
            if (intf != null) {
                intf.onConfiguring();
            }
            qposConfigController.start();
        }
        else {
            // No KCV stored for this serial means no session key has been loaded yet; the host
            // must supply one through loadSessionKey, which re-enters this method on success.
            if (KCVDevices.get(context, currentDeviceSerialNumber) == null) {
                log("key loading request");
                if (intf != null) {
                    intf.onSessionKeyLoadingRequest(currentDeviceSerialNumber);
                }
            }
            else {
                log("start transaction");
                pos.setFormatId("0020");
                pos.setCardTradeMode(qposConfigController.getCardTradeMode());
                pos.doTrade(30);
            }
        }
    }

    /**
     * Puts the same three fields into every online request map, overwriting any existing keys with
     * those names.
     */
    private void setCommonFieldsForOnlineRequest(Map<String, String> paramsMap) {
        paramsMap.put("FirmwareVersion", currentDeviceFirmwareVersion);
        // When the controller has no hash, the fixed value is sent, so this field is never null.
        paramsMap.put("ConfigHash",
                qposConfigController.getConfigHash() != null ? qposConfigController.getConfigHash() : "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"); // 32 "A"
        paramsMap.put("ConfigVersion", "1.0");
    }

    /**
     * Wraps a message in a Runnable for deactivateDevice, so the failure is usually reported only
     * after the disconnect completes.
     */
    private Runnable failCallback(final String message) {
        return new Runnable() {
            @Override
            public void run() {
                log("fail: " + message);
                if (intf != null) {
                    intf.onFail(message, false);
                }
            }
        };
    }

    private class QPOSConnectionListener implements QPOSListenerAdapter.ConnectionListener {

        @Override
        public void noDetected() {
            log("noDetected");
            deactivateDevice(failCallback(MSG_NO_DETECTED));
        }

        @Override
        public void connected() {
            log("connected");
            // The device is saved only after a successful connection, so start() picks it again
            // next time.
            currentDevice.save(context, TerminalType.DSPREAD_QPOS);
            // Starts the chain: the answer comes to serialNumber, which requests device info, and
            // that answer comes to firmwareVersion.
            pos.getQposId();
        }

        @Override
        public void disconnected() {
            log("disconnected");
            isDisconnecting = false;
            // The pos check makes the cleanup and the callback run once; a repeated disconnect
            // event after pos is cleared does nothing. The firmware version, currentKCV and stored
            // KCVs are not cleared.
            if (pos != null) {
                pos = null;
                currentDevice = null;
                currentDeviceSerialNumber = null;
                cachedFinalAdviceTlv = null;
                deactivateCallback.run();
            }
        }

        @Override
        public void serialNumber(String serialNumber) {
            // TextUtils.isEmpty treats null and "" alike, so either one ends the session.
            if (TextUtils.isEmpty(serialNumber)) {
                deactivateDevice(failCallback(MSG_NO_SERIAL_NUMBER));
            }
            else {
                log("serial number: " + serialNumber);
                currentDeviceSerialNumber = serialNumber;
                pos.getQposInfo();
            }
        }

        @Override
        public void firmwareVersion(String firmwareVersion) {
            if (TextUtils.isEmpty(firmwareVersion)) {
                deactivateDevice(failCallback(MSG_NO_FIRMWARE_VERSION));
            }
            else {
                log("firmware version: " + firmwareVersion);
                currentDeviceFirmwareVersion = firmwareVersion;
                // The firmware version is known before startTransaction, and setProperties,
                // configuration and the contactless CVM choice all depend on whether it is old.
                startTransaction();
            }
        }
    }

    private class QPOSKeyLoadingListener implements QPOSListenerAdapter.KeyLoadingListener {

        @Override
        public void sessionKeyLoaded(boolean status) {
            // Forwards the device's answer to the callback that loadSessionKey stored most
            // recently.
            loadSessionKeyCallback.result(status);
        }
    }

    private class QPOSTransactionListener implements QPOSListenerAdapter.TransactionListener {

        @Override
        public void setAmount() {
            // The device asks for this during the trade; the host amount is converted by
            // QPOSHelper before it is sent with fixed parameters.
            String amount = QPOSHelper.convertAmount(intf.getAmount());
            log("set amount: " + amount);
            pos.setAmountIcon("RUB");
            pos.setAmount(amount, "", "0643", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void setTime() {
            // The device clock is set from the phone's time as 14 digits, year through seconds,
            // and SimpleDateFormat uses the default time zone.
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            log("set datetime: " + time);
            pos.sendTime(time);
        }

        @Override
        public void waitingCard() {
            log("waiting card");
            if (intf != null) {
                intf.onWaitCard();
            }
        }

        @Override
        public void cardReaded(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
            log("card readed: " + result.name());
            // Chip card: EMV processing continues on the device, and the outcome comes back
            // through onlineProcess, finalAdvice and result.
            if (result == QPOSService.DoTradeResult.ICC) {
                if (intf != null) {
                    intf.onCardDetected();
                }
                pos.doEmvApp(QPOSService.EmvOption.START);
            }
            else if (result == QPOSService.DoTradeResult.NFC_ONLINE) {
                if (intf != null) {
                    intf.onCardDetected();
                }
                // Contactless online: card data comes from the batch data and from single tags
                // read now, and the online request is sent directly, with no onlineProcess step.
                Hashtable<String, String> NFCData = pos.getNFCBatchData();
                String tlv = NFCData.get("tlv");
                String pin = data.get("pinBlock");
                String PAN = data.get("maskedPAN");
                String tlv_9f34 = (String) pos.getICCTag(1, 1, "9F34").get("tlv"); // CVM Results

                log("data: " + data);
                log("tlv: " + tlv);
                log("maskedPAN: " + PAN);
                log("tlv_9f34 (CVMResult): " + tlv_9f34);

                Map<String, String> params = new HashMap<>();
                params.put("tlv", tlv);
                params.put("PinBlock", pin);
                params.put("IsNFC", "1");
                setCommonFieldsForOnlineRequest(params);

                // On newer firmware the payment system comes from the masked PAN; only Mastercard
                // and Visa get a CVM decision, and every other system fails with the message
                // asking for the chip.
                CVMResult cvmResult;
                try {
                    // для старой прошивки CVM определяется только по 9F34
                    if (!QPOSHelper.isOldFirmwareVersion(currentDeviceFirmwareVersion)) {
                        String tlv_9f66 = (String) pos.getICCTag(1, 1, "9F66").get("tlv");  // TTQ
                        String tlv_9f6c = (String) pos.getICCTag(1, 1, "9F6C").get("tlv");  // CTQ
                        String tlv_9f6e = (String) pos.getICCTag(1, 1, "9F6E").get("tlv");  // TPD

                        log("tlv_9f66 (TTQ): " + tlv_9f66);
                        log("tlv_9f6c (CTQ): " + tlv_9f6c);
                        log("tlv_9f6e (TPD): " + tlv_9f6e);

                        QPOSHelper.PaymentSystem paymentSystem = QPOSHelper.getPaymentSystem(PAN);
                        log("paymentSystem: " + paymentSystem);

                        switch (paymentSystem) {
                            case MASTERCARD:
                                cvmResult = QPOSHelper.getCVMResultForMasterCardNFC(tlv_9f6e, tlv_9f34);
                                break;
                            case VISA:
                                cvmResult = QPOSHelper.getCVMResultForVisaNFC(tlv_9f6c, tlv_9f66);
                                break;
                            case MIR:
                                deactivateDevice(failCallback(MSG_PAYMENT_SYSTEM_NFC_NOT_SUPPORTED));
                                return;
                            default:
                                deactivateDevice(failCallback(MSG_PAYMENT_SYSTEM_NFC_NOT_SUPPORTED));
                                return;
                        }
                    }
                    else {
                        cvmResult = QPOSHelper.getCVMResult(tlv_9f34);
                    }
                }
                catch (IllegalArgumentException e) {
                    deactivateDevice(failCallback(e.getMessage()));
                    return;
                }
                log("CVMResult signature: " + cvmResult.sign + ", pin: " + cvmResult.pin);

                if (intf != null) {
                    // The signature and PIN flags come from the CVM result, and the KCV stored for
                    // this serial is passed along with the request.
                    intf.onOnlineRequest(params, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.NFC, cvmResult.sign, cvmResult.pin);
                }
            }
            else if (result == QPOSService.DoTradeResult.MCR) {
                if (intf != null) {
                    intf.onCardDetected();
                }
                String pin = data.get("pinBlock");
                String encTracks = data.get("encTrack2");
                String trackksn = data.get("trackksn");
                String track2Len = data.get("track2Length");

                log("data: " + data);

                // For magnetic stripe the PIN block decides the CVM. A null or empty block gives
                // signature only, an all-zero block gives signature only, and a block with any
                // non-zero character gives PIN only, so both flags are never true together.
                boolean signatureNeed = false;
                boolean pinNeed = false;
                if (TextUtils.isEmpty(pin)) {
                    signatureNeed = true;
                }
                else {
                    // PIN-блок из одних нулей означает, что PIN не вводился
                    String reg = "[^0]";
                    // The pattern matches any character other than '0', so find() is true as soon
                    // as one such character appears.
                    Pattern pattern = Pattern.compile(reg);
                    Matcher matcher = pattern.matcher(pin);
                    boolean containsNonZero = matcher.find();
                    if (containsNonZero) {
                        pinNeed = true;
                    }
                    else {
                        signatureNeed = true;
                    }
                }

                final Map<String, String> params = new HashMap<>();
                params.put("EncTrack2", encTracks);
                params.put("KSN", trackksn);
                params.put("Track2Length", track2Len);
                params.put("PinBlock", pin);
                params.put("PinEntered", pinNeed ? "1" : "0");
                setCommonFieldsForOnlineRequest(params);

                if (intf != null) {
                    intf.onOnlineRequest(params, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, signatureNeed, pinNeed);
                }
            }
            else if (result == QPOSService.DoTradeResult.NFC_OFFLINE
                    || result == QPOSService.DoTradeResult.NFC_DECLINED) {
                // Both contactless offline outcomes are reported as a decline here.
                deactivateDevice(failCallback(MSG_DECLINED));
            }
            else {
                // Any other trade result fails with its enum name in the message.
                deactivateDevice(failCallback("Ошибка: " + result.name()));
            }
        }

        @Override
        public void onlineProcess(String tlv) {
            log("online process: " + tlv);

            Map<String, String> params = new HashMap<>();
            params.put("tlv", tlv);
            setCommonFieldsForOnlineRequest(params);

            // For chip cards the CVM is read from the TLV that the device passes to this step.
            CVMResult cvmResult = QPOSHelper.getCVMResult(tlv);
            log("CVMResult signature: " + cvmResult.sign + ", pin: " + cvmResult.pin);

            if (intf != null) {
                intf.onOnlineRequest(params, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.ICC, cvmResult.sign, cvmResult.pin);
            }
        }

        @Override
        public void finalAdvice(String tlv) {
            log("final advice: " + tlv);
            // Only the latest advice is kept; it is read by result() and cleared on disconnection.
            cachedFinalAdviceTlv = tlv;
        }

        @Override
        public void applicationSelection(List<String> appList) {
            // Stored before notifying the host, so getReturnedApplications already returns the
            // list when onApplicationSelection runs.
            emvApplications = appList;
            if (intf != null) {
                intf.onApplicationSelection();
            }
        }

        @Override
        public void result(QPOSService.TransactionResult transactionResult) {
            log("transaction result: " + transactionResult);
            // Once the backend has processed a chip request, the device's outcome is not
            // inspected: onICCCompleted is called even for a decline, with params only if final
            // advice arrived, and the session is not ended here.
            if (intf != null
                    && intf.transactionMethod() == TransactionMethod.ICC
                    && intf.transactionRequestWasProcessedByBackend()) {
                Map<String, String> params = new HashMap<>();
                if (cachedFinalAdviceTlv != null) {
                    params.put("tlv", cachedFinalAdviceTlv);
                }
                if (intf != null) {
                    intf.onICCCompleted(cachedFinalAdviceTlv == null ? null : params, currentDeviceSerialNumber);
                }
            }
            else if (transactionResult == QPOSService.TransactionResult.NFC_TERMINATED) {
                deactivateDevice(failCallback(MSG_NFC_TERMINATED));
            }
            else if (transactionResult == QPOSService.TransactionResult.CANCEL) {
                deactivateDevice(failCallback(MSG_CANCELED));
            }
            else if (transactionResult == QPOSService.TransactionResult.DECLINED) {
                deactivateDevice(failCallback(MSG_DECLINED));
            }
            else {
                deactivateDevice(failCallback(MSG_COMMON_ERROR));
            }
        }

        @Override
        public void error(QPOSService.Error errorState) {
            log("transaction error: " + errorState.name() + ", reset: " + isResets);
            // Errors arriving after the disconnection, when pos is null, are ignored.
            if (pos != null) {
                // This error ends a reset requested by deactivateDevice, so the stored callback is
                // reused for the disconnect.
                if (isResets) {
                    deactivateDevice(deactivateCallback);
                }
                else if (errorState == QPOSService.Error.CMD_TIMEOUT &&
                        (intf != null && intf.waitingCardInsertion())) {
                    startTransaction();
                }
                else {
                    String message = "Ошибка. " + errorState.name();
                    // Both timeout kinds get the same message; other errors show their enum name.
                    if (errorState == QPOSService.Error.CMD_TIMEOUT || errorState == QPOSService.Error.TIMEOUT) {
                        message = MSG_TIMEOUT;
                    }
                    deactivateDevice(failCallback(message));
                }
            }
        }

        @Override
        public void setServerConnected() {
            log("setServerConnected");
            // Answers the device's query with true.
            pos.isServerConnected(true);
        }
    }

    private class QPOSConfigControllerCallback implements QPOSConfigController.Callback {

        @Override
        public void success() {
            // Re-enters startTransaction, which goes on to the session key check.
            startTransaction();
        }

        @Override
        public void loadConfig(String dolConfig, String keysConfig) {
            // Ignored if the connection has already closed.
            if (pos != null) {
                pos.updateEmvConfig(dolConfig, keysConfig);
            }
        }

        @Override
        public void error(String reason) {
            deactivateDevice(failCallback(reason));
        }

        @Override
        public void authError(String reason) {
            // Reported to the host without ending the session.
            if (intf != null) {
                intf.onAuthError(reason);
            }
        }

        @Override
        public void log(String message) {
            QPOSReader.log(message);
        }

        /**
         * These getters give the controller the device identity and firmware learned during the
         * connection.
         */
        @Override
        public String getSerialNumber() {
            return currentDeviceSerialNumber;
        }

        @Override
        public String getFirmwareVersion() {
            return currentDeviceFirmwareVersion;
        }

        @Override
        public boolean isOldFirmwareVersion() {
            return QPOSHelper.isOldFirmwareVersion(currentDeviceFirmwareVersion);
        }
    }

    /**
     * One-shot result hook for session key loading, implemented anonymously in loadSessionKey.
     */
    interface Operationable {
        void result(boolean loaded);
    }
}
