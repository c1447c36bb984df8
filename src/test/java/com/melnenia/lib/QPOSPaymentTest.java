/*
 * Runs one sequence of QPOS operations that depend on each other. The first payment goes through
 * discovery and configuration and links the terminal, and later payments connect straight to it. A
 * refund then returns the first payment by its number, and contactless and stripe payments follow.
 * Each step presents a card, starts, waits through finish and checks the ledger entry and the
 * server's request log.
 */
package com.melnenia.lib;

import static com.dspread.xpos.QPOSService.DoTradeResult.ICC;
import static com.dspread.xpos.QPOSService.DoTradeResult.MCR;
import static com.dspread.xpos.QPOSService.DoTradeResult.NFC_ONLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.beans.TerminalType;

import org.junit.Test;

import java.util.List;

import vendorserver.Ledger;

/** The QPOS pin-pad: payments by chip, contactless and stripe, a refund, the terminal found and linked. */
public class QPOSPaymentTest extends QPOSTestBase {
    @Test
    public void firstPaymentFindsAndConfiguresTheTerminalAndLaterOnesGoStraightToIt() throws Exception {
        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 10.5, null);
        // With no linked terminal the library asks for a device and starts discovery, which the
        // adapter check confirms.
        waitForEvent("selectDevice false");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice terminal = adapter.getRemoteDevice(MAC);
        shadowOf(terminal).setName(NAME);
        // A simulated ACTION_FOUND broadcast makes the terminal visible; the found list is polled
        // because delivery happens as waitFor runs the main looper.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminal));
        waitFor(() -> api.getFoundDevices().equals(List.of(NAME)));
        api.selectDevice(0);
        assertEquals("transactionSuccess", finish());
        // A first run logs two device requests and two configuring steps before the card flow.
        assertEquals(List.of("selectDevice false", "selectDevice false", "connecting " + NAME, "configuring", "configuring",
                "waitCard", "terminalProcessing", "transactionStart", "transactionSuccess"), events);
        Ledger.Entry payment = recorded();
        assertEquals("10.50 411111******1111 VISA A0000000031010", payment.amount + " " + payment.pan + " " + payment.cardLabel + " " + payment.aid);
        // Only the first run fetches the configuration and a firmware session key, each logged
        // with status 0.
        assertTrue(server.log.containsAll(List.of("reader/qposConfig 0", "reader/dspreadFirmwareSessionKey 0")));
        // The final advice is awaited on its own, since it can arrive after transactionSuccess.
        waitFor(() -> server.log.contains("payment/finaladvice_dspread_emv 0"));
        assertTrue(payment.advised);
        assertEquals(MAC, api.getLinkedTerminal(activity, TerminalType.DSPREAD_QPOS).mac);

        // Cleared so the check below sees the second payment's first request.
        server.log.clear();
        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 7, null);
        assertEquals("transactionSuccess", finish());
        assertEquals(List.of("connecting " + NAME, "waitCard", "terminalProcessing", "transactionStart", "transactionSuccess"), events);
        assertEquals("7.00", recorded().amount);
        // The first request is the payment itself, with no configuration or key fetch before it.
        assertEquals("payment/process_dspread_emv 0", server.log.get(0));

        // The refund starts while the last payment's final advice may still be on its way.
        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA");
        // The refund names the first payment by its ledger number, for its full amount of 10.5.
        start(MelneNiaApi.OperationType.REFUND, 10.5, payment.number);
        assertEquals("transactionSuccess", finish());
        assertEquals(Ledger.REFUND + " 10.50", recorded().operationType + " " + recorded().amount);
        // The entry read after the first payment now reports refunded, so the ledger marks the
        // original entry.
        assertTrue(payment.refunded);

        // The contactless payment of 5 is recorded with the same masked number as the chip card.
        QPOSService.presentCard(NFC_ONLINE, VISA, null, "9F6C020000", "A0000000031010 VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 5, null);
        assertEquals("transactionSuccess", finish());
        assertEquals("5.00 411111******1111", recorded().amount + " " + recorded().pan);

        QPOSService.presentCard(MCR, "5500000000000004", "1234", null);
        start(MelneNiaApi.OperationType.PAYMENT, 12.34, null);
        assertEquals("transactionSuccess", finish());
        // A stripe payment records no card label, which the string concatenation shows as "null".
        assertEquals("12.34 550000******0004 null", recorded().amount + " " + recorded().pan + " " + recorded().cardLabel);
    }
}
