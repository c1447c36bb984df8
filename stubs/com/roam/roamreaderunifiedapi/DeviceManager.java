/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers. It plays the terminal itself: it keeps what it is configured with, reads the
 * card the host presents (presentCard) and answers each command, computed from what it was sent,
 * through the handler it was given, on the main thread.
 */
package com.roam.roamreaderunifiedapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.constants.Command;
import com.roam.roamreaderunifiedapi.constants.ErrorCode;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.constants.ResponseCode;
import com.roam.roamreaderunifiedapi.constants.ResponseType;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.data.PublicKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connection to one terminal. Configuration commands go through getConfigurationManager(),
 * transaction commands through getTransactionManager(); each command answers through the
 * DeviceResponseHandler it was given.
 */
public class DeviceManager {

    /** Each terminal's own memory, by its address: it outlives the connections made to it. */
    private static final Map<String, Terminal> TERMINALS = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The card the host presented and the PIN its holder keys in, until a terminal reads it. */
    private static Map<Parameter, Object> presentedCard;
    private static String presentedPin;

    /** The connection whose EMVStartTransaction waits for a card. */
    private static DeviceManager waiting;

    private final ConfigurationManager configurationManager = new ConfigurationManager(this);

    private final TransactionManager transactionManager = new TransactionManager(this);

    private Device device;
    private Terminal terminal;
    private DeviceStatusHandler statusHandler;
    private boolean released;

    /** The DOLs the SDK reads the terminal's answers by. */
    private List<Parameter> expectedAmountDOL, expectedOnlineDOL, expectedResponseDOL;

    /** The running transaction: the start command's data and handler, the card read, its PIN and application. */
    private Map<Parameter, Object> transaction;
    private DeviceResponseHandler startHandler;
    private Map<Parameter, Object> card;
    private String pin;
    private ApplicationIdentifier application;

    /**
     * The host inserts or swipes a card (the test or the example calls this). A chip card holds
     * Track2EquivalentData, ListOfApplicationIdentifiers and CardholderVerificationMethodList, a
     * stripe card Track2Data as text; pin is what the cardholder keys in when asked. A terminal
     * waiting for a card reads it at once, otherwise the next EMVStartTransaction does.
     */
    public static void presentCard(Map<Parameter, Object> card, String pin) {
        post(() -> {
            presentedCard = card;
            presentedPin = pin;
            if (waiting != null) {
                waiting.deliver(waiting.startHandler, waiting.readCard());
            }
        });
    }

