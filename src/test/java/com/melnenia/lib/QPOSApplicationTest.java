/*
 * Checks that a chip card with two applications makes the QPOS payment stop for the cardholder's
 * choice. Selecting index 1 pays with the second application, and cancelling the choice ends the
 * second payment with the cancellation error.
 */
package com.melnenia.lib;

import static com.dspread.xpos.QPOSService.DoTradeResult.ICC;
import static org.junit.Assert.assertEquals;

import com.dspread.xpos.QPOSService;

import org.junit.Test;

/** The application choice on the QPOS pin-pad: a chip card with two applications. */
public class QPOSApplicationTest extends QPOSTestBase {
    @Test
    public void cardholderChoosesTheApplicationOrCancels() throws Exception {
        link();
        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA CREDIT", "A0000000032010 VISA ELECTRON");
        start(MelneNiaApi.OperationType.PAYMENT, 3, null);
        waitForEvent("applicationSelection [VISA CREDIT, VISA ELECTRON]");
        // Index is zero-based over the listed labels: 1 picks VISA ELECTRON, which the ledger
        // entry's AID and the result's card label then show.
        api.selectApplication(1);
        assertEquals("transactionSuccess", finish());
        assertEquals("A0000000032010 VISA ELECTRON", recorded().aid + " " + result.getTransactionInfo().getCardLabel());

        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA CREDIT", "A0000000032010 VISA ELECTRON");
        start(MelneNiaApi.OperationType.PAYMENT, 3, null);
        waitForEvent("applicationSelection [VISA CREDIT, VISA ELECTRON]");
        // Cancelling at the same point of the second run ends in transactionError, not success.
        api.cancelSelectApplication();
        assertEquals("transactionError Транзакция отменена.", finish());
    }
}
