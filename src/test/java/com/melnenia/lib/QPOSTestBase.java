package com.melnenia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;

import org.junit.Before;

import java.util.List;

import vendorserver.Ledger;

/**
 * The host's part for the QPOS pin-pad tests: the Bluetooth permissions, the terminal "mpos-01",
 * the cards it presents (QPOSService.presentCard). The payment model keeps its first context for
 * good, so each class holds one run of payments (surefire starts a JVM per class).
 */
public abstract class QPOSTestBase extends ServerTestBase {
    protected static final String MAC = "00:11:22:33:44:55";
    protected static final String NAME = "mpos-01";
    protected static final String VISA = "4111111111111111";
    /** The card's CVM results (9F34): enciphered PIN verified online. */
    protected static final String ONLINE_PIN = "9F3403420300";

    protected final MelneNiaApi.PinPadApi api = MelneNiaApi.getInstance().pinPad();
    protected TransactionResult result;
    private int started;

    @Before
    public void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected void start(MelneNiaApi.OperationType type, double amount, String number) throws Exception {
        events.clear();
        PaymentParams params = new PaymentParams();
        params.setLogin(LOGIN);
        params.setPassword(PASSWORD);
        params.setTerminalType(TerminalType.DSPREAD_QPOS);
        params.setOperationType(type);
        params.setAmount(amount);
        params.setDescription("Кофе");
        params.setTransactionNumber(number);
        params.setClientPaymentId("qpos" + ++started);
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
    }

    /** Waits for the operation to end; gives its last event. */
    protected String finish() throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(event -> event.matches("transaction(Success|Error).*|authError.*")));
        return events.get(events.size() - 1);
    }

    /** A terminal the app chose before. */
    protected void link() {
        new PinpadBluetoothDevice(MAC, NAME).save(activity, TerminalType.DSPREAD_QPOS);
    }

    /** The ledger's entry of the last successful operation. */
    protected Ledger.Entry recorded() {
        return account.ledger.find(result.getTransactionInfo().getMelneniaTransactionNumber());
    }
}
