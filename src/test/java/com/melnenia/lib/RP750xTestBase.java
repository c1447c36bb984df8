package com.melnenia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;
import com.roam.roamreaderunifiedapi.DeviceManager;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.Before;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import vendorserver.Ledger;

/**
 * The host's part for the RP750x pin-pad tests: the terminal bonded as "RP750x-01", the Bluetooth
 * permissions, the cards it presents. The payment model keeps its first context for good, so each
 * class holds one run of payments (surefire starts a JVM per class).
 */
public abstract class RP750xTestBase extends ServerTestBase {
    protected static final String MAC = "00:11:22:33:44:55";
    protected static final String NAME = "RP750x-01";
    /** The first rule of a card's CVM list: enciphered PIN online, or signature. */
    protected static final String PIN = "0203", SIGNATURE = "1E03";
    protected static final ApplicationIdentifier CREDIT = new ApplicationIdentifier("A000000003", "1010", "VISA CREDIT", "VISA", "01", "00");
    protected static final ApplicationIdentifier ELECTRON = new ApplicationIdentifier("A000000003", "2010", "VISA ELECTRON", "VISA", "02", "00");

    protected final MelneNiaApi.PinPadApi api = MelneNiaApi.getInstance().pinPad();
    protected TransactionResult result;
    private int started;

    @Before
    public void bondTerminal() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminal).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(terminal));
    }

    protected static Map<Parameter, Object> chip(String cvmRule, ApplicationIdentifier... applications) {
        return Map.of(Parameter.Track2EquivalentData, "4111111111111111D25122010000000000000F",
                Parameter.ListOfApplicationIdentifiers, List.of(applications),
                Parameter.CardholderVerificationMethodList, "0000000000000000" + cvmRule);
    }

    /** Starts an operation; on a linked terminal, presents the card once it waits for one. */
    protected void start(MelneNiaApi.OperationType type, double amount, String number, Map<Parameter, Object> card) throws Exception {
        events.clear();
        PaymentParams params = new PaymentParams();
        params.setLogin(LOGIN);
        params.setPassword(PASSWORD);
        params.setTerminalType(TerminalType.INGENICO_RP750X);
        params.setOperationType(type);
        params.setAmount(amount);
        params.setDescription("Кофе");
        params.setTransactionNumber(number);
        params.setClientPaymentId("rp" + ++started);
        api.startTransaction(activity, params, new PinpadPaymentModelIntf.PaymentModelCallback() {
            public void connecting(PinpadBluetoothDevice device) { events.add("connecting " + device.name); }
            public void selectDevice(boolean needPairing) { events.add("selectDevice " + needPairing); }
            public void configuring() { events.add("configuring"); }
            public void waitCard() { events.add("waitCard"); }
            public void applicationSelection(List<String> applications) { events.add("applicationSelection " + applications); }
            public void terminalProcessing() { events.add("terminalProcessing"); }
            public void transactionStart() { events.add("transactionStart"); }
            public void transactionSuccess(TransactionResult success) {
                result = success;
                events.add("transactionSuccess");
            }
            public void transactionError(TransactionResult error) { events.add("transactionError " + error.getError()); }
            public void authError(String error) { events.add("authError " + error); }
            public void stopping() { events.add("stopping"); }
            public void stopped() { events.add("stopped"); }
            public void signatureRequest() { events.add("signatureRequest"); }
        });
        if (card != null) {
            waitForEvent("waitCard");
            DeviceManager.presentCard(card, "1234");
        }
    }

    /** A terminal the app chose before. */
    protected void link() {
        new PinpadBluetoothDevice(MAC, NAME).save(activity, TerminalType.INGENICO_RP750X);
    }

    /** The newest entry of the ledger. */
    protected Ledger.Entry last() {
        return account.ledger.list(Map.of()).get(0);
    }
}
