/*
 * Receives every callback of the QPOS service through one object and routes a small subset of them
 * to five narrower listener interfaces declared at the bottom of the class. Each callback first
 * writes its own name to BasePinpadReader.log. Callbacks that matter to the library forward to the
 * connection, key loading, configuration, transaction or firmware listener, each guarded by a null
 * check, while all the rest only log. The listener references are set once in the constructor and
 * only read afterwards, so the routing is fixed for the life of the adapter. onError is the only
 * callback that reaches two listeners.
 */
package com.melnenia.lib.reader.utils.qpos;

import android.bluetooth.BluetoothDevice;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.reader.BasePinpadReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements the whole service listener interface so that a single instance can be registered with
 * the service, with most methods left as log-only stubs.
 */
public class QPOSListenerAdapter implements QPOSService.QPOSServiceListener {

    /**
     * Gets link state (connected, disconnected, not detected) and device identity (serial number,
     * firmware version); may be null.
     */
    private ConnectionListener connectionListener;

    /**
     * Gets only the outcome of a work key update, reduced to a boolean; may be null.
     */
    private KeyLoadingListener keyLoadingListener;

    /**
     * Gets the card, amount, time, online, application selection, result and error callbacks of a
     * trade; may be null.
     */
    private TransactionListener transactionListener;

    /**
     * Gets only the custom configuration result; may be null.
     */
    private ConfigurationListener configurationListener;

    /**
     * Gets firmware update results and, together with the transaction listener, every error; may
     * be null.
     */
    private FirmwareLoadingListener firmwareLoadingListener;

    /**
     * Any argument may be null, which silences that listener's callbacks because every forwarding
     * call is guarded; note the configuration listener is the second argument although its field
     * is assigned fourth.
     */
    public QPOSListenerAdapter(ConnectionListener connectionListener, ConfigurationListener configurationListener, KeyLoadingListener keyLoadingListener, TransactionListener transactionListener, FirmwareLoadingListener firmwareLoadingListener) {
        this.connectionListener = connectionListener;
        this.keyLoadingListener = keyLoadingListener;
        this.transactionListener = transactionListener;
        this.configurationListener = configurationListener;
        this.firmwareLoadingListener = firmwareLoadingListener;
    }

    @Override
    public void onRequestWaitingUser() {
        // Logging comes before the null check, so the callback is recorded even when no
        // transaction listener is set.
        BasePinpadReader.log("qpos_callback onRequestWaitingUser");
        {
            // Only a notification goes out; the service passes no data here.
            if (transactionListener != null)
                transactionListener.waitingCard();
        }
    }

