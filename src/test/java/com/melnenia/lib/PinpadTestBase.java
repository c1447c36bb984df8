/*
 * Gives the pin-pad tests one way to run a payment or refund through the library's pin-pad API.
 * start fills the payment parameters and hands over a callback that turns every callback into a
 * line of the shared events log. That callback also keeps the successful result for later checks.
 * Bluetooth permissions are granted before each test, and link stores a device under a fixed
 * address as the terminal chosen earlier, so a run can go straight to it.
 */
package com.melnenia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;

import org.junit.Before;

import java.util.List;

/**
 * The host's part shared by the pin-pad tests: the Bluetooth permissions, a start through
 * pinPad() that logs each callback, the terminal the app chose before. The library's singletons
 * outlive a test, so each class holds one run of payments (surefire starts a JVM per class).
 */
public abstract class PinpadTestBase extends ServerTestBase {
    /**
     * Fixed address shared by link and by the subclasses' simulated Bluetooth devices, so the
     * linked terminal and the one found or bonded are the same device.
     */
    protected static final String MAC = "00:11:22:33:44:55";

    protected final MelneNiaApi.PinPadApi api = MelneNiaApi.getInstance().pinPad();
    /**
     * Set only by transactionSuccess; after an error it still holds the earlier operation's
     * result.
     */
    protected TransactionResult result;
    /**
     * Read by every start, so a test can set a wrong value for one run and restore PASSWORD for
     * the next.
     */
    protected String password = PASSWORD;
    /**
     * Counts starts within one test instance; joined to the terminal type it makes each client
     * payment id distinct, e.g. the second start gives the terminal's string form followed by "
     * 2".
     */
    private int started;

    @Before
    public void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    protected void start(TerminalType terminal, MelneNiaApi.OperationType type, double amount, String number) throws Exception {
        // Cleared first so waitForEvent and the list assertions see only this operation's
        // callbacks.
        events.clear();
        PaymentParams params = new PaymentParams();
        params.setLogin(LOGIN);
        params.setPassword(password);
        params.setTerminalType(terminal);
        params.setOperationType(type);
        params.setAmount(amount);
        params.setDescription("Кофе");
        params.setTransactionNumber(number);
        // Pre-increment: the first start of a test gets number 1.
        params.setClientPaymentId(terminal + " " + ++started);
        api.startTransaction(activity, params, new PinpadPaymentModelIntf.PaymentModelCallback() {
            public void connecting(PinpadBluetoothDevice device) { events.add("connecting " + device.name); }
            public void selectDevice(boolean needPairing) { events.add("selectDevice " + needPairing); }
            public void configuring() { events.add("configuring"); }
            public void waitCard() { events.add("waitCard"); }
            public void applicationSelection(List<String> applications) { events.add("applicationSelection " + applications); }
            public void terminalProcessing() { events.add("terminalProcessing"); }
            public void transactionStart() { events.add("transactionStart"); }
            // The result is stored before the event is logged, so a test woken by
            // "transactionSuccess" reads this operation's result.
            public void transactionSuccess(TransactionResult success) {
                result = success;
                events.add("transactionSuccess");
            }
            // Only the error text is logged; result is left as it was.
            public void transactionError(TransactionResult error) { events.add("transactionError " + error.getError()); }
            public void authError(String error) { events.add("authError " + error); }
            public void stopping() { events.add("stopping"); }
            public void stopped() { events.add("stopped"); }
            public void signatureRequest() { events.add("signatureRequest"); }
        });
    }

    /** A terminal the app chose before. */
    protected void link(String name, TerminalType terminal) {
        // Saved through the library's own device record for the given terminal type, so the next
        // start logs "connecting" straight away instead of asking for a device.
        new PinpadBluetoothDevice(MAC, name).save(activity, terminal);
    }
}
