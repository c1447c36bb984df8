/*
 * Drives a card terminal over Bluetooth through the reader library's DeviceManager for one payment
 * at a time, and reports each stage to the listener held in intf. Control passes through
 * callbacks. On connection the status handler sends disableContactless, and that reply leads to
 * reading capabilities. The configuration handler then either runs the queued setup commands on
 * configCommandStack or starts the transaction. The EMV handler routes card responses to magnetic
 * stripe, application selection, online request, completion and stop steps, and the listener
 * drives the steps that need a host reply. All state lives in fields of the single shared
 * instance. The command-sending methods dereference deviceManager, so start() must run before
 * them.
 */
package com.melnenia.lib.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.rp750x.ConfiguredDevices;
import com.melnenia.lib.reader.utils.rp750x.KCVDevices;
import com.melnenia.lib.reader.utils.rp750x.RP750xHelper;
import com.melnenia.lib.utils.StringUtils;
import com.roam.roamreaderunifiedapi.DeviceManager;
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.constants.Command;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.constants.ErrorCode;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.constants.ProgressMessage;
import com.roam.roamreaderunifiedapi.constants.ResponseCode;
import com.roam.roamreaderunifiedapi.constants.ResponseType;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.utils.EMVTagHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

public class RP750xReader extends BasePinpadReader {

    protected String TAG = RP750xReader.class.getSimpleName();

    /**
     * Sent unchanged as the AuthorizationResponseCodeList entry when a transaction starts and
     * again when it completes, so both requests carry the same list.
     */
    private static String Authorization_Response_Code_List = "59315A3159325A3259335A333030303530313034";

    private DeviceManager deviceManager;

    private PinpadBluetoothDevice currentDevice;

    private String currentKCV;

    /**
     * Holds the swiped card's parameters while the PIN prompt runs. goMSROnline merges them back
     * in when the KeyPadControl response arrives.
     */
    private Map<Parameter, Object> currentMSRData;

    /**
     * Set from the LIST_OF_AIDS response. getReturnedApplications keeps this order, so an index
     * the UI picks from those labels addresses the same entry in selectApplication.
     */
    private List<ApplicationIdentifier> currentListOfAids;

    /**
     * Index of the next public key to submit. executeCommand post-increments it on each
     * SubmitPublicKey, and initConfigCommandStack resets it to zero.
     */
    private int currPublicKeyIndex = 0;

    /**
     * Pending setup commands, with the top being the next one to send. The config handler pops an
     * entry only after the terminal accepts it.
     */
    private Stack<Command> configCommandStack = new Stack<>();

    /**
     * Allows one DOL reconfiguration per start(). A second invalid-command response after it has
     * been used ends the session with a failure.
     */
    private boolean tryedReconfigDOL = false;

    /**
     * Eagerly created single instance. All callers share its fields, so only one terminal session
     * is tracked at a time.
     */
    private static final RP750xReader instance = new RP750xReader();

    public static RP750xReader getInstance() {
        return instance;
    }

    @Override
    public boolean needPairing() {
        return true;
    }

    @Override
    public void setProperties(Map<String, String> map) {
        // Only a six-character terminal capabilities value is stored, and any other length is
        // ignored without notice. getStartTransactionInputMap reads the stored value back for each
        // new transaction.
        if (map.containsKey(KEY_TERMINAL_CAPABILITIES)) {
            String tc = map.get(KEY_TERMINAL_CAPABILITIES);
            if (tc.length() == 6) {
                log("send tc to terminal: " + tc);
                RP750xHelper.setTerminalCapabilities(context, tc);
            }
        }
    }

    @Override
    public void start() {
        // The manager is kept across start() calls and is only recreated after stop() has set it
        // to null.
        if (deviceManager == null) {
            deviceManager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        }
        // Resetting here gives each started session its own single DOL reconfiguration attempt.
        tryedReconfigDOL = false;
        enableBluetooth(context);
        // Begins with the remembered terminal. A null or unpaired one leads to the device
        // selection callback instead of a connection.
        checkDevice(PinpadBluetoothDevice.getDevice(context, TerminalType.INGENICO_RP750X));
    }