    /**
     * The result enum and the decoded field table go to cardReaded unchanged, so deciding what
     * each result means is left to the listener.
     */
    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        BasePinpadReader.log("qpos_callback onDoTradeResult");
        if (transactionListener != null)
            transactionListener.cardReaded(result, decodeData);
    }

    @Override
    public void onFinishMifareCardResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onFinishMifareCardResult");
    }

    @Override
    public void onVerifyMifareCardResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onVerifyMifareCardResult");
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback onReadMifareCardResult");
    }

    @Override
    public void onWriteMifareCardResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onWriteMifareCardResult");
    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback onOperateMifareCardResult");
    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback getMifareCardVersion");
    }

    @Override
    public void getMifareReadData(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback getMifareReadData");
    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback getMifareFastReadData");
    }

    @Override
    public void writeMifareULData(String arg0) {
        BasePinpadReader.log("qpos_callback writeMifareULData");
    }

    @Override
    public void verifyMifareULData(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback verifyMifareULData");
    }

    @Override
    public void transferMifareData(String arg0) {
        BasePinpadReader.log("qpos_callback transferMifareData");
    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        BasePinpadReader.log("qpos_callback onQposInfoResult");
        // Only the "firmwareVersion" entry is read; Hashtable.get returns null for a missing key,
        // so the listener can receive null, and every other entry is dropped.
        if (connectionListener != null)
            connectionListener.firmwareVersion(posInfoData.get("firmwareVersion"));
    }

    @Override
    public void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback onQposGenerateSessionKeysResult");
    }

    @Override
    public void onQposDoSetRsaPublicKey(boolean arg0) {
        BasePinpadReader.log("qpos_callback onQposDoSetRsaPublicKey");
    }

    /**
     * The transaction result enum is forwarded as is, with no mapping in this class.
     */
    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        BasePinpadReader.log("qpos_callback onRequestTransactionResult");
        if (transactionListener != null)
            transactionListener.result(transactionResult);

    }

    @Override
    public void onRequestBatchData(String tlv) {
        BasePinpadReader.log("qpos_callback onRequestBatchData");
        // The batch data TLV string is delivered under the name finalAdvice.
        if (transactionListener != null)
            transactionListener.finalAdvice(tlv);
    }

    @Override
    public void onRequestTransactionLog(String arg0) {
        BasePinpadReader.log("qpos_callback onRequestTransactionLog");
    }

    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {
        BasePinpadReader.log("qpos_callback onQposIdResult");
        // Only the "posId" entry is read and handed over as the serial number; a missing key
        // yields null.
        if (connectionListener != null)
            connectionListener.serialNumber(posIdTable.get("posId"));
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
        BasePinpadReader.log("qpos_callback onRequestSelectEmvApp");
        // The service's ArrayList is passed as the interface's List type, so the listener gets the
        // same list object, not a copy.
        if (transactionListener != null)
            transactionListener.applicationSelection(appList);
    }

    @Override
    public void onRequestSetAmount() {
        BasePinpadReader.log("qpos_callback onRequestSetAmount");
        // No amount travels with this request; the listener receives a bare notification.
        if (transactionListener != null)
            transactionListener.setAmount();
    }

    @Override
    public void onRequestIsServerConnected() {
        BasePinpadReader.log("qpos_callback onRequestIsServerConnected");
        // Like the other request callbacks, this carries no arguments to the listener.
        if (transactionListener != null)
            transactionListener.setServerConnected();
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        BasePinpadReader.log("qpos_callback onRequestOnlineProcess");
        // The TLV string from the service reaches onlineProcess unchanged.
        if (transactionListener != null)
            transactionListener.onlineProcess(tlv);
    }

    @Override
    public void onRequestTime() {
        BasePinpadReader.log("qpos_callback onRequestTime");
        // A bare notification; no time value is supplied by this callback.
        if (transactionListener != null)
            transactionListener.setTime();
    }

    @Override
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        // The display message is only logged, so no listener is told what the device wants shown.
        BasePinpadReader.log("qpos_callback onRequestDisplay: " + displayMsg);
    }

    @Override
    public void onRequestFinalConfirm() {
        // Final confirmation requests stop here and are not passed on.
        BasePinpadReader.log("qpos_callback onRequestFinalConfirm");
    }

    @Override
    public void onRequestNoQposDetected() {
        BasePinpadReader.log("qpos_callback onRequestNoQposDetected");
        // Only this plain variant reaches noDetected; the unbond variant below does not.
        if (connectionListener != null)
            connectionListener.noDetected();
    }

    @Override
    public void onRequestNoQposDetectedUnbond() {
        // Logged but not forwarded, so the connection listener hears nothing for this case.
        BasePinpadReader.log("qpos_callback onRequestNoQposDetectedUnbond");
    }

    @Override
    public void onRequestQposConnected() {
        BasePinpadReader.log("qpos_callback onRequestQposConnected");
        // Connection and disconnection are forwarded with no arguments.
        if (connectionListener != null)
            connectionListener.connected();
    }

    @Override
    public void onRequestQposDisconnected() {
        BasePinpadReader.log("qpos_callback onRequestQposDisconnected");
        if (connectionListener != null)
            connectionListener.disconnected();
    }

    @Override
    public void onError(QPOSService.Error errorState) {
        // The error is logged with its value, then sent to the transaction listener first and the
        // firmware listener second; the connection listener never receives errors, and when both
        // listeners are set the same error object reaches both.
        BasePinpadReader.log("qpos_callback onError: " + errorState);
        if (transactionListener != null)
            transactionListener.error(errorState);
        if (firmwareLoadingListener != null)
            firmwareLoadingListener.error(errorState);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        // The reversal TLV is discarded after logging.
        BasePinpadReader.log("qpos_callback onReturnReversalData");
    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> arg0) {
        BasePinpadReader.log("qpos_callback onReturnGetPinResult");
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        // The APDU result, its data and its length argument are all ignored.
        BasePinpadReader.log("qpos_callback onReturnApduResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        // Power-on results of the ICC are only logged; the three arguments are dropped.
        BasePinpadReader.log("qpos_callback onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnSetSleepTimeResult");
    }

    @Override
    public void onGetCardNoResult(String arg0) {
        BasePinpadReader.log("qpos_callback onGetCardNoResult");
    }

    @Override
    public void onRequestCalculateMac(String arg0) {
        BasePinpadReader.log("qpos_callback onRequestCalculateMac");
    }

    @Override
    public void onRequestSignatureResult(byte[] arg0) {
        // The signature bytes are not stored or forwarded.
        BasePinpadReader.log("qpos_callback onRequestSignatureResult");

    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
        BasePinpadReader.log("qpos_callback onRequestUpdateWorkKeyResult");
        // The enum is reduced to a boolean: UPDATE_SUCCESS gives true, while any other value, or
        // null, gives false, so the listener cannot tell different failures apart.
        if (keyLoadingListener != null)
            keyLoadingListener.sessionKeyLoaded(updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
    }

    @Override
    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        BasePinpadReader.log("qpos_callback onReturnCustomConfigResult");
        // The success flag and the result string go to configured unchanged, the string arriving
        // as its parameter argument.
        if (configurationListener != null)
            configurationListener.configured(isSuccess, result);
    }

    @Override
    public void onRequestSetPin() {
        // A PIN request is not forwarded to any listener.
        BasePinpadReader.log("qpos_callback onRequestSetPin");
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnSetMasterKeyResult");
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
        BasePinpadReader.log("qpos_callback onReturnBatchSendAPDUResult");
    }

    @Override
    public void onBluetoothBondFailed() {
        // None of the four bonding states is forwarded; they appear only in the log.
        BasePinpadReader.log("qpos_callback onBluetoothBondFailed");

    }

    @Override
    public void onBluetoothBondTimeout() {
        BasePinpadReader.log("qpos_callback onBluetoothBondTimeout");

    }

    @Override
    public void onBluetoothBonded() {
        // Bond success is logged only; a connection is reported separately through
        // onRequestQposConnected.
        BasePinpadReader.log("qpos_callback onBluetoothBonded");

    }

    @Override
    public void onBluetoothBonding() {
        BasePinpadReader.log("qpos_callback onBluetoothBonding");

    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> arg0) {
        // Cashback data from the ICC is dropped.
        BasePinpadReader.log("qpos_callback onReturniccCashBack");

    }

    @Override
    public void onLcdShowCustomDisplay(boolean arg0) {
        BasePinpadReader.log("qpos_callback onLcdShowCustomDisplay");

    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {
        // Unlike the work key callback, the full update result enum is forwarded, so the firmware
        // listener can tell the different outcomes apart; its value is also written to the log.
        BasePinpadReader.log("qpos_callback onUpdatePosFirmwareResult: " + updateInformationResult);
        if (firmwareLoadingListener != null)
            firmwareLoadingListener.firmwareLoaded(updateInformationResult);
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
        BasePinpadReader.log("qpos_callback onReturnDownloadRsaPublicKey");

    }

    @Override
    public void onGetPosComm(int mod, String amount, String posid) {
        // The mode, amount and position id arguments are ignored.
        BasePinpadReader.log("qpos_callback onGetPosComm");

    }

    @Override
    public void onPinKey_TDES_Result(String arg0) {
        // The TDES result string is dropped after logging.
        BasePinpadReader.log("qpos_callback onPinKey_TDES_Result");

    }

    @Override
    public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        // Both the success flag and the returned table are discarded.
        BasePinpadReader.log("qpos_callback onUpdateMasterKeyResult");

    }

    @Override
    public void onEmvICCExceptionData(String arg0) {
        BasePinpadReader.log("qpos_callback onEmvICCExceptionData");

    }

    @Override
    public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
        // Parameter setting results are logged only.
        BasePinpadReader.log("qpos_callback onSetParamsResult");

    }

    @Override
    public void onGetInputAmountResult(boolean arg0, String arg1) {
        BasePinpadReader.log("qpos_callback onGetInputAmountResult");

    }

    @Override
    public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        // NFC APDU replies are ignored, as are the ICC APDU replies above.
        BasePinpadReader.log("qpos_callback onReturnNFCApduResult");

    }

    @Override
    public void onReturnPowerOffNFCResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnPowerOffNFCResult");

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
        // NFC power-on details are dropped.
        BasePinpadReader.log("qpos_callback onReturnPowerOnNFCResult");

    }

    @Override
    public void onCbcMacResult(String arg0) {
        BasePinpadReader.log("qpos_callback onCbcMacResult");

    }

    @Override
    public void onReadBusinessCardResult(boolean arg0, String arg1) {
        BasePinpadReader.log("qpos_callback onReadBusinessCardResult");

    }

    @Override
    public void onWriteBusinessCardResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onWriteBusinessCardResult");

    }

    @Override
    public void onConfirmAmountResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onConfirmAmountResult");

    }

    @Override
    public void onQposIsCardExist(boolean cardIsExist) {
        // Whether a card is present is not passed on; card handling reaches listeners only through
        // the trade callbacks.
        BasePinpadReader.log("qpos_callback onQposIsCardExist");

    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> arg0) {
        // Search, batch read and batch write results for Mifare cards are logged only.
        BasePinpadReader.log("qpos_callback onSearchMifareCardResult");

    }

    @Override
    public void onBatchReadMifareCardResult(String arg0, Hashtable<String, List<String>> arg1) {
        BasePinpadReader.log("qpos_callback onBatchReadMifareCardResult");

    }

    @Override
    public void onBatchWriteMifareCardResult(String arg0, Hashtable<String, List<String>> arg1) {
        BasePinpadReader.log("qpos_callback onBatchWriteMifareCardResult");

    }

    @Override
    public void onSetBuzzerResult(boolean arg0) {
        // The buzzer callbacks only log and return.
        BasePinpadReader.log("qpos_callback onSetBuzzerResult");

    }

    @Override
    public void onSetBuzzerTimeResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onSetBuzzerTimeResult");

    }

    @Override
    public void onSetBuzzerStatusResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onSetBuzzerStatusResult");

    }

    @Override
    public void onGetBuzzerStatusResult(String arg0) {
        BasePinpadReader.log("qpos_callback onGetBuzzerStatusResult");

    }

    @Override
    public void onSetManagementKey(boolean arg0) {
        // The management key result is not reported to the key loading listener.
        BasePinpadReader.log("qpos_callback onSetManagementKey");

    }

    @Override
    public void onReturnUpdateIPEKResult(boolean arg0) {
        // The IPEK update flag is also not reported to the key loading listener.
        BasePinpadReader.log("qpos_callback onReturnUpdateIPEKResult");

    }

    @Override
    public void onReturnRSAResult(String arg0) {
        BasePinpadReader.log("qpos_callback onReturnRSAResult");

    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean arg0) {
        // EMV update results are logged only.
        BasePinpadReader.log("qpos_callback onReturnUpdateEMVRIDResult");

    }

    @Override
    public void onReturnUpdateEMVResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnUpdateEMVResult");

    }

    @Override
    public void onBluetoothBoardStateResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onBluetoothBoardStateResult");

    }

    @Override
    public void onDeviceFound(BluetoothDevice arg0) {
        // The found device is not handed to any listener; the connection listener hears only
        // connected, disconnected and not-detected events.
        BasePinpadReader.log("qpos_callback onDeviceFound");

    }

    @Override
    public void onSetSleepModeTime(boolean arg0) {
        BasePinpadReader.log("qpos_callback onSetSleepModeTime");

    }

    @Override
    public void onGetSleepModeTime(String arg0) {
        // Sleep and shutdown time values are discarded.
        BasePinpadReader.log("qpos_callback onGetSleepModeTime");

    }

    @Override
    public void onGetShutDownTime(String arg0) {
        BasePinpadReader.log("qpos_callback onGetShutDownTime");

    }

    @Override
    public void onReturnGetEMVListResult(String arg0) {
        BasePinpadReader.log("qpos_callback onReturnGetEMVListResult");

    }

    @Override
    public void onWaitingforData(String arg0) {
        BasePinpadReader.log("qpos_callback onWaitingforData");

    }

    @Override
    public void onRequestDeviceScanFinished() {
        // The end of a device scan is not reported.
        BasePinpadReader.log("qpos_callback onRequestDeviceScanFinished");

    }

    @Override
    public void onRequestUpdateKey(String arg0) {
        BasePinpadReader.log("qpos_callback onRequestUpdateKey");

    }

    @Override
    public void onReturnGetQuickEmvResult(boolean arg0) {
        BasePinpadReader.log("qpos_callback onReturnGetQuickEmvResult");

    }

    @Override
    public void onQposDoGetTradeLogNum(String arg0) {
        // Trade log count and contents are only logged.
        BasePinpadReader.log("qpos_callback onQposDoGetTradeLogNum");

    }

    @Override
    public void onQposDoGetTradeLog(String arg0, String arg1) {
        BasePinpadReader.log("qpos_callback onQposDoGetTradeLog");

    }

    @Override
    public void onRequestDevice() {
        BasePinpadReader.log("qpos_callback onRequestDevice");

    }

    @Override
    public void onGetKeyCheckValue(List<String> checkValue) {
        // The list of key check values is not forwarded.
        BasePinpadReader.log("qpos_callback onGetKeyCheckValue");

    }

    @Override
    public void onQposDoTradeLog(boolean arg0) {
        BasePinpadReader.log("qpos_callback onQposDoTradeLog");

    }

    @Override
    public void onAddKey(boolean arg0) {
        BasePinpadReader.log("qpos_callback onAddKey");

    }

    @Override
    public void onEncryptData(String arg0) {
        BasePinpadReader.log("qpos_callback onEncryptData");

    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> arg0) {
        // The KSN table is logged by name only and its contents are dropped.
        BasePinpadReader.log("qpos_callback onQposKsnResult");

    }

    /**
     * Implemented by whoever needs reader link state; each method is called on the service's
     * callback path only when this listener was passed to the constructor.
     */
    public interface ConnectionListener {

        void noDetected();

        void connected();

        void disconnected();

        /**
         * Receives the "posId" table entry, possibly null.
         */
        void serialNumber(String value);

        /**
         * Receives the "firmwareVersion" table entry, possibly null.
         */
        void firmwareVersion(String value);

    }

    public interface KeyLoadingListener {

        /**
         * True only when the work key update returned UPDATE_SUCCESS.
         */
        void sessionKeyLoaded(boolean value);

    }

    public interface ConfigurationListener {

        /**
         * Receives the success flag and result string of the custom configuration callback.
         */
        void configured(boolean success, String parameter);

    }

    /**
     * Collects the callbacks that make up one trade; several of its methods take no arguments
     * because the matching service requests carry none.
     */
    public interface TransactionListener {

        void setAmount();

        void waitingCard();

        /**
         * Gets the service's trade result and decoded fields as they arrive.
         */
        void cardReaded(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);

        void setTime();

        /**
         * Receives the same error that the firmware listener gets when both are set.
         */
        void error(QPOSService.Error error);

        void result(QPOSService.TransactionResult result);

        void onlineProcess(String data);

        /**
         * Fed by onRequestBatchData.
         */
        void finalAdvice(String data);

        /**
         * Called with the service's application list.
         */
        void applicationSelection(List<String> apps);

        void setServerConnected();

    }

    /**
     * Gets firmware update results and errors; errors arrive here even when the failing operation
     * was not a firmware update.
     */
    public interface FirmwareLoadingListener {

        void firmwareLoaded(QPOSService.UpdateInformationResult updateInformationResult);

        /**
         * Called for every error the service reports, after the transaction listener.
         */
        void error(QPOSService.Error error);

    }

}
