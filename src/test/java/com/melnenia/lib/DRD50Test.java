/*
 * Runs payments and refunds end to end on the DRD50 terminal type against the test server. Each
 * test checks the callback events, the returned TransactionInfo, the server's ledger and the
 * transactions list. A card is set through AudioReader.presentCard, and start then begins the
 * transaction and sends the plug broadcast. The callbacks append to the inherited events list, and
 * the waitFor and waitForEvent helpers block until a condition or an event appears.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.datecs.audioreader.AudioReader;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.models.PaymentModelIntf;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.params.PaymentParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vendorserver.Ledger;

/**
 * Payments and refunds on the DRD50 audio-jack reader. The host presents the card
 * to the reader stand-in and plugs the reader in (the headset broadcast, with its microphone).
 */
public class DRD50Test extends ServerTestBase {
    /**
     * Two EMV application identifiers, passed to presentCard with their labels and compared with
     * the AID the reply and ledger hold.
     */
    private static final String VISA = "A0000000031010", ELECTRON = "A0000000032010";
    private final MelneNiaApi api = MelneNiaApi.getInstance();
    /**
     * Set by both outcome callbacks, so it holds the latest success or error.
     */
    private TransactionResult result;
    private List<TransactionEx> listed;

    /**
     * Each callback records only its name, plus the applications or error text where given, so
     * tests compare whole event sequences.
     */
    private final PaymentModelIntf.PaymentModelCallback callback = new PaymentModelIntf.PaymentModelCallback() {
        public void connected() { events.add("connected"); }
        public void disconnected() { events.add("disconnected"); }
        public void cardDetected() { events.add("cardDetected"); }
        public void requestSended() { events.add("requestSended"); }
        public void applicationSelection(List<String> applications) { events.add("applicationSelection " + applications); }
        public void transactionSuccess(TransactionResult r) { result = r; events.add("transactionSuccess"); }
        public void transactionError(TransactionResult r) { result = r; events.add("transactionError"); }
        public void authError(String error) { events.add("authError " + error); }
    };