    @Override
    public void stop(boolean withStopTransaction) {
        log("stop: " + withStopTransaction);
        if (withStopTransaction) {
            final DeviceManager dm = deviceManager;
            // Cleared here, not on the thread, so a start() made before the thread ends gets and
            // keeps a new manager and device.
            deviceManager = null;
            currentDevice = null;
            // Sending the stop, cancelling and releasing all run off the calling thread, and
            // onStop is reported from that thread only after release.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    dm.getTransactionManager().sendCommand(getTransactionStopInputMap(), null);
                    dm.getTransactionManager().cancelLastCommand();
                    dm.initialize(context, null);
                    dm.release();
                    if (intf != null) {
                        intf.onStop();
                    }
                }
            }).start();
        } else {
            // Without a transaction stop, the release happens on the calling thread and onStop
            // follows at once. Repeated calls after the manager is gone only clear currentDevice
            // and report onStop again.
            if (deviceManager != null) {
                deviceManager.initialize(context, null);
                deviceManager.release();
                deviceManager = null;
            }
            currentDevice = null;
            if (intf != null) {
                intf.onStop();
            }
        }
    }

    @Override
    public void selectDevice(PinpadBluetoothDevice selectedDevice) {
        checkDevice(selectedDevice);
    }

    @Override
    public List<String> getReturnedApplications() {

        List<String> labels = new ArrayList<>();
        for (ApplicationIdentifier aid : currentListOfAids) {
            labels.add(aid.getApplicationLabel());
        }

        return labels;
    }

    @Override
    public void selectApplication(int i) {
        // The EMV handler receives the EMVFinalApplicationSelection reply and forwards its
        // parameters to sendEMVTransactionDataCommand, which needs the ApplicationIdentifier from
        // that reply.
        deviceManager.getTransactionManager().sendCommand(getFinalApplicationSelectionInputMap(currentListOfAids.get(i)), getEMVResponseHandler());
    }

    @Override
    public void cancelSelectApplication() {
        // fail releases the reader without sending a transaction stop and reports needRestart as
        // false.
        fail("Транзакция отменена.");
    }

    @Override
    public void loadSessionKey(String key, String kcv, boolean afterTransaction) {
        // Kept so the handler that receives the reply can store it under the current serial
        // number, while the terminal is sent kcv with "00" appended. With afterTransaction false,
        // the config handler's LoadSessionKey case stores the KCV and calls startTransaction. With
        // afterTransaction true, only the key loading handler reports the result.
        currentKCV = kcv;
        deviceManager.getConfigurationManager().loadSessionKey(1, "00010101", "00010101", key, kcv + "00", "00000000", afterTransaction ?
                getkeyLoadingResponseHandler() : getConfigResponseHandler());
    }

    private void checkDevice(PinpadBluetoothDevice selectedDevice) {
        currentDevice = selectedDevice;
        // A device is activated only if the system bond list holds its MAC, and activation is
        // followed by connection callbacks on the status handler.
        if (searchInBoundedDevices(currentDevice)) {
            activateDevice(currentDevice);

            if (intf != null) {
                intf.onConnecting(currentDevice);
            }

        } else {

            // An unpaired saved device is forgotten in storage, so the next start() asks for a
            // device instead of retrying it.
            if (currentDevice != null) {
                currentDevice = null;
                PinpadBluetoothDevice.clear(context, TerminalType.INGENICO_RP750X);
            }

            if (intf != null) {
                // The UI is expected to answer by calling selectDevice, which re-enters this
                // method with the chosen device.
                intf.onDeviceSelection();
            }

        }
    }

    private boolean searchInBoundedDevices(PinpadBluetoothDevice bd) {
        if (bd == null) {
            return false;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();

        // MACs are matched case-insensitively, and bonded entries with a null address are skipped.
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getAddress() != null) {
                if (bt.getAddress().equalsIgnoreCase(bd.mac)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void activateDevice(PinpadBluetoothDevice selectedDevice) {
        // The device must be activated before initialize, which connects and later calls the
        // cached status handler.
        deviceManager.getConfigurationManager().activateDevice(convertDevice(selectedDevice));
        deviceManager.initialize(context, getStatusHandler());
    }

    private void fail(String message) {
        fail(message, false);
    }

    private void fail(String message, boolean needRestart) {
        // The reader is released before onFail, so the listener sees no live manager and must call
        // start() to try again.
        stop(false);

        if (intf != null) {
            intf.onFail(message, needRestart);
        }
    }

    private void tryConfigureDol() {
        // Reconfiguration already ran once since the last start(), so this second request ends the
        // session.
        if (tryedReconfigDOL) {
            fail("Не удалось настроить терминал. Попробуйте еще раз, либо обновите приложение.");
        } else {
            tryedReconfigDOL = true;
            dolConfigure();
        }
    }

    private void sendEMVTransactionDataCommand(Map<Parameter, Object> parameters) {
        if (deviceManager != null) {
            String currentAID = (String) parameters.get(Parameter.ApplicationIdentifier);
            // A missing AID is treated like an invalid command response: the DOLs are reconfigured
            // once, and after that the session fails.
            if (currentAID == null) {
                tryConfigureDol();
            } else {

                PaymentSystem ps;

                // The AID prefix picks a PaymentSystem, which sets the action codes and target
                // percentages in getTransactionDataInputMap. Two prefixes lead to GOLD_CROWN, and
                // any unmatched AID gets OTHER.
                if (currentAID.startsWith("A000000003")) {
                    ps = PaymentSystem.VISA;
                } else if (currentAID.startsWith("A000000004")) {
                    ps = PaymentSystem.MASTERCARD;
                } else if (currentAID.startsWith("A0000006501010")) {
                    ps = PaymentSystem.GOLD_CROWN;
                } else if (currentAID.startsWith("FF204346540200")) {
                    ps = PaymentSystem.GOLD_CROWN;
                } else if (currentAID.startsWith("A0000006502010")) {
                    ps = PaymentSystem.GOLD_CROWN_BASE;
                } else if (currentAID.startsWith("A000000333")) {
                    ps = PaymentSystem.UNION_PAY;
                } else if (currentAID.startsWith("A000000658")) {
                    ps = PaymentSystem.MIR;
                }else{
                    ps = PaymentSystem.OTHER;
                }

                deviceManager.getTransactionManager().sendCommand(getTransactionDataInputMap(ps), getEMVResponseHandler());
            }
        }
    }

    private void goEMVOnline(Map<Parameter, Object> parameters) {
        String cvm = (String) parameters.get(Parameter.CVMOUTresult);
        // Both flags come from the first byte of the CVM result, read as two hex digits. For
        // example, "06" gives 6, where bit 2 sets signRequest and bit 4 sets pinRequest, while
        // "08" sets only pinRequest.
        int cvmHex = (int) Long.parseLong(cvm.substring(0, 2), 16);

        boolean signRequest = (cvmHex & 2) == 2;
        boolean pinRequest = (cvmHex & 4) == 4 || (cvmHex & 8) == 8;

        Map<String, String> pr = new HashMap<>();
        String tag;
        for (Map.Entry<Parameter, Object> pair : parameters.entrySet()) {
            // Parameters with no tag mapping come back null and are left out, and mapped values
            // must be Strings because of the cast. The second argument is true when no signature
            // is requested.
            tag = RP750xHelper.tlvNameToTag(pair.getKey(), !signRequest);
            if (tag != null) {
                pr.put(tag, (String) pair.getValue());
            }
        }
        if (intf != null) {
            // The KCV recorded for this serial number is read from storage at the moment of the
            // request.
            intf.onOnlineRequest(pr, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.ICC, signRequest, pinRequest);
        }
    }

    private void goEMVAdvice(Map<Parameter, Object> parameters) {
        Map<String, String> pr = new HashMap<>();
        String tag;
        for (Map.Entry<Parameter, Object> pair : parameters.entrySet()) {
            // Only parameters with an advice tag mapping are passed on, and the listener receives
            // them together with the serial number.
            tag = RP750xHelper.tlvNameToTagAdvice(pair.getKey());
            if (tag != null) {
                pr.put(tag, (String) pair.getValue());
            }
        }
        if (intf != null) {
            intf.onICCCompleted(pr, currentDeviceSerialNumber);
        }
    }

    private void goMSROnline(Map<Parameter, Object> parameters) {
        // Fields from the PIN response are added first, then putAll overwrites any shared tag with
        // the stored card data.
        Map<String, String> pr = convertMagneticDataMap(parameters);
        pr.putAll(convertMagneticDataMap(currentMSRData));
        // Marks the request as PIN-entered. The request asks for no signature and flags PIN as
        // required.
        pr.put("PinEntered", "1");

        if (intf != null) {
            intf.onOnlineRequest(pr, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, false, true);
        }
    }

    /**
     * Converts reader parameters to tag-keyed strings and drops any parameter without a magnetic
     * tag mapping.
     */
    private Map<String, String> convertMagneticDataMap(Map<Parameter, Object> parameters) {
        Map<String, String> resultMap = new HashMap<>();
        String tag;
        for (Map.Entry<Parameter, Object> pair : parameters.entrySet()) {
            log(String.valueOf(pair.getKey()));
            tag = RP750xHelper.tlvNameToTagMagnetic(pair.getKey(), false);
            if (tag != null) {
                resultMap.put(tag, (String) pair.getValue());
            }
        }

        return resultMap;
    }

    /**
     * Each pair of hex digits becomes one character, so the input must have an even length. For
     * example, "3D" yields '='.
     */
    private String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    private void magneticStripeAction(Map<Parameter, Object> parameters) {
        String track2Data = (String) parameters.get(Parameter.Track2Data);
        track2Data = hexToAscii(track2Data);
        // service code after the expiry date starting with 2 or 6 requires PIN entry
        final Pattern PATTERN = Pattern.compile("[^=]+=\\d{4}[26]");
        boolean found = PATTERN.matcher(track2Data).find();
        if (found) {
            currentMSRData = parameters;
            String last4PANDigits = (String) parameters.get(Parameter.Last4PANDigits);
            // The PIN prompt answers to emvResponseHandler as a KeyPadControl response, which
            // calls goMSROnline. The field is read directly because this method runs only from
            // that handler's callback, so the field is already set.
            deviceManager.getConfigurationManager().getKeypadControl().promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", last4PANDigits, false, 12800, emvResponseHandler);
        } else {
            // Without PIN the request goes out at once, flagged for signature and not for PIN.
            Map<String, String> pr = convertMagneticDataMap(parameters);
            pr.put("PinEntered", "0");

            if (intf != null) {
                intf.onOnlineRequest(pr, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, true, false);
            }
        }
    }

    private void applicationSelectionAction(Map<Parameter, Object> parameters) {
        currentListOfAids = (List<ApplicationIdentifier>) parameters.get(Parameter.ListOfApplicationIdentifiers);

        // With more than one AID the user chooses, exactly one is selected automatically, and none
        // fails the transaction.
        if (currentListOfAids.size() > 1) {
            if (intf != null) {
                intf.onApplicationSelection();
            }
        } else if (currentListOfAids.size() == 1) {
            selectApplication(0);
        } else {
            fail("Транзакция отклонена. На карте отсутствуют приложения.");
        }
    }

    private void startTransaction() {
        if (deviceManager != null) {
            // The timeout is set before every transaction start, including the starts that follow
            // configuration or key loading.
            deviceManager.getConfigurationManager().setCommandTimeout(10);
            ConfiguredDevices.checkForceClear(context);
            // A serial number missing from the configured set means a full setup, which ends by
            // calling this method again.
            if (!ConfiguredDevices.get(context).contains(currentDeviceSerialNumber)) {
                fullConfigure();
            } else {
                // Without a stored KCV the listener is asked for a session key. Its loadSessionKey
                // call leads back here through the LoadSessionKey response.
                if (KCVDevices.get(context, currentDeviceSerialNumber) == null) {
                    if (intf != null) {
                        intf.onSessionKeyLoadingRequest(currentDeviceSerialNumber);
                    }
                } else {
                    // The expected DOLs are set from the same helper lists that the DOL
                    // configuration commands write to the terminal.
                    deviceManager.getConfigurationManager().setExpectedAmountDOL(RP750xHelper.getAmountDOLList());
                    deviceManager.getConfigurationManager().setExpectedOnlineDOL(RP750xHelper.getOnlineDOLList());
                    deviceManager.getConfigurationManager().setExpectedResponseDOL(RP750xHelper.getResponseDOLList());

                    if (intf != null) {
                        intf.onWaitCard();
                    }
                    // The EMV handler answers timeouts on this command by resending it, so the
                    // card wait continues until a card arrives, the wait is cancelled, or another
                    // error occurs.
                    executeCommand(Command.EMVStartTransaction, getEMVResponseHandler());
                }
            }
        }
    }


    private void fullConfigure() {
        if (intf != null) {
            intf.onConfiguring();
        }

        // The stack is rebuilt before the first command is sent, and the config handler sends each
        // following command after the previous reply.
        initConfigCommandStack();
        executeCommand(configCommandStack.peek(), getConfigResponseHandler());
    }

    private void dolConfigure() {
        if (intf != null) {
            intf.onConfiguring();
        }

        // Only the three DOL commands are queued, and currPublicKeyIndex is left unchanged since
        // no key is sent.
        initConfigDOLCommandStack();
        executeCommand(configCommandStack.peek(), getConfigResponseHandler());
    }

    private DeviceStatusHandler statusHandler;

    /**
     * Created once and reused for every initialize call on any manager.
     */
    private DeviceStatusHandler getStatusHandler() {
        if (statusHandler == null) {
            statusHandler = new DeviceStatusHandler() {
                @Override
                public void onConnected() {

                    log("onConnected");

                    // The device is remembered only after a connection succeeds, and disabling
                    // contactless is the first command of each connection.
                    currentDevice.save(context, TerminalType.INGENICO_RP750X);
                    deviceManager.getConfigurationManager().disableContactless(getContactlessResponseHandler());
                }

                @Override
                public void onDisconnected() {
                    log("onDisconnected");
                }

                @Override
                public void onError(String s) {
                    log("onError: " + s);
                    // Any status error ends the session and asks the listener to restart.
                    fail("Требуется перезапуск приложения. Нажмите ОК для продолжения.", true);
                }
            };
        }
        return statusHandler;
    }

    private DeviceResponseHandler configResponseHandler;

    /**
     * Used when the session key is loaded after a transaction. Success here only stores the KCV
     * and reports it; it does not start a transaction the way the configuration handler does.
     */
    private DeviceResponseHandler getkeyLoadingResponseHandler() {
        if (keyLoadingResponseHandler == null) {
            keyLoadingResponseHandler = new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> parameters) {
                    log("getkeyLoadingResponseHandler onResponse: " + RP750xHelper.parametersMapToString(parameters));
                    ResponseCode responseCode = (ResponseCode) parameters.get(Parameter.ResponseCode);
                    if (responseCode == ResponseCode.Error) {
                        if (intf != null) {
                            intf.onKeyLoaded(false);
                        }
                    } else {
                        KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
                        if (intf != null) {
                            intf.onKeyLoaded(true);
                        }
                    }
                }

                @Override
                public void onProgress(ProgressMessage progressMessage, String s) {
                    log("getConfigResponseHandler onProgress: " + progressMessage + " // " + s);
                }
            };
        }
        return keyLoadingResponseHandler;
    }

    private DeviceResponseHandler contactlessResponseHandler;

    /**
     * Any response, errors included, leads on to reading capabilities through the config handler
     * while a manager exists. That handler obtains the serial number.
     */
    private DeviceResponseHandler getContactlessResponseHandler() {
        if (contactlessResponseHandler == null) {
            contactlessResponseHandler = new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> parameters) {
                    log("getContactlessResponseHandler onResponse: " + RP750xHelper.parametersMapToString(parameters));
                    if (deviceManager != null) {
                        deviceManager.getConfigurationManager().getDeviceCapabilities(getConfigResponseHandler());
                    }
                }

                @Override
                public void onProgress(ProgressMessage progressMessage, String s) {
                    log("getContactlessResponseHandler onProgress: " + progressMessage + " // " + s);
                }
            };
        }
        return contactlessResponseHandler;
    }

    private String currentDeviceSerialNumber;

    /**
     * Shared by the capabilities read, the setup commands and session key loading.
     * ReadCapabilities, SubmitPublicKey and LoadSessionKey have their own cases, and any other
     * command is taken to be the top of configCommandStack.
     */
    private DeviceResponseHandler getConfigResponseHandler() {
        if (configResponseHandler == null) {
            configResponseHandler = new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> parameters) {
                    log("getConfigResponseHandler onResponse: " + RP750xHelper.parametersMapToString(parameters));

                    Command command = (Command) parameters.get(Parameter.Command);
                    ResponseCode responseCode = (ResponseCode) parameters.get(Parameter.ResponseCode);
                    // An error reply to any command routed here ends the session, and no setup
                    // step is retried.
                    if (responseCode == ResponseCode.Error) {
                        fail("Ошибка обработки команды.");
                    } else {
                        switch (command) {
                            case ReadCapabilities:
                                String num = (String) parameters.get(Parameter.InterfaceDeviceSerialNumber);
                                if (num != null) {
                                    // The trimmed serial number keys both the configured set and
                                    // the KCV storage.
                                    currentDeviceSerialNumber = num.trim();
                                    startTransaction();
                                } else {
                                    fail("Не удалось получить серийный номер терминала. Попробуйте еще раз.");
                                }

                                break;
                            case SubmitPublicKey:
                                // Example with three keys: the first send leaves the index at 1.
                                // The replies at index 1 and 2 each send the next key, and the
                                // reply at 3 pops the command.
                                if (currPublicKeyIndex < RP750xHelper.getPublicKeyList().size()) {
                                    executeCommand(configCommandStack.peek(), this);
                                } else {
                                    configCommandStack.pop();
                                    // The serial number is recorded as configured here, once the
                                    // last key is accepted and before the commands still on the
                                    // stack run.
                                    Set<String> configuredDevices = ConfiguredDevices.get(context);
                                    configuredDevices.add(currentDeviceSerialNumber);
                                    ConfiguredDevices.put(context, configuredDevices);
                                    if (!configCommandStack.isEmpty()) {
                                        executeCommand(configCommandStack.peek(), this);
                                    } else {
                                        startTransaction();
                                    }
                                }
                                break;

                            case LoadSessionKey:

                                // The KCV saved in loadSessionKey becomes this serial number's
                                // stored key before the transaction starts.
                                KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);

                                startTransaction();

                                break;
                            default:
                                // Pops the command just accepted, then sends the next one or
                                // starts the transaction once the stack is empty.
                                configCommandStack.pop();
                                if (!configCommandStack.isEmpty()) {
                                    executeCommand(configCommandStack.peek(), this);
                                } else {
                                    startTransaction();
                                }
                                break;
                        }
                    }
                }

                @Override
                public void onProgress(ProgressMessage progressMessage, String s) {
                    log("getConfigResponseHandler onProgress: " + progressMessage + " // " + s);
                }
            };
        }
        return configResponseHandler;
    }

    private DeviceResponseHandler emvResponseHandler;

    private DeviceResponseHandler getEMVResponseHandler() {
        if (emvResponseHandler == null) {
            // Routes every transaction response. Error checks run first, and a response that
            // passes them goes to the per-command switch.
            emvResponseHandler = new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> parameters) {
                    Command command = (Command) parameters.get(Parameter.Command);
                    ResponseCode responseCode = (ResponseCode) parameters.get(Parameter.ResponseCode);
                    ResponseType responseType = (ResponseType) parameters.get(Parameter.ResponseType);
                    ErrorCode errorCode = (ErrorCode) parameters.get(Parameter.ErrorCode);

                    log("getEMVResponseHandler onResponse: " + command + " // " + responseCode + " // " + responseType + " // " + errorCode);

                    // An invalid command response to a start or data request triggers the single
                    // DOL reconfiguration. For completion it removes the serial number from the
                    // configured set, so the next start runs a full setup, and handling then
                    // continues below.
                    if (errorCode == ErrorCode.InvalidCommandResponse) {
                        if (command == Command.EMVStartTransaction || command == Command.EMVTransactionData) {
                            tryConfigureDol();
                            return;
                        } else if (command == Command.EMVCompleteTransaction) {
                            ConfiguredDevices.clearDevice(context, currentDeviceSerialNumber);
                        }
                    }

                    // An error on EMVStartTransaction with no error code is not treated as failure
                    // and goes on to the switch.
                    boolean goodError = command == Command.EMVStartTransaction && errorCode == null;

                    // A cancel-wait error on a start or data request is reported as a cancellation
                    // by the user.
                    if (responseCode == ResponseCode.Error &&
                            (command == Command.EMVTransactionData || command == Command.EMVStartTransaction) &&
                            errorCode != null && errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
                        fail("Транзакция отменена пользователем.");
                    } else if (responseCode == ResponseCode.Error && (command != Command.EMVTransactionData && command != Command.EMVTransactionStop) && !goodError) {

                        if (command == Command.EMVStartTransaction && errorCode != null && errorCode == ErrorCode.TimeoutExpired) {
                            // A timeout while waiting for a card resends the start command with
                            // this same handler.
                            executeCommand(Command.EMVStartTransaction, this);
                        } else {
                            fail("Не удалось обработать команду.");
                        }

                    } else {
                        switch (command) {
                            case EMVStartTransaction:
                                // A swiped card, a contact card ready for transaction data, and a
                                // card listing applications each take their own path, and any
                                // other response type declines.
                                if (responseType == ResponseType.MAGNETIC_CARD_DATA) {
                                    if (intf != null) {
                                        intf.onCardDetected();
                                    }
                                    magneticStripeAction(parameters);
                                } else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
                                    if (intf != null) {
                                        intf.onCardDetected();
                                    }
                                    sendEMVTransactionDataCommand(parameters);
                                } else if (responseType == ResponseType.LIST_OF_AIDS) {
                                    applicationSelectionAction(parameters);
                                } else {
                                    fail("Транзакция отклонена.");
                                }
                                break;
                            case EMVTransactionData:
                                // Only a cryptogram reported as ARQC goes online. AAC, TC,
                                // INVALID, RFU, a missing CID or a missing online DOL all decline.
                                if (responseType != null && responseType.equals(ResponseType.CONTACT_ONLINE_DOL)) {
                                    String cid = (String) parameters.get(Parameter.CryptogramInformationData);
                                    if (cid != null) {
                                        EMVTagHelper.CryptogramInformationData CID = EMVTagHelper.getCryptogramInformationDataEnum(cid);
                                        switch (CID) {
                                            case INVALID:
                                            case RFU:
                                            case AAC:
                                                fail("Транзакция отклонена.");
                                                break;
                                            case ARQC:
                                                goEMVOnline(parameters);
                                                break;
                                            case TC:
                                                fail("Транзакция отклонена.");
                                                break;
                                        }
                                    } else {
                                        fail("Транзакция отклонена.");
                                    }
                                } else {
                                    fail("Транзакция отклонена.");
                                }
                                break;
                            case EMVTransactionStop:
                                // The reader is released before success is reported, so the next
                                // payment needs start().
                                stop(false);
                                if (intf != null) {
                                    intf.onTransactionSuccessful();
                                }
                                break;
                            case EMVCompleteTransaction:
                                // Completion forwards the advice data. The listener then calls
                                // sendTransactionSuccessedComplete to send the stop command.
                                goEMVAdvice(parameters);
                                break;
                            case KeyPadControl: {
                                // A KeyPadControl response comes only from the PIN prompt shown
                                // for a swiped card.
                                goMSROnline(parameters);
                                break;
                            }
                            case EMVFinalApplicationSelection:
                                // The final selection reply carries the chosen AID, which picks
                                // the payment system for the data request.
                                sendEMVTransactionDataCommand(parameters);
                                break;
                        }
                    }
                }

                @Override
                public void onProgress(ProgressMessage progressMessage, String s) {
                    log("getEMVResponseHandler onProgress: " + progressMessage + " // " + s);
                }
            };
        }
        return emvResponseHandler;
    }

    private DeviceResponseHandler keyLoadingResponseHandler;

    private void executeCommand(Command command, DeviceResponseHandler responseHandler) {
        // Commands without a case here, such as ReadCapabilities and LoadSessionKey, send nothing.
        // Those are issued by their own manager calls.
        switch (command) {

            case SubmitPublicKey:
                // The post-increment moves the index past the key just sent.
                deviceManager.getConfigurationManager().submitPublicKey(RP750xHelper.getPublicKeyList().get(currPublicKeyIndex++), responseHandler);
                break;
            case EMVStartTransaction:
                deviceManager.getTransactionManager().sendCommand(getStartTransactionInputMap(), responseHandler);
                break;
            case EMVTransactionStop:
                deviceManager.getTransactionManager().sendCommand(getTransactionStopInputMap(), responseHandler);
                break;
            case GenerateBeep:
                deviceManager.getConfigurationManager().generateBeep(responseHandler);
                break;
            case ClearAIDsList:
                deviceManager.getConfigurationManager().clearAIDSList(responseHandler);
                break;
            case ClearPublicKeys:
                deviceManager.getConfigurationManager().clearPublicKeys(responseHandler);
                break;
            case SubmitAIDsList:
                deviceManager.getConfigurationManager().submitAIDList(RP750xHelper.getAidsSet(), responseHandler);
                break;
            case ConfigureAmountDOLData:
                deviceManager.getConfigurationManager().setAmountDOL(RP750xHelper.getAmountDOLList(), responseHandler);
                break;
            case ConfigureOnlineDOLData:
                deviceManager.getConfigurationManager().setOnlineDOL(RP750xHelper.getOnlineDOLList(), responseHandler);
                break;
            case ConfigureResponseDOLData:
                deviceManager.getConfigurationManager().setResponseDOL(RP750xHelper.getResponseDOLList(), responseHandler);
                break;
            case ConfigureUserInterfaceOptions:
                deviceManager.getConfigurationManager().setUserInterfaceOptions(30, LanguageCode.ENGLISH, (byte) 0x01, (byte) 0x01, responseHandler);
                break;
        }
    }

    private void initConfigCommandStack() {
        // Pushed in reverse so the top runs first: clear AIDs, clear keys, submit AIDs, submit
        // each key, interface options, then the amount, online and response DOLs.
        configCommandStack.clear();
        currPublicKeyIndex = 0;
        configCommandStack.push(Command.ConfigureResponseDOLData);
        configCommandStack.push(Command.ConfigureOnlineDOLData);
        configCommandStack.push(Command.ConfigureAmountDOLData);
        configCommandStack.push(Command.ConfigureUserInterfaceOptions);
        configCommandStack.push(Command.SubmitPublicKey);
        configCommandStack.push(Command.SubmitAIDsList);
        configCommandStack.push(Command.ClearPublicKeys);
        configCommandStack.push(Command.ClearAIDsList);
    }

    private void initConfigDOLCommandStack() {
        configCommandStack.clear();
        configCommandStack.push(Command.ConfigureResponseDOLData);
        configCommandStack.push(Command.ConfigureOnlineDOLData);
        configCommandStack.push(Command.ConfigureAmountDOLData);
    }

    private Map<Parameter, Object> getStartTransactionInputMap() {

        // Time and date come from the device clock in the default time zone when the request is
        // built.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMdd");

        EnumMap<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVStartTransaction);
        input.put(Parameter.TransactionCurrencyCode, "0643");
        input.put(Parameter.TransactionType, "00");
        // intf must be set here, since the amount is read from it.
        input.put(Parameter.AmountAuthorizedNumeric, RP750xHelper.convertAmount(intf.getAmount()));
        input.put(Parameter.AmountOtherNumeric, "000000000000");
        input.put(Parameter.TerminalCountryCode, "0643");
        input.put(Parameter.DefaultValueForDDOL, "9F3704");
        input.put(Parameter.AuthorizationResponseCodeList, Authorization_Response_Code_List);
        input.put(Parameter.TransactionTime, sdf.format(new Date()));
        input.put(Parameter.POSEntryMode, "05");

        input.put(Parameter.MerchantCategoryCode, "0000");
        input.put(Parameter.TerminalIdentification, "0000000000000008");
        // The counter comes from the helper on each start and is passed to StringUtils.fromInt
        // with 8.
        input.put(Parameter.TransactionSequenceCounter, StringUtils.fromInt(RP750xHelper.getTransactionNumber(context), 8));
        input.put(Parameter.TransactionDate, sdf2.format(new Date()));

        // Uses the value stored by setProperties, if any was stored.
        input.put(Parameter.TerminalCapabilities, RP750xHelper.getTerminalCapabilities(context));
        input.put(Parameter.TerminalType, "22");
        input.put(Parameter.AdditionalTerminalCapabilities, "6000A0A001");

        return input;
    }

    private enum PaymentSystem {
        VISA,
        MASTERCARD,
        GOLD_CROWN,
        GOLD_CROWN_BASE,
        UNION_PAY,
        OTHER,
        MIR
    }

    private Map<Parameter, Object> getTransactionDataInputMap(PaymentSystem ps) {
        EnumMap<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVTransactionData);

        input.put(Parameter.TerminalFloorLimit, "00000000");
        input.put(Parameter.ThresholdValue, "00000000");
        // Target and maximum target percentages are "99" only for UNION_PAY and "00" for every
        // other system, and the floor limit and threshold are zero.
        input.put(Parameter.TargetPercentage, ps == PaymentSystem.UNION_PAY ? "99" : "00");
        input.put(Parameter.Maximumtargetpercentage, ps == PaymentSystem.UNION_PAY ? "99" : "00");
        input.put(Parameter.OnlinePINBlockFormat, "00");
        input.put(Parameter.OnlinePINBlockKeyLocator, "00010101");
        log("ps: " + ps.name());
        // Every PaymentSystem constant has a case, so each request carries a default, a denial and
        // an online action code.
        switch (ps) {
                            case VISA: {
                input.put(Parameter.TerminalActionCodeDefault, "DC4000A800");
                input.put(Parameter.TerminalActionCodeDenial, "0010000000");
                input.put(Parameter.TerminalActionCodeOnline, "DC4004F800");
            }
                break;
            case MASTERCARD: {
                input.put(Parameter.TerminalActionCodeDefault, "F85080A000");
                input.put(Parameter.TerminalActionCodeDenial, "0000000000");
                input.put(Parameter.TerminalActionCodeOnline, "F85080F800"+" ");
            }
                break;
            case GOLD_CROWN: {
                input.put(Parameter.TerminalActionCodeDefault, "D84000A800");
                input.put(Parameter.TerminalActionCodeDenial, "0010000000");
                input.put(Parameter.TerminalActionCodeOnline, "D84000F800");
            }
                break;
            case GOLD_CROWN_BASE: {
                input.put(Parameter.TerminalActionCodeDefault, "BC70BCA000");
                input.put(Parameter.TerminalActionCodeDenial, "0400180000");
                input.put(Parameter.TerminalActionCodeOnline, "BC70A4F800");
            }
                break;
            case UNION_PAY: {
                input.put(Parameter.TerminalActionCodeDefault, "D84000A800");
                input.put(Parameter.TerminalActionCodeDenial, "0010000000");
                input.put(Parameter.TerminalActionCodeOnline, "D84004F800");
            }
                break;
            case MIR: {
                input.put(Parameter.TerminalActionCodeDefault, "BC40ACF800");
                input.put(Parameter.TerminalActionCodeDenial, "0010000000");
                input.put(Parameter.TerminalActionCodeOnline, "BC40ACF800");
            }
            break;
            case OTHER: {
                input.put(Parameter.TerminalActionCodeDefault, "0000000000");
                input.put(Parameter.TerminalActionCodeDenial, "0000000000");
                input.put(Parameter.TerminalActionCodeOnline, "0000000000");
            }
            break;
        }
        return input;
    }

    @Override
    public void sendICCTransactionResult(boolean success, boolean refund,
                                         String tlv, String authorizationCode, String autorizationResponse,
                                         String issuerAuthData, String scriptTemplate1, String scriptTemplate2
    ) {
        // On failure or a refund, no completion command is sent to the terminal, and the
        // listener gets null data.
        if (success && !refund) {
            // The authorization code and response code must be non-null, because the map builder
            // uppercases them. The EMVCompleteTransaction reply reaches goEMVAdvice.
            deviceManager.getTransactionManager().sendCommand(getCompleteTransactionInputMap(authorizationCode, autorizationResponse, issuerAuthData, scriptTemplate1, scriptTemplate2), getEMVResponseHandler());
        } else {
            if (intf != null) {
                intf.onICCCompleted(null, currentDeviceSerialNumber);
            }
        }
    }

    @Override
    public void sendTransactionSuccessedComplete() {
        // The EMVTransactionStop reply makes the EMV handler release the reader and report
        // success.
        executeCommand(Command.EMVTransactionStop, getEMVResponseHandler());
    }

    private Map<Parameter, Object> getCompleteTransactionInputMap(String authorizationCode, String autorizationResponse, String issuerAuthData, String scriptTemplate1, String scriptTemplate2) {
        EnumMap<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVCompleteTransaction);
        input.put(Parameter.ResultofOnlineProcess, "01"); //01 -Approved by issuer
        // Uppercasing with a fixed English locale keeps hex values the same under any default
        // locale.
        input.put(Parameter.AuthorizationCode, authorizationCode.toUpperCase(Locale.ENGLISH));
        input.put(Parameter.AuthorizationResponseCode, autorizationResponse.toUpperCase(Locale.ENGLISH));
        input.put(Parameter.AuthorizationResponseCodeList, Authorization_Response_Code_List);
        // Scripts and issuer authentication data are optional and are left out when null.
        if (scriptTemplate1 != null) {
            input.put(Parameter.IssuerScript1, scriptTemplate1.toUpperCase(Locale.ENGLISH));
        }
        if (scriptTemplate2 != null) {
            input.put(Parameter.IssuerScript2, scriptTemplate2.toUpperCase(Locale.ENGLISH));
        }
        if (issuerAuthData != null) {
            input.put(Parameter.IssuerAuthenticationData, issuerAuthData.toUpperCase(Locale.ENGLISH));
        }

        log("getCompleteTransactionInputMap request: /n" + RP750xHelper.parametersMapToString(input));

        return input;
    }

    private Map<Parameter, Object> getTransactionStopInputMap() {
        // Carries only the command, so the same map serves both the normal stop and the stop sent
        // during stop(true).
        EnumMap<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVTransactionStop);
        return input;
    }

    private Map<Parameter, Object> getFinalApplicationSelectionInputMap(ApplicationIdentifier currentAID) {
        EnumMap<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVFinalApplicationSelection);
        input.put(Parameter.ApplicationIdentifier, currentAID.getAID());
        return input;
    }

    private Device convertDevice(PinpadBluetoothDevice pinpadBluetoothDevice) {
        // Builds the library's device descriptor from the stored name and MAC, always as a
        // Bluetooth connection.
        return new Device(DeviceType.RP750x, CommunicationType.Bluetooth, pinpadBluetoothDevice.name, pinpadBluetoothDevice.mac);
    }
}
