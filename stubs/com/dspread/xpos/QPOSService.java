// Stand-in for the SDK of the QPOS Bluetooth pin-pad terminal, a device that cannot be had here.
// Written from the project's callers only: it holds exactly the types, constants and methods the
// project uses, and its bodies do nothing and return neutral values.
package com.dspread.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Service that talks to the terminal; requests are answered through {@link QPOSServiceListener}
 * callbacks posted on the handler given to {@link #initListener(Handler, QPOSServiceListener)}.
 */
public class QPOSService {

    public enum CommunicationMode {BLUETOOTH}

    public enum CardTradeMode {SWIPE_TAP_INSERT_CARD, TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD_NOTUP, TAP_INSERT_CARD_NOTUP}

    public enum TransactionType {GOODS}

    public enum EmvOption {START}

    /**
     * Kind of card read reported by onDoTradeResult.
     */
    public enum DoTradeResult {ICC, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED}

    /**
     * Final outcome reported by onRequestTransactionResult.
     */
    public enum TransactionResult {DECLINED, CANCEL, NFC_TERMINATED}

    /**
     * Result of a work key or firmware update.
     */
    public enum UpdateInformationResult {UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_LEN_ERROR, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_LOWPOWER, USB_RECONNECTING, UPDATING}

    public enum Error {TIMEOUT, CMD_TIMEOUT}

    /**
     * Message the terminal shows on its screen.
     */
    public enum Display {}

    private QPOSService() {
    }

    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
    }

    /**
     * Connects to the terminal with the given MAC address; the timeout is in seconds.
     */
    public void connectBluetoothDevice(boolean autoConnect, int timeout, String mac) {
    }

    public void disconnectBT() {
    }

    public void resetPosStatus() {
    }

    public void getQposId() {
    }

    public void getQposInfo() {
    }

    public void udpateWorkKey(String pinKey, String pinKeyCheckValue, String trackKey, String trackKeyCheckValue, String macKey, String macKeyCheckValue, int keyIndex) {
    }

    public void setFormatId(String formatId) {
    }

    public void setCardTradeMode(CardTradeMode cardTradeMode) {
    }

    /**
     * Starts a trade and waits the given number of seconds for a card.
     */
    public void doTrade(int timeout) {
    }

    public void setAmountIcon(String amountIcon) {
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
    }

    /**
     * @param time terminal time as yyyyMMddHHmmss
     */
    public void sendTime(String time) {
    }

    public void isServerConnected(boolean isConnected) {
    }

    public void doEmvApp(EmvOption emvOption) {
    }

    public void selectEmvApp(int index) {
    }

    public void cancelSelectEmvApp() {
    }

    public void sendOnlineProcessResult(String tlv) {
    }

    public Hashtable<String, String> getNFCBatchData() {
        return new Hashtable<>();
    }

    public Hashtable<String, Object> getICCTag(int encryptType, int tagCount, String tags) {
        return new Hashtable<>();
    }

    public void updateEmvConfig(String emvAppConfig, String emvCapkConfig) {
    }

    /**
     * @return -1 when the terminal is not charging and the update cannot start
     */
    public int updatePosFirmware(byte[] firmware, String mac) {
        return 0;
    }

    /**
     * @return firmware update progress in percent
     */
    public int getUpdateProgress() {
        return 0;
    }

    public interface QPOSServiceListener {

        void onRequestWaitingUser();

        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

        void onFinishMifareCardResult(boolean arg0);

        void onVerifyMifareCardResult(boolean arg0);

        void onReadMifareCardResult(Hashtable<String, String> arg0);

        void onWriteMifareCardResult(boolean arg0);

        void onOperateMifareCardResult(Hashtable<String, String> arg0);

        void getMifareCardVersion(Hashtable<String, String> arg0);

        void getMifareReadData(Hashtable<String, String> arg0);

        void getMifareFastReadData(Hashtable<String, String> arg0);

        void writeMifareULData(String arg0);

        void verifyMifareULData(Hashtable<String, String> arg0);

        void transferMifareData(String arg0);

        void onQposInfoResult(Hashtable<String, String> posInfoData);

        void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0);

        void onQposDoSetRsaPublicKey(boolean arg0);

        void onRequestTransactionResult(TransactionResult transactionResult);

        void onRequestBatchData(String tlv);

        void onRequestTransactionLog(String arg0);

        void onQposIdResult(Hashtable<String, String> posIdTable);

        void onRequestSelectEmvApp(ArrayList<String> appList);

        void onRequestSetAmount();

        void onRequestIsServerConnected();

        void onRequestOnlineProcess(String tlv);

        void onRequestTime();

        void onRequestDisplay(Display displayMsg);

        void onRequestFinalConfirm();

        void onRequestNoQposDetected();

        void onRequestNoQposDetectedUnbond();

        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onError(Error errorState);

        void onReturnReversalData(String tlv);

        void onReturnGetPinResult(Hashtable<String, String> arg0);

        void onReturnApduResult(boolean arg0, String arg1, int arg2);

        void onReturnPowerOffIccResult(boolean arg0);

        void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);

        void onReturnSetSleepTimeResult(boolean arg0);

        void onGetCardNoResult(String arg0);

        void onRequestCalculateMac(String arg0);

        void onRequestSignatureResult(byte[] arg0);

        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);

        void onReturnCustomConfigResult(boolean isSuccess, String result);

        void onRequestSetPin();

        void onReturnSetMasterKeyResult(boolean arg0);

        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult);

        void onBluetoothBondFailed();

        void onBluetoothBondTimeout();

        void onBluetoothBonded();

        void onBluetoothBonding();

        void onReturniccCashBack(Hashtable<String, String> arg0);

        void onLcdShowCustomDisplay(boolean arg0);

        void onUpdatePosFirmwareResult(UpdateInformationResult updateInformationResult);

        void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0);

        void onGetPosComm(int mod, String amount, String posid);

        void onPinKey_TDES_Result(String arg0);

        void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);

        void onEmvICCExceptionData(String arg0);

        void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1);

        void onGetInputAmountResult(boolean arg0, String arg1);

        void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);

        void onReturnPowerOffNFCResult(boolean arg0);

        void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);

        void onCbcMacResult(String arg0);

        void onReadBusinessCardResult(boolean arg0, String arg1);

        void onWriteBusinessCardResult(boolean arg0);

        void onConfirmAmountResult(boolean arg0);

        void onQposIsCardExist(boolean cardIsExist);

        void onSearchMifareCardResult(Hashtable<String, String> arg0);

        void onBatchReadMifareCardResult(String arg0, Hashtable<String, List<String>> arg1);

        void onBatchWriteMifareCardResult(String arg0, Hashtable<String, List<String>> arg1);

        void onSetBuzzerResult(boolean arg0);

        void onSetBuzzerTimeResult(boolean arg0);

        void onSetBuzzerStatusResult(boolean arg0);

        void onGetBuzzerStatusResult(String arg0);

        void onSetManagementKey(boolean arg0);

        void onReturnUpdateIPEKResult(boolean arg0);

        void onReturnRSAResult(String arg0);

        void onReturnUpdateEMVRIDResult(boolean arg0);

        void onReturnUpdateEMVResult(boolean arg0);

        void onBluetoothBoardStateResult(boolean arg0);

        void onDeviceFound(BluetoothDevice arg0);

        void onSetSleepModeTime(boolean arg0);

        void onGetSleepModeTime(String arg0);

        void onGetShutDownTime(String arg0);

        void onReturnGetEMVListResult(String arg0);

        void onWaitingforData(String arg0);

        void onRequestDeviceScanFinished();

        void onRequestUpdateKey(String arg0);

        void onReturnGetQuickEmvResult(boolean arg0);

        void onQposDoGetTradeLogNum(String arg0);

        void onQposDoGetTradeLog(String arg0, String arg1);

        void onRequestDevice();

        void onGetKeyCheckValue(List<String> checkValue);

        void onQposDoTradeLog(boolean arg0);

        void onAddKey(boolean arg0);

        void onEncryptData(String arg0);

        void onQposKsnResult(Hashtable<String, String> arg0);

    }
}
