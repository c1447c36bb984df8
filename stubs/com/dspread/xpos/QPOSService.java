// Stand-in for the SDK of the QPOS Bluetooth pin-pad terminal, a device that cannot be had here.
// Written from the project's callers only: it holds the types, constants and methods the project
// uses, and answers each call as the terminal would, through the listener on the handler it was
// given, from what it was sent (amount, keys, configuration, firmware). The host (a test or the
// example) presents the card with presentCard and puts the terminal on its charger with setCharging.
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
    public enum TransactionResult {APPROVED, DECLINED, CANCEL, NFC_TERMINATED}

    /**
     * Result of a work key or firmware update.
     */
    public enum UpdateInformationResult {UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_LEN_ERROR, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_LOWPOWER, USB_RECONNECTING, UPDATING}

    /**
     * CMD_CANCELLED answers resetPosStatus: the command in progress was ended.
     */
    public enum Error {TIMEOUT, CMD_TIMEOUT, CMD_CANCELLED}

    /**
     * Message the terminal shows on its screen.
     */
    public enum Display {}

    /** Firmware of a terminal that was never updated. */
    private static final String FACTORY_FIRMWARE = "4.10.2";
    /** Terminal transaction qualifiers (9F66) the terminal gives contactless cards. */
    private static final String TTQ = "36000000";
    /** How long writing a firmware takes, in milliseconds. */
    private static final long WRITE_MILLIS = 4500;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** What a terminal keeps between connections. */
    private static class Terminal {
        final String posId;
        String firmware = FACTORY_FIRMWARE;
        byte[] pinKey;
        int transactions;

        Terminal(String posId) {
            this.posId = posId;
        }
    }

    /** A card as the host presents it. */
    private static class Card {
        DoTradeResult entry;
        String pan;
        String pin;
        Map<String, String> tags;
        List<String[]> applications = new ArrayList<>();
    }

    /** The terminals by Bluetooth address. */
    private static final Map<String, Terminal> terminals = new ConcurrentHashMap<>();
    private static Card presented;
    /** The connection whose trade waits for a card. */
    private static QPOSService waiting;
    private static volatile boolean charging;

    private Handler handler;
    private QPOSServiceListener listener;
    private Terminal terminal;
    private String amount;
    private String currency;
    private Card card;
    /** The data elements of the running trade, by tag. */
    private Map<String, String> data;
    private long writeStart;

    private QPOSService() {
    }

    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    /**
     * The host (a test or the example) presents a card: entry is how it meets the terminal (ICC
     * inserted, NFC_ONLINE tapped, MCR swiped), pan its number, pin what the cardholder types on the
     * terminal (null for none), tlv its further data elements (such as 9F34 CVM results, 9F6C,
     * 9F6E) and applications its applications as "AID label". The terminal reads it when it waits
     * for a card: at once, or as soon as it does.
     */
    public static synchronized void presentCard(DoTradeResult entry, String pan, String pin, String tlv, String... applications) {
        Card card = new Card();
        card.entry = entry;
        card.pan = pan;
        card.pin = pin;
        card.tags = read(tlv == null ? "" : tlv);
        for (String application : applications) {
            card.applications.add(application.split(" ", 2));
        }
        presented = card;
        if (waiting != null) {
            waiting.readCard();
        }
    }

    /**
     * The host puts the terminal on its charger, or takes it off.
     */
    public static void setCharging(boolean onCharger) {
        charging = onCharger;
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Connects to the terminal with the given MAC address; the timeout is in seconds.
     */
    public void connectBluetoothDevice(boolean autoConnect, int timeout, String mac) {
        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
            terminal = terminals.computeIfAbsent(mac, address -> new Terminal(address.replace(":", "")));
            handler.post(listener::onRequestQposConnected);
        } else {
            handler.post(listener::onRequestNoQposDetected);
        }
    }

    public void disconnectBT() {
        endTrade();
        terminal = null;
        handler.post(listener::onRequestQposDisconnected);
    }

    public void resetPosStatus() {
        endTrade();
        handler.post(() -> listener.onError(Error.CMD_CANCELLED));
    }

    public void getQposId() {
        Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", terminal.posId);
        handler.post(() -> listener.onQposIdResult(id));
    }

    public void getQposInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("firmwareVersion", terminal.firmware);
        handler.post(() -> listener.onQposInfoResult(info));
    }

    /**
     * Loads the PIN key when the first three bytes of its check value match the key's own.
     */
    public void udpateWorkKey(String pinKey, String pinKeyCheckValue, String trackKey, String trackKeyCheckValue, String macKey, String macKeyCheckValue, int keyIndex) {
        byte[] key = HEX.parseHex(pinKey);
        boolean matches = pinKeyCheckValue.regionMatches(true, 0, HEX.formatHex(des3(key, new byte[8], Cipher.ENCRYPT_MODE)), 0, 6);
        if (matches) {
            terminal.pinKey = key;
        }
        handler.post(() -> listener.onRequestUpdateWorkKeyResult(matches ? UpdateInformationResult.UPDATE_SUCCESS : UpdateInformationResult.UPDATE_FAIL));
    }

    public void setFormatId(String formatId) {
    }

    /**
     * Ignored in this stub: a presented card is taken however it meets the terminal, while the
     * real terminal accepts only the entries of the set mode.
     */
    public void setCardTradeMode(CardTradeMode cardTradeMode) {
    }

    /**
     * Starts a trade and waits the given number of seconds for a card.
     */
    public void doTrade(int timeout) {
        // The timeout is ignored in this stub: the trade waits until a card is presented or the
        // trade is ended, while the real terminal stops waiting when the time runs out.
        handler.post(listener::onRequestSetAmount);
    }

    public void setAmountIcon(String amountIcon) {
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        this.amount = amount;
        this.currency = currencyCode;
        handler.post(listener::onRequestWaitingUser);
        synchronized (QPOSService.class) {
            waiting = this;
            if (presented != null) {
                readCard();
            }
        }
    }

    /**
     * @param time terminal time as yyyyMMddHHmmss
     */
    public void sendTime(String time) {
        if (card.applications.size() > 1) {
            ArrayList<String> labels = new ArrayList<>();
            for (String[] application : card.applications) {
                labels.add(application[1]);
            }
            handler.post(() -> listener.onRequestSelectEmvApp(labels));
        } else {
            selectEmvApp(0);
        }
    }

    public void isServerConnected(boolean isConnected) {
    }

    public void doEmvApp(EmvOption emvOption) {
        handler.post(listener::onRequestTime);
    }

    public void selectEmvApp(int index) {
        selectApplication(index);
        String tlv = tlv(data);
        handler.post(() -> listener.onRequestOnlineProcess(tlv));
    }

    public void cancelSelectEmvApp() {
        handler.post(() -> listener.onRequestTransactionResult(TransactionResult.CANCEL));
    }

    /**
     * The issuer's answer: approved when its response code (8A) is 00.
     */
    public void sendOnlineProcessResult(String tlv) {
        String responseCode = read(tlv).getOrDefault("8A", "");
        boolean approved = responseCode.equals("3030");
        data.put("8A", responseCode);
        data.put("9F27", approved ? "40" : "00");
        String batch = tlv(data);
        handler.post(() -> listener.onRequestBatchData(batch));
        handler.post(() -> listener.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
    }

    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> batch = new Hashtable<>();
        batch.put("tlv", tlv(data));
        return batch;
    }

    /**
     * The tag's data element of the running trade as TLV, empty when the trade has none.
     */
    public Hashtable<String, Object> getICCTag(int encryptType, int tagCount, String tags) {
        Hashtable<String, Object> result = new Hashtable<>();
        // This stub takes tags as one single tag and ignores encryptType and tagCount; the real
        // terminal can give several tags and encrypt them.
        result.put("tlv", data.containsKey(tags) ? tlv(Map.of(tags, data.get(tags))) : "");
        return result;
    }

    public void updateEmvConfig(String emvAppConfig, String emvCapkConfig) {
        // This stub only checks that both strings are hex. Nothing is stored, and later trades do
        // not use the configuration, unlike the real terminal, which loads it.
        boolean loaded = emvAppConfig.matches("([0-9A-F]{2})+") && emvCapkConfig.matches("([0-9A-F]{2})+");
        handler.post(() -> listener.onReturnCustomConfigResult(loaded, ""));
    }

    /**
     * Writes a firmware image, which starts with its version on a line of its own.
     *
     * @return -1 when the terminal is not charging and the update cannot start
     */
    public int updatePosFirmware(byte[] firmware, String mac) {
        if (!charging) {
            return -1;
        }
        String version = new String(firmware, StandardCharsets.US_ASCII).split("\n", 2)[0];
        Terminal written = terminal;
        writeStart = System.currentTimeMillis();
        new Thread(() -> {
            try {
                Thread.sleep(WRITE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            boolean valid = version.matches("\\d+(\\.\\d+)+");
            if (valid) {
                written.firmware = version;
            }
            handler.post(() -> listener.onUpdatePosFirmwareResult(valid ? UpdateInformationResult.UPDATE_SUCCESS : UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR));
        }).start();
        return 0;
    }

    /**
     * @return firmware update progress in percent
     */
    public int getUpdateProgress() {
        return writeStart == 0 ? 0 : (int) Math.min(100, (System.currentTimeMillis() - writeStart) * 100 / WRITE_MILLIS);
    }

    private void endTrade() {
        synchronized (QPOSService.class) {
            if (waiting == this) {
                waiting = null;
            }
        }
    }

    /** Reads the presented card into a trade and reports how it was read. */
    private void readCard() {
        Card card = presented;
        presented = null;
        waiting = null;
        this.card = card;
        terminal.transactions++;
        data = new LinkedHashMap<>();
        data.put("5A", card.pan.length() % 2 == 0 ? card.pan : card.pan + "F");
        data.put("9F02", String.format("%012d", Long.parseLong(amount)));
        data.put("5F2A", currency);
        data.putAll(card.tags);
        Hashtable<String, String> decoded = new Hashtable<>();
        decoded.put("maskedPAN", card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4));
        if (card.pin != null) {
            decoded.put("pinBlock", pinBlock(card.pin, card.pan));
        }
        if (card.entry == DoTradeResult.NFC_ONLINE) {
            selectApplication(0);
            data.put("9F66", TTQ);
        } else if (card.entry == DoTradeResult.MCR) {
            String track2 = card.pan + "D28122010000000000";
            String padded = track2 + "F".repeat((16 - track2.length() % 16) % 16);
            decoded.put("encTrack2", HEX.formatHex(des3(terminal.pinKey, HEX.parseHex(padded), Cipher.ENCRYPT_MODE)));
            decoded.put("trackksn", String.format("%s%05d", terminal.posId, terminal.transactions));
            decoded.put("track2Length", String.valueOf(track2.length()));
        }
        handler.post(() -> listener.onDoTradeResult(card.entry, decoded));
    }

    private void selectApplication(int index) {
        String[] application = card.applications.get(index);
        data.put("4F", application[0]);
        data.put("50", HEX.formatHex(application[1].getBytes(StandardCharsets.US_ASCII)));
    }

    /** An ISO 9564 format 0 PIN block, encrypted under the PIN key. */
    private String pinBlock(String pin, String pan) {
        byte[] block = HEX.parseHex((String.format("0%d%s", pin.length(), pin) + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = HEX.parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        return HEX.formatHex(des3(terminal.pinKey, block, Cipher.ENCRYPT_MODE));
    }

    /** 3DES (ECB, no padding) under a double-length key. */
    private static byte[] des3(byte[] key, byte[] data, int mode) {
        try {
            byte[] triple = new byte[24];
            System.arraycopy(key, 0, triple, 0, 16);
            System.arraycopy(key, 0, triple, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(triple, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data elements with one- or two-byte tags and short lengths, by tag. */
    private static Map<String, String> read(String tlv) {
        Map<String, String> tags = new LinkedHashMap<>();
        int i = 0;
        while (i < tlv.length()) {
            int tagEnd = i + ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2);
            int valueEnd = tagEnd + 2 + Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16) * 2;
            tags.put(tlv.substring(i, tagEnd).toUpperCase(), tlv.substring(tagEnd + 2, valueEnd));
            i = valueEnd;
        }
        return tags;
    }

    private static String tlv(Map<String, String> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            tlv.append(tag.getKey()).append(String.format("%02X", tag.getValue().length() / 2)).append(tag.getValue());
        }
        return tlv.toString();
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
