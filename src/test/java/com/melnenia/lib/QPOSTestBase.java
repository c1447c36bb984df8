package com.melnenia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melnenia.lib.beans.TerminalType;

import org.junit.Before;

import vendorserver.Ledger;

/**
 * The host's part for the QPOS pin-pad tests: Bluetooth on, the terminal "mpos-01", the cards it
 * presents (QPOSService.presentCard).
 */
public abstract class QPOSTestBase extends PinpadTestBase {
    protected static final String NAME = "mpos-01";
    protected static final String VISA = "4111111111111111";
    /** The card's CVM results (9F34): enciphered PIN verified online. */
    protected static final String ONLINE_PIN = "9F3403420300";

    @Before
    public void enableBluetooth() {
        // Without an enabled adapter the library cannot discover or connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected void start(MelneNiaApi.OperationType type, double amount, String number) throws Exception {
        start(TerminalType.DSPREAD_QPOS, type, amount, number);
    }

    /** Waits for the operation to end; gives its last event. */
    protected String finish() throws InterruptedException {
        // Matches any event, then returns the last one. An event after the ending one would show
        // up as a failed assert in the caller.
        waitFor(() -> events.stream().anyMatch(event -> event.matches("transaction(Success|Error).*|authError.*")));
        return events.get(events.size() - 1);
    }

    protected void link() {
        link(NAME, TerminalType.DSPREAD_QPOS);
    }

    /** The ledger's entry of the last successful operation. */
    protected Ledger.Entry recorded() {
        // Reads result, which only a success sets. After an error it still holds the previous
        // success, and it is null before any success.
        return account.ledger.find(result.getTransactionInfo().getMelneniaTransactionNumber());
    }
}
