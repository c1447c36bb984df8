/*
 * Checks the RP750x application choice on a linked terminal. The card's two application labels are
 * listed, and picking index 1 pays with the second one, as the ledger's newest entry shows.
 * Cancelling the choice ends the next payment with the cancellation error.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The application choice on the RP750x: a card with two applications. */
public class RP750xApplicationTest extends RP750xTestBase {
    @Test
    public void cardholderChoosesTheApplicationOrCancels() throws Exception {
        link();
        start(MelneNiaApi.OperationType.PAYMENT, 5, null, chip(PIN, CREDIT, ELECTRON));
        waitForEvent("applicationSelection [VISA CREDIT, VISA ELECTRON]");
        api.selectApplication(1);
        waitForEvent("transactionSuccess");
        assertEquals("A0000000032010 VISA ELECTRON", last().aid + " " + last().cardLabel);

        start(MelneNiaApi.OperationType.PAYMENT, 5, null, chip(PIN, CREDIT, ELECTRON));
        waitForEvent("applicationSelection [VISA CREDIT, VISA ELECTRON]");
        api.cancelSelectApplication();
        waitForEvent("transactionError Транзакция отменена.");
    }
}
