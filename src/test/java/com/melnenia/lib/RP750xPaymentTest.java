/*
 * Runs the RP750x operations in one dependent sequence. The first payment picks the bonded
 * terminal, configures it and links it, and a stripe payment then goes straight to it. A refund of
 * the first payment succeeds once and is refused the second time, and removing the link clears it.
 * A separate test covers storing and removing the preferred device record.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.rp750x.PreferredDevice;
import com.roam.roamreaderunifiedapi.DeviceManager;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.data.Device;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import vendorserver.Ledger;

/** The RP750x: payments by chip and by stripe, a refund, the linked and preferred terminal. */
public class RP750xPaymentTest extends RP750xTestBase {
    @Test
    public void firstPaymentChoosesAndConfiguresTheTerminalAndLaterOnesUseIt() throws Exception {
        // No card is passed, so start returns at once; the card is presented below once waitCard
        // is seen.
        start(MelneNiaApi.OperationType.PAYMENT, 10.5, null, null);
        waitForEvent("selectDevice true");
        // The device bonded by RP750xTestBase is the only one found.
        assertEquals(List.of(NAME), api.getFoundDevices());
        api.selectDevice(0);
        waitForEvent("waitCard");
        // Presented by hand, because start only does so itself when given a card.
        DeviceManager.presentCard(chip(PIN, CREDIT), "1234");
        waitForEvent("transactionSuccess");
        assertEquals(List.of("selectDevice true", "connecting " + NAME, "configuring", "configuring", "waitCard",
                "terminalProcessing", "transactionStart", "transactionSuccess"), events);
        Ledger.Entry payment = last();
        assertEquals("10.50 411111******1111 VISA CREDIT A0000000031010", payment.amount + " " + payment.pan + " " + payment.cardLabel + " " + payment.aid);
        // The authorization code in the result matches the approval the server recorded.
        assertEquals(payment.approval, result.getTransactionInfo().getAuthorizationCode());
        assertEquals(MAC, api.getLinkedTerminal(activity, TerminalType.INGENICO_RP750X).mac);

        // A stripe whose service code (201) asks for the PIN.
        start(MelneNiaApi.OperationType.PAYMENT, 7, null, Map.of(Parameter.Track2Data, "5500000000000004=2512201123400000"));
        waitForEvent("transactionSuccess");
        assertEquals(List.of("connecting " + NAME, "waitCard", "terminalProcessing", "transactionStart", "transactionSuccess"), events);
        assertEquals("7.00 550000******0004", last().amount + " " + last().pan);
        // Exactly one firmware session key request over both payments shows the second payment
        // does not fetch it again.
        assertEquals(1, server.log.stream().filter("reader/ingenicoFirmwareSessionKey 0"::equals).count());

        start(MelneNiaApi.OperationType.REFUND, 10.5, payment.number, chip(PIN, CREDIT));
        waitForEvent("transactionSuccess");
        assertEquals(Ledger.REFUND + " 10.50 411111******1111", last().operationType + " " + last().amount + " " + last().pan);
        // The result carries the refund's own ledger number, not that of the refunded payment.
        assertEquals(last().number, result.getTransactionInfo().getMelneniaTransactionNumber());
        // The same refund again is refused, and the error text names the payment number.
        start(MelneNiaApi.OperationType.REFUND, 10.5, payment.number, chip(PIN, CREDIT));
        waitForEvent("transactionError Платёж " + payment.number + " уже возвращён");

        api.removeLinkedDevice(activity, TerminalType.INGENICO_RP750X);
        assertNull(api.getLinkedTerminal(activity, TerminalType.INGENICO_RP750X));
    }

    @Test
    public void preferredDeviceIsKeptUntilRemoved() {
        PreferredDevice.put(activity, new Device(DeviceType.RP750x, CommunicationType.Bluetooth, NAME, MAC));
        assertEquals(NAME, PreferredDevice.get(activity).getName());
        // getDeviceParams lists the address first, then the name.
        assertEquals(List.of(MAC, NAME), PreferredDevice.getDeviceParams(activity));
        PreferredDevice.remove(activity);
        assertNull(PreferredDevice.get(activity));
    }
}
