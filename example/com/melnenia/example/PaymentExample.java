/*
 * Runs one card payment through MelneNiaApi inside an Activity hosted by Robolectric and, once the
 * payment succeeds, asks for the last ten transactions and prints them. The test method creates a
 * VendorServer account, stores the server address in preferences, presents a card on AudioReader,
 * builds HostActivity (whose onCreate starts the transaction) and broadcasts a headset plug. It
 * then pumps the main looper until the shared done flag is set or 20 seconds pass. Errors and
 * exceptions set done at once, but transactionSuccess hands over to list(), so the run ends only
 * after the list callback.
 */
package com.melnenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.datecs.audioreader.AudioReader;
import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.MelneNiaException;
import com.melnenia.lib.TransactionInfo;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.logic.BuildSetting;
import com.melnenia.lib.logic.Preferences;
import com.melnenia.lib.models.PaymentModelIntf;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import vendorserver.VendorServer;

/**
 * One DRD50 chip payment as an app takes it, then the account's transaction list. Robolectric hosts
 * the Activity; the server stand-in runs on loopback. Run it with the README's example command:
 * -Damount and -Ddescription give the payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    /**
     * Written by the callbacks and polled by the loop in run(); volatile so that a write from
     * whichever thread runs a callback is seen by that loop.
     */
    private static volatile boolean done;

    /** The host app's Activity: it starts the payment, prints each callback, then lists. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PaymentParams params = new PaymentParams();
            params.setLogin("shop");
            params.setPassword("secret");
            params.setTerminalType(TerminalType.DATECS_DRD50);
            params.setOperationType(MelneNiaApi.OperationType.PAYMENT);
            // With no -Damount the value is 100; a value that is not a number makes Double.valueOf
            // throw NumberFormatException out of onCreate.
            params.setAmount(Double.valueOf(System.getProperty("amount", "100")));
            params.setDescription(System.getProperty("description", "Кофе"));
            // A non-null signature is set because PaymentParams documents it as required for a
            // DATECS_DRD50 payment.
            params.setSignature(new byte[]{1});
            try {
                // Failures during setup come back as a MelneNiaException thrown from this call,
                // while the progress and the outcome arrive through the callback.
                MelneNiaApi.getInstance().startTransaction(this, params, new PaymentModelIntf.PaymentModelCallback() {
                    public void connected() { System.out.println("connected"); }
                    public void disconnected() { System.out.println("disconnected"); }
                    public void cardDetected() { System.out.println("cardDetected"); }
                    public void requestSended() { System.out.println("requestSended"); }
                    public void applicationSelection(List<String> applications) { System.out.println("applicationSelection " + applications); }
                    public void authError(String error) { System.out.println("authError " + error); done = true; }

                    public void transactionError(TransactionResult result) {
                        System.out.println("transactionError " + result.getError());
                        done = true;
                    }

                    public void transactionSuccess(TransactionResult result) {
                        TransactionInfo info = result.getTransactionInfo();
                        System.out.println("transactionSuccess number " + info.getMelneniaTransactionNumber() + ", approval "
                                + info.getAuthorizationCode() + ", rrn " + info.getRrn() + ", card " + info.getCardLabel() + " " + info.getPan() + ", created " + info.getCreated()
                                + ", merchant " + info.getCompanyName() + ", INN " + info.getInn());
                        // Success does not set done here; list() sets it when its own request
                        // finishes, so the loop in run() keeps pumping until the list arrives.
                        list();
                    }
                });
            } catch (MelneNiaException e) {
                System.out.println("MelneNiaException " + e.getErrorCode() + ": " + e.getMessage());
                done = true;
            }
        }

        private void list() {
            GetTransactionsListExParams params = new GetTransactionsListExParams();
            params.setLogin("shop");
            params.setPassword("secret");
            // Only count is set, so offset stays 0, searchText stays null and withoutRefunds stays
            // false: the first ten entries.
            params.setCount(10);
            try {
                MelneNiaApi.getInstance().getTransactionsEx(this, params, new TransactionsListModel.TransactionsListExCallback() {
                    public void onTransactionSended() { System.out.println("onTransactionSended"); }
                    public void transactionError(String error) { System.out.println("transactionError " + error); done = true; }
                    public void onAuthError(String error) { System.out.println("onAuthError " + error); done = true; }

                    public void onSuccess(List<TransactionEx> transactions) {
                        for (TransactionEx t : transactions) {
                            System.out.println("listed " + t.getNumber() + " " + t.getCreated() + " " + t.getAmount() + " "
                                    + t.getDescription() + " " + t.getCardLabel() + " " + t.getPan() + " " + t.getApproval());
                        }
                        // Set only after every transaction has been printed; an empty list prints
                        // nothing and still ends the run.
                        done = true;
                    }
                });
            } catch (MelneNiaException e) {
                System.out.println("MelneNiaException " + e.getErrorCode() + ": " + e.getMessage());
                done = true;
            }
        }
    }

    /** The host's part: the server, the card, the Activity, the reader plugged in. */
    @Test
    public void run() throws Exception {
        // 0 is passed as the port, and the address is read back with getAddress rather than built
        // here.
        VendorServer server = new VendorServer(0);
        server.addAccount("shop", "secret", "ООО «Кофейня»", "7701234560");
        // Stored before the Activity is built, because setup() runs onCreate, which starts the
        // transaction at once.
        Preferences.instance(RuntimeEnvironment.getApplication()).setParamPref(BuildSetting.SERVER_ADDRESS_PREF, server.getAddress());
        AudioReader.presentCard(true, "4111111111111111", "A0000000031010", "VISA");
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // ACTION_HEADSET_PLUG with state 1 and microphone 1 announces a plugged-in headset that
        // has a microphone, which is how the reader is reported as plugged in.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // Runs for at most 20000 ms of wall time. Each pass advances the main looper by 5 ms so
        // that posted callbacks run, then sleeps 5 ms so other threads can progress.
        for (long end = System.currentTimeMillis() + 20000; !done && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        // Reached both when done is set and when the 20 s run out; the method has no assertions,
        // so its result is only the printed lines.
        MelneNiaApi.getInstance().stopTransaction();
        server.stop();
    }
}
