/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi;

import android.content.Context;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connection to one terminal. Configuration commands go through getConfigurationManager(),
 * transaction commands through getTransactionManager(); each command answers through the
 * DeviceResponseHandler it was given.
 */
public class DeviceManager {

    private final ConfigurationManager configurationManager = new ConfigurationManager();

    private final TransactionManager transactionManager = new TransactionManager();

    /**
     * Connects to the device chosen with ConfigurationManager.activateDevice and reports the
     * connection to statusHandler. A null handler stops further status callbacks.
     */
    public void initialize(Context context, DeviceStatusHandler statusHandler) {
    }

    /**
     * Closes the connection to the terminal.
     */
    public void release() {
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

        private final KeypadControl keypadControl = new KeypadControl();

        /**
         * Chooses the terminal the next DeviceManager.initialize connects to.
         */
        public void activateDevice(Device device) {
        }

        /**
         * Timeout of each command, in seconds.
         */
        public void setCommandTimeout(int timeout) {
        }

        public void getDeviceCapabilities(DeviceResponseHandler handler) {
        }

        public void disableContactless(DeviceResponseHandler handler) {
        }

        public void generateBeep(DeviceResponseHandler handler) {
        }

        public void clearAIDSList(DeviceResponseHandler handler) {
        }

        public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        }

        public void clearPublicKeys(DeviceResponseHandler handler) {
        }

        public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler handler) {
        }

        public void setAmountDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
        }

        public void setOnlineDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
        }

        public void setResponseDOL(List<Parameter> parameters, DeviceResponseHandler handler) {
        }

        /**
         * The DOLs the terminal was configured with, so that the library can parse its answers
         * without configuring it again.
         */
        public void setExpectedAmountDOL(List<Parameter> parameters) {
        }

        public void setExpectedOnlineDOL(List<Parameter> parameters) {
        }

        public void setExpectedResponseDOL(List<Parameter> parameters) {
        }

        public void setUserInterfaceOptions(int timeout, LanguageCode languageCode, byte firstOption, byte secondOption,
                                            DeviceResponseHandler handler) {
        }

        /**
         * Loads a session key, encrypted under the master key, with its check value. The key
         * locators are eight hex digits.
         */
        public void loadSessionKey(int keyIndex, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,
                                   String checkValue, String reserved, DeviceResponseHandler handler) {
        }

        public KeypadControl getKeypadControl() {
            return keypadControl;
        }
    }

    /**
     * The terminal's PIN pad.
     */
    public static class KeypadControl {

        /**
         * Asks the cardholder for the PIN and answers with the PIN block encrypted under the
         * session key located by keyLocator, bound to the card's last four PAN digits.
         */
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                               String keyLocator, String last4PANDigits,
                                                               boolean pinBypass, int timeout,
                                                               DeviceResponseHandler handler) {
        }
    }

    /**
     * EMV transaction commands.
     */
    public static class TransactionManager {

        /**
         * Sends the command named by input's Parameter.Command with the rest of input as its data.
         */
        public void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler) {
        }

        /**
         * Cancels the command the terminal is waiting on.
         */
        public void cancelLastCommand() {
        }
    }
}