    /**
     * Connects to the device chosen with ConfigurationManager.activateDevice and reports the
     * connection to statusHandler. A null handler stops further status callbacks.
     */
    public void initialize(Context context, DeviceStatusHandler statusHandler) {
        post(() -> this.statusHandler = statusHandler);
        if (statusHandler != null) {
            // A Bluetooth link takes a moment to come up.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (this.statusHandler == statusHandler && !released) {
                    terminal = TERMINALS.computeIfAbsent(device.getIdentifier(), Terminal::new);
                    statusHandler.onConnected();
                }
            }, 50);
        }
    }

    /**
     * Closes the connection to the terminal: answers still to come are not delivered, and a wait
     * for a card ends.
     */
    public void release() {
        post(() -> {
            released = true;
            if (waiting == this) {
                waiting = null;
            }
        });
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Commands that set the terminal up: keys, AIDs, DOLs and options.
     */
    public static class ConfigurationManager {

        private final DeviceManager manager;

        private final KeypadControl keypadControl;

        ConfigurationManager(DeviceManager manager) {
            this.manager = manager;
            keypadControl = new KeypadControl(manager);
        }

        /**
         * Chooses the terminal the next DeviceManager.initialize connects to.
         */
        public void activateDevice(Device device) {
            manager.device = device;
        }

        /**
         * Timeout of each command, in seconds. This terminal never times out: it waits for the
         * card as long as it takes.
         */
        public void setCommandTimeout(int timeout) {
        }

        public void getDeviceCapabilities(DeviceResponseHandler handler) {
            manager.run(handler, () -> answer(Command.ReadCapabilities, Parameter.InterfaceDeviceSerialNumber, manager.terminal.serial));
        }

        /** This terminal reads no contactless cards, so there is nothing to turn off. */
        public void disableContactless(DeviceResponseHandler handler) {
            manager.run(handler, () -> answer(null));
        }

        public void generateBeep(DeviceResponseHandler handler) {
            manager.run(handler, () -> answer(Command.GenerateBeep));
        }

        public void clearAIDSList(DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                manager.terminal.aids.clear();
                return answer(Command.ClearAIDsList);
            });
        }

        public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                manager.terminal.aids.addAll(aids);
                return answer(Command.SubmitAIDsList);
            });
        }

        public void clearPublicKeys(DeviceResponseHandler handler) {
            manager.run(handler, () -> answer(Command.ClearPublicKeys));
        }

        public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler handler) {
            // The key is neither checked nor stored here, so no card data is ever authenticated
            // offline against it, as an EMV terminal would do.
            manager.run(handler, () -> answer(Command.SubmitPublicKey));
        }

        public void setAmountDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                manager.terminal.amountDOL = manager.expectedAmountDOL = new ArrayList<>(parameters);
                return answer(Command.ConfigureAmountDOLData);
            });
        }

        public void setOnlineDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                manager.terminal.onlineDOL = manager.expectedOnlineDOL = new ArrayList<>(parameters);
                return answer(Command.ConfigureOnlineDOLData);
            });
        }

        public void setResponseDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                manager.terminal.responseDOL = manager.expectedResponseDOL = new ArrayList<>(parameters);
                return answer(Command.ConfigureResponseDOLData);
            });
        }

        /**
         * The DOLs the terminal was configured with, so that the library can parse its answers
         * without configuring it again.
         */
        public void setExpectedAmountDOL(List<Parameter> parameters) {
            manager.expectedAmountDOL = parameters;
        }

        public void setExpectedOnlineDOL(List<Parameter> parameters) {
            manager.expectedOnlineDOL = parameters;
        }

        public void setExpectedResponseDOL(List<Parameter> parameters) {
            manager.expectedResponseDOL = parameters;
        }

        public void setUserInterfaceOptions(int timeout, LanguageCode languageCode, byte firstOption, byte secondOption,
                                            DeviceResponseHandler handler) {
            // All the options are ignored here, where a real terminal applies them to its display
            // and prompts.
            manager.run(handler, () -> answer(Command.ConfigureUserInterfaceOptions));
        }

        /**
         * Loads a session key, encrypted under the master key, with its check value. The key
         * locators are eight hex digits. The key is taken only when the check value starts with
         * the key's own (zeros 3DES-encrypted under it, three bytes).
         */
        public void loadSessionKey(int keyIndex, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,
                                   String checkValue, String reserved, DeviceResponseHandler handler) {
            manager.run(handler, () -> {
                // Here the key as sent is used directly as the 3DES key, its check value is
                // computed over it, and keyIndex and both locators are ignored; a terminal holding
                // the master key would first decrypt the session key under that key.
                if (!checkValue.toUpperCase().startsWith(hex(des3(encryptedKey, new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 6))) {
                    return answer(Command.LoadSessionKey, Parameter.ResponseCode, ResponseCode.Error);
                }
                manager.terminal.sessionKey = encryptedKey;
                return answer(Command.LoadSessionKey);
            });
        }

        public KeypadControl getKeypadControl() {
            return keypadControl;
        }
    }

    /**
     * The terminal's PIN pad.
     */
    public static class KeypadControl {

        private final DeviceManager manager;

        KeypadControl(DeviceManager manager) {
            this.manager = manager;
        }

        /**
         * Asks the cardholder for the PIN and answers with the PIN block encrypted under the
         * session key located by keyLocator, bound to the card's last four PAN digits.
         */
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                               String keyLocator, String last4PANDigits,
                                                               boolean pinBypass, int timeout,
                                                               DeviceResponseHandler handler) {
            // languageCode, pinBlockFormat, pinBypass and timeout are ignored here: nothing is
            // prompted, the PIN given to presentCard is used, and the block is always ISO format
            // 0.
            manager.run(handler, () -> answer(Command.KeyPadControl, Parameter.EncryptedIsoPinBlock, manager.pinBlock("00000000" + last4PANDigits)));
        }
    }

    /**
     * EMV transaction commands.
     */
    public static class TransactionManager {

        private final DeviceManager manager;

        TransactionManager(DeviceManager manager) {
            this.manager = manager;
        }

        /**
         * Sends the command named by input's Parameter.Command with the rest of input as its data.
         */
        public void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler) {
            Map<Parameter, Object> command = new EnumMap<>(Parameter.class);
            command.putAll(input);
            manager.run(handler, () -> manager.transactionCommand(command, handler));
        }

        /**
         * Cancels the command the terminal is waiting on.
         */
        public void cancelLastCommand() {
            post(() -> {
                if (waiting == manager) {
                    waiting = null;
                    manager.deliver(manager.startHandler, answer(Command.EMVStartTransaction, Parameter.ResponseCode, ResponseCode.Error,
                            Parameter.ErrorCode, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand));
                }
            });
        }
    }

    private Map<Parameter, Object> transactionCommand(Map<Parameter, Object> input, DeviceResponseHandler handler) {
        Command command = (Command) input.get(Parameter.Command);
        switch (command) {
            case EMVStartTransaction:
                transaction = input;
                startHandler = handler;
                waiting = this;
                return readCard();
            case EMVFinalApplicationSelection:
                for (ApplicationIdentifier candidate : candidates()) {
                    if (candidate.getAID().equals(input.get(Parameter.ApplicationIdentifier))) {
                        application = candidate;
                    }
                }
                return dolAnswer(command, ResponseType.CONTACT_AMOUNT_DOL, terminal.amountDOL, expectedAmountDOL, values());
            case EMVTransactionData: {
                // The card asks for an online authorisation (ARQC); the track goes with it encrypted.
                Map<Parameter, Object> online = dolAnswer(command, ResponseType.CONTACT_ONLINE_DOL, terminal.onlineDOL, expectedOnlineDOL, values());
                return online.get(Parameter.ResponseCode) == ResponseCode.Error ? online : answer(online,
                        Parameter.EncryptedTrack, encrypt((String) card.get(Parameter.Track2EquivalentData)), Parameter.KSN, ksn());
            }
            case EMVCompleteTransaction: {
                // The card approves (TC) what the issuer approved, and declines (AAC) the rest.
                Map<Parameter, Object> values = values();
                boolean approved = "01".equals(input.get(Parameter.ResultofOnlineProcess)) && "3030".equals(input.get(Parameter.AuthorizationResponseCode));
                values.put(Parameter.CryptogramInformationData, approved ? "40" : "00");
                return dolAnswer(command, null, terminal.responseDOL, expectedResponseDOL, values);
            }
            default:
                transaction = null;
                card = null;
                if (waiting == this) {
                    waiting = null;
                }
                return answer(command);
        }
    }

    /**
     * Reads the presented card, if there is one, for the transaction waiting for it: a stripe
     * gives its track, a chip its application, or the list of them when it holds several (or
     * none) that the terminal takes.
     */
    private Map<Parameter, Object> readCard() {
        if (waiting != this || presentedCard == null) {
            return null;
        }
        waiting = null;
        card = presentedCard;
        pin = presentedPin;
        presentedCard = null;
        String track2 = (String) card.get(Parameter.Track2Data);
        if (track2 != null) {
            String pan = track2.substring(0, track2.indexOf('='));
            return answer(Command.EMVStartTransaction, Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA,
                    Parameter.Track2Data, hex(track2.getBytes(StandardCharsets.US_ASCII)), Parameter.EncryptedTrack, encrypt(track2),
                    Parameter.KSN, ksn(), Parameter.Last4PANDigits, pan.substring(pan.length() - 4));
        }
        List<ApplicationIdentifier> candidates = candidates();
        if (candidates.size() != 1) {
            return answer(Command.EMVStartTransaction, Parameter.ResponseType, ResponseType.LIST_OF_AIDS,
                    Parameter.ListOfApplicationIdentifiers, candidates);
        }
        application = candidates.get(0);
        return dolAnswer(Command.EMVStartTransaction, ResponseType.CONTACT_AMOUNT_DOL, terminal.amountDOL, expectedAmountDOL, values());
    }

    /** The card's applications that the terminal takes: those whose AID starts with one of its AIDs. */
    @SuppressWarnings("unchecked")
    private List<ApplicationIdentifier> candidates() {
        List<ApplicationIdentifier> candidates = new ArrayList<>();
        for (ApplicationIdentifier application : (List<ApplicationIdentifier>) card.get(Parameter.ListOfApplicationIdentifiers)) {
            for (ApplicationIdentifier aid : terminal.aids) {
                if (application.getAID().startsWith(aid.getAID())) {
                    candidates.add(application);
                    break;
                }
            }
        }
        return candidates;
    }

    /**
     * This transaction's values: what the start command was sent, the chip card's own and the
     * terminal's. The first rule of the card's CVM list decides: enciphered PIN online (02) gives
     * a PIN block and CVMOUTresult 04, signature (1E) gives 02.
     */
    private Map<Parameter, Object> values() {
        Map<Parameter, Object> values = new EnumMap<>(Parameter.class);
        values.putAll(transaction);
        values.putAll(card);
        String track2 = (String) card.get(Parameter.Track2EquivalentData);
        String pan = track2.substring(0, track2.indexOf('D'));
        String cvmList = (String) card.get(Parameter.CardholderVerificationMethodList);
        int rule = Integer.parseInt(cvmList.substring(16, 18), 16) & 0x3F;
        values.put(Parameter.PAN, pan);
        values.put(Parameter.ApplicationIdentifier, application.getAID());
        values.put(Parameter.ApplicationLabel, application.getApplicationLabel());
        values.put(Parameter.ApplicationPreferredName, application.getApplicationPreferredName());
        values.put(Parameter.ApplicationPriorityIndicator, application.getPriorityIndicator());
        values.put(Parameter.InterfaceDeviceSerialNumber, terminal.serial);
        values.put(Parameter.UnpredictableNumber, String.format("%08X", RANDOM.nextInt()));
        values.put(Parameter.CryptogramInformationData, "80");
        values.put(Parameter.CardholderVerificationMethodResult, cvmList.substring(16, 20) + "00");
        values.put(Parameter.CVMOUTresult, rule == 0x02 ? "04" : rule == 0x1E ? "02" : "00");
        if (rule == 0x02) {
            values.put(Parameter.OnlinePINBlock, pinBlock(pan.substring(pan.length() - 13, pan.length() - 1)));
        }
        return values;
    }

    /**
     * An answer holding the values of the DOL the terminal was configured with. The SDK reads it
     * by the DOL it expects, so a terminal configured otherwise gives an answer it cannot read.
     */
    private static Map<Parameter, Object> dolAnswer(Command command, ResponseType type, List<Parameter> dol,
                                                    List<Parameter> expected, Map<Parameter, Object> values) {
        if (dol == null || !dol.equals(expected)) {
            return answer(command, Parameter.ResponseCode, ResponseCode.Error, Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        Map<Parameter, Object> answer = answer(command, Parameter.ResponseType, type);
        for (Parameter parameter : dol) {
            answer(answer, parameter, values.get(parameter));
        }
        return answer;
    }

    /** ISO format 0 PIN block of the cardholder's PIN and twelve PAN digits, encrypted under the session key. */
    private String pinBlock(String panDigits) {
        BigInteger block = new BigInteger(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16), 16)
                .xor(new BigInteger(panDigits, 16));
        return hex(des3(terminal.sessionKey, bytes(String.format("%016X", block)), Cipher.ENCRYPT_MODE));
    }

    /** A track encrypted under the session key, padded with zeros. */
    private String encrypt(String track) {
        return hex(des3(terminal.sessionKey, Arrays.copyOf(track.getBytes(StandardCharsets.US_ASCII), (track.length() + 7) / 8 * 8), Cipher.ENCRYPT_MODE));
    }

    /** The key serial number: the terminal's serial followed by its counter of encryptions. */
    private String ksn() {
        return String.format("%s%08X", terminal.serial, ++terminal.ksnCounter);
    }

    private static Map<Parameter, Object> answer(Command command, Object... pairs) {
        Map<Parameter, Object> answer = new EnumMap<>(Parameter.class);
        answer.put(Parameter.ResponseCode, ResponseCode.Success);
        return answer(answer, Parameter.Command, command, pairs);
    }

    /** Adds the parameter and value pairs that have a value. */
    private static Map<Parameter, Object> answer(Map<Parameter, Object> answer, Parameter parameter, Object value, Object... pairs) {
        if (value != null) {
            answer.put(parameter, value);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            answer(answer, (Parameter) pairs[i], pairs[i + 1]);
        }
        return answer;
    }

    /** Runs a command on the main thread, as the terminal takes them, and delivers its answer if it has one yet. */
    private void run(DeviceResponseHandler handler, Supplier<Map<Parameter, Object>> command) {
        post(() -> {
            if (!released) {
                deliver(handler, command.get());
            }
        });
    }

    private void deliver(DeviceResponseHandler handler, Map<Parameter, Object> answer) {
        if (handler != null && answer != null && !released) {
            handler.onResponse(answer);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** 3DES (ECB, no padding) under a double-length key given in hex. */
    private static byte[] des3(String key, byte[] data, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(bytes(key + key.substring(0, 16)), "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new BigInteger("10" + hex, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    /** One terminal's memory: its serial number, AIDs, DOLs and session key. */
    private static class Terminal {
        final String serial;
        final Set<ApplicationIdentifier> aids = new HashSet<>();
        List<Parameter> amountDOL, onlineDOL, responseDOL;
        String sessionKey;
        int ksnCounter;

        Terminal(String address) {
            serial = address.replace(":", "");
        }
    }
}
