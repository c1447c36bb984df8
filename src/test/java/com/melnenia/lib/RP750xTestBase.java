package com.melnenia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melnenia.lib.beans.TerminalType;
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
 * The host's part for the RP750x pin-pad tests: the terminal bonded as "RP750x-01", the cards it
 * presents (DeviceManager.presentCard).
 */
public abstract class RP750xTestBase extends PinpadTestBase {
    protected static final String NAME = "RP750x-01";
    /** The first rule of a card's CVM list: enciphered PIN online, or signature. */
    protected static final String PIN = "0203", SIGNATURE = "1E03";
    /**
     * RID plus PIX: A000000003 and 1010 make the AID A0000000031010 that the ledger records.
     */
    protected static final ApplicationIdentifier CREDIT = new ApplicationIdentifier("A000000003", "1010", "VISA CREDIT", "VISA", "01", "00");
    protected static final ApplicationIdentifier ELECTRON = new ApplicationIdentifier("A000000003", "2010", "VISA ELECTRON", "VISA", "02", "00");

    @Before
    public void bondTerminal() {
        // A bonded terminal is found without discovery.
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminal).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(terminal));
    }

    protected static Map<Parameter, Object> chip(String cvmRule, ApplicationIdentifier... applications) {
        // Track 2 equivalent data: PAN, separator D, expiry 2512, service code 201, padding F.
        return Map.of(Parameter.Track2EquivalentData, "4111111111111111D25122010000000000000F",
                Parameter.ListOfApplicationIdentifiers, List.of(applications),
                Parameter.CardholderVerificationMethodList, "0000000000000000" + cvmRule);
    }

    /** Starts an operation; on a linked terminal, presents the card once it waits for one. */
    protected void start(MelneNiaApi.OperationType type, double amount, String number, Map<Parameter, Object> card) throws Exception {
        start(TerminalType.INGENICO_RP750X, type, amount, number);
        // With null nothing is presented. Callers pass null on an unlinked terminal, where
        // waitCard comes only after the device choice, or when the run must end before the card.
        if (card != null) {
            waitForEvent("waitCard");
            DeviceManager.presentCard(card, "1234");
        }
    }

    protected void link() {
        link(NAME, TerminalType.INGENICO_RP750X);
    }

    /** The newest entry of the ledger. */
    protected Ledger.Entry last() {
        // Takes the list as newest first. It throws on an empty ledger.
        return account.ledger.list(Map.of()).get(0);
    }
}