    /** Ends the transaction before, as an app does, then starts one and plugs the reader in. */
    private void start(MelneNiaApi.OperationType type, double amount, String number) throws Exception {
        // events is emptied after stopTransaction, so callbacks from ending the previous
        // transaction are not counted.
        api.stopTransaction();
        events.clear();
        PaymentParams params = new PaymentParams();
        params.setLogin(LOGIN);
        params.setPassword(PASSWORD);
        params.setTerminalType(TerminalType.DATECS_DRD50);
        params.setOperationType(type);
        params.setAmount(amount);
        params.setDescription("Кофе");
        // A non-empty signature is required; number stays null for payments.
        params.setSignature(new byte[]{1, 2});
        params.setTransactionNumber(number);
        api.startTransaction(activity, params, callback);
        // The ACTION_HEADSET_PLUG extras for a plugged-in headset with a microphone.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    /**
     * Each transaction becomes "number type amount" so a whole list compares as strings; in these
     * tests, payments list as type 1 and refunds as type 2.
     */
    private List<String> listed() throws Exception {
        GetTransactionsListExParams params = new GetTransactionsListExParams();
        params.setLogin(LOGIN);
        params.setPassword(PASSWORD);
        params.setCount(10);
        api.getTransactionsEx(activity, params, new TransactionsListModel.TransactionsListExCallback() {
            public void onSuccess(List<TransactionEx> transactions) { listed = transactions; }
            public void transactionError(String error) { }
            public void onTransactionSended() { }
            public void onAuthError(String error) { }
        });
        // The list arrives through a callback, so the test waits for onSuccess; the error
        // callbacks are empty, so a failing call never sets listed.
        waitFor(() -> listed != null);
        List<String> numbers = new ArrayList<>();
        for (TransactionEx transaction : listed) {
            numbers.add(transaction.getNumber() + " " + transaction.getOperationType() + " " + transaction.getAmount());
        }
        return numbers;
    }

    /**
     * Checks the full event order of connection, card, request sent and success, with nothing such
     * as applicationSelection in between.
     */
    private TransactionInfo succeeded() throws Exception {
        waitForEvent("transactionSuccess");
        assertEquals(List.of("connected", "cardDetected", "requestSended", "transactionSuccess"), events);
        return result.getTransactionInfo();
    }

    @Test
    public void chipPayment() throws Exception {
        // true presents a chip card with one application, given as AID and label after the PAN.
        AudioReader.presentCard(true, "4111111111111111", VISA, "VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 150, null);
        TransactionInfo info = succeeded();
        // The ledger entry found by the returned number must agree with what the transaction info
        // reports.
        Ledger.Entry payment = account.ledger.find(info.getMelneniaTransactionNumber());
        assertEquals(payment.approval, info.getAuthorizationCode());
        // The RRN must be twelve digits before it is compared with the ledger, together with
        // company name and INN.
        assertTrue(info.getRrn().matches("\\d{12}"));
        assertEquals(payment.rrn + " " + COMPANY + " " + INN, info.getRrn() + " " + info.getCompanyName() + " " + info.getInn());
        // The PAN comes back masked, keeping the first six and last four digits.
        assertEquals("411111******1111", info.getPan());
        assertEquals(VISA, info.getAid());
        assertEquals(List.of(payment.number + " 1 150.00"), listed());
        // The final advice for a chip payment follows the success, so the test waits for that call
        // in the server log, followed by 0, before checking the ledger flag.
        waitFor(() -> server.log.contains("payment/finaladvice_datecs_emv 0"));
        assertTrue(payment.advised);
    }

    @Test
    public void stripePayment() throws Exception {
        // false selects a stripe card, given with no AID or label.
        AudioReader.presentCard(false, "5500000000000004");
        start(MelneNiaApi.OperationType.PAYMENT, 42.5, null);
        TransactionInfo info = succeeded();
        Ledger.Entry payment = account.ledger.find(info.getMelneniaTransactionNumber());
        assertEquals(payment.approval, info.getAuthorizationCode());
        assertEquals("550000******0004", info.getPan());
        // 42.5 is listed as 42.50, since amounts come back with two decimals.
        assertEquals(List.of(payment.number + " 1 42.50"), listed());
    }

    @Test
    public void chipAndStripeRefunds() throws Exception {
        // The payments are recorded straight into the ledger so the refunds have numbers to refer
        // to; the stripe payment has no label.
        String chipPaid = account.ledger.recordPayment("40", "Кофе", "4111111111111111", "VISA").number;
        String stripePaid = account.ledger.recordPayment("25", "Чай", "5500000000000004", null).number;

        AudioReader.presentCard(true, "4111111111111111", VISA, "VISA");
        start(MelneNiaApi.OperationType.REFUND, 40, chipPaid);
        String chipRefund = succeeded().getMelneniaTransactionNumber();
        AudioReader.presentCard(false, "5500000000000004");
        // Refunds 20 of the 25 paid, so a partial refund goes through and is listed at 20.00.
        start(MelneNiaApi.OperationType.REFUND, 20, stripePaid);
        String stripeRefund = succeeded().getMelneniaTransactionNumber();

        // The list comes newest first: the two refunds, then the two payments in reverse order of
        // recording.
        assertEquals(List.of(stripeRefund + " 2 20.00", chipRefund + " 2 40.00", stripePaid + " 1 25.00", chipPaid + " 1 40.00"), listed());
    }

    @Test
    public void failedRefundBlocksTheNextStartUntilRead() throws Exception {
        AudioReader.presentCard(false, "5500000000000004");
        // 999999 is not in the ledger, so the refund is refused and the server's message comes
        // back as the error.
        start(MelneNiaApi.OperationType.REFUND, 10, "999999");
        waitForEvent("transactionError");
        assertEquals(List.of("connected", "cardDetected", "requestSended", "transactionError"), events);
        assertEquals("Платёж 999999 не найден", result.getError());

        // While the earlier error is unread, a new start answers at once with transactionError
        // alone, without connecting.
        start(MelneNiaApi.OperationType.REFUND, 10, "999999");
        assertEquals(List.of("transactionError"), events);
        // Waits half a second to show that no further callback arrives and that the stored error
        // is unchanged.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("transactionError"), events);
        assertEquals("Платёж 999999 не найден", result.getError());
        // Once errorReaded has been called, getError returns null.
        result.errorReaded();
        assertNull(result.getError());
    }

    @Test
    public void chipWithTwoApplicationsPaysWithTheChosenOne() throws Exception {
        // With two applications on the chip, applicationSelection reports their labels in the
        // order they were presented.
        AudioReader.presentCard(true, "4111111111111111", VISA, "VISA", ELECTRON, "VISA ELECTRON");
        start(MelneNiaApi.OperationType.PAYMENT, 30, null);
        waitForEvent("applicationSelection [VISA, VISA ELECTRON]");
        // Index 1 picks the second application, VISA ELECTRON, and the ledger records its AID.
        api.setApplicationSelected(1);
        waitForEvent("transactionSuccess");
        TransactionInfo info = result.getTransactionInfo();
        assertEquals("VISA ELECTRON", info.getCardLabel());
        assertEquals(ELECTRON, account.ledger.find(info.getMelneniaTransactionNumber()).aid);
    }

    @Test
    public void progressChargeLevelAndStop() throws Exception {
        AudioReader.presentCard(true, "4111111111111111", VISA, "VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 10, null);
        waitForEvent("requestSended");
        // A short pause lets the progress move off its start; it must be strictly between 0 and 1
        // while the request is in flight.
        Thread.sleep(20);
        assertTrue(api.getProgress() > 0 && api.getProgress() < 1);
        assertEquals(85, api.getChargeLevel()); // the stand-in's battery level

        // Stopping mid-request brings the charge level to 0; the one-second wait then shows that
        // no outcome callback arrives and that the ledger stays empty.
        api.stopTransaction();
        waitFor(() -> api.getChargeLevel() == 0);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("connected", "cardDetected", "requestSended"), events);
        assertEquals(List.of(), account.ledger.list(new HashMap<>()));
    }
}
