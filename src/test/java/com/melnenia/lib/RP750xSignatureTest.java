/*
 * Checks that a wrong password ends a start with an auth error, and that a card whose first CVM
 * rule is signature asks for one. Supplying the signature completes the payment and stores it.
 * Cancelling the request ends the next payment with the cancellation error and adds no ledger
 * entry.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Map;

/** The signature on the RP750x: a card that asks for the signature, after a start with a wrong password. */
public class RP750xSignatureTest extends RP750xTestBase {
    @Test
    public void signatureCompletesThePaymentAndItsCancelEndsIt() throws Exception {
        link();
        password = "wrong";
        // No card is given, as this run is expected to stop at the login.
        start(MelneNiaApi.OperationType.PAYMENT, 12, null, null);
        waitForEvent("authError Неверный логин или пароль");

        password = PASSWORD;
        start(MelneNiaApi.OperationType.PAYMENT, 12, null, chip(SIGNATURE, CREDIT));
        waitForEvent("signatureRequest");
        // While the signature is pending, the operation cannot be stopped.
        assertFalse(api.canStop());
        api.setSignature(new byte[]{1, 2, 3}, activity);
        waitForEvent("transactionSuccess");
        // The bytes 1, 2, 3 are stored in Base64, which gives "AQID".
        assertEquals("12.00 AQID", last().amount + " " + last().signature);

        start(MelneNiaApi.OperationType.PAYMENT, 12, null, chip(SIGNATURE, CREDIT));
        waitForEvent("signatureRequest");
        api.cancelSignature();
        waitForEvent("transactionError Транзакция отменена.");
        // Only the signed payment is in the ledger; the failed login and the cancelled signature
        // recorded nothing.
        assertEquals(1, account.ledger.list(Map.of()).size());
    }
}
