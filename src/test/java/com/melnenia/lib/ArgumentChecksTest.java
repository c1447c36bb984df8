/*
 * Checks that startTransaction, pinPad().startTransaction and pinPad().setSignature refuse bad
 * arguments with a MelneNiaException whose code and message match the app's string resources. Each
 * case starts from the valid payment built by payment() and breaks one field, so the expected
 * refusal can only come from that field. Robolectric supplies a real Activity, giving the api its
 * Context and the test its resources.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.rest.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The argument checks of both startTransaction methods and of setSignature. */
@RunWith(RobolectricTestRunner.class)
public class ArgumentChecksTest {
    /**
     * setup() drives the activity through creation to resume, so it can serve as Context and read
     * string resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MelneNiaApi api = MelneNiaApi.getInstance();

    /**
     * Lets the lambdas throw the checked MelneNiaException, which Runnable would not allow.
     */
    private interface Call {
        void run() throws MelneNiaException;
    }

    /**
     * Passes only if call throws; a normal return reaches fail, and its AssertionError is not
     * caught by the MelneNiaException catch.
     */
    private void assertRefused(int code, String message, Call call) {
        try {
            call.run();
            fail("no MelneNiaException");
        } catch (MelneNiaException e) {
            assertEquals(code, e.getErrorCode());
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Every field the checks look at is valid here; no transaction number is set, and only the
     * REFUND case relies on that.
     */
    private static PaymentParams payment(TerminalType type) {
        PaymentParams params = new PaymentParams();
        params.setLogin("shop");
        params.setPassword("secret");
        params.setTerminalType(type);
        params.setOperationType(MelneNiaApi.OperationType.PAYMENT);
        params.setAmount(10.0);
        params.setDescription("Кофе");
        params.setSignature(new byte[]{1});
        params.setClientPaymentId("args-check");
        return params;
    }

    @Test
    public void eachWrongArgumentEndsInItsCodeAndMessage() {
        int format = MelneNiaException.ARGS_FORMAT_EXCEPTION;
        // Null params are refused before any other check, with their own code rather than
        // ARGS_FORMAT_EXCEPTION.
        assertRefused(MelneNiaException.ARGS_IS_NULL_EXCEPTION, activity.getString(R.string.exception_args_is_null),
                () -> api.startTransaction(activity, null, null));

        PaymentParams noLogin = payment(TerminalType.DATECS_DRD50);
        noLogin.setLogin("");
        assertRefused(format, activity.getString(R.string.exception_args_format_login), () -> api.startTransaction(activity, noLogin, null));

        PaymentParams negative = payment(TerminalType.DATECS_DRD50);
        negative.setAmount(-1.0);
        assertRefused(format, activity.getString(R.string.exception_args_format_amount), () -> api.startTransaction(activity, negative, null));

        PaymentParams refund = payment(TerminalType.DATECS_DRD50);
        refund.setOperationType(MelneNiaApi.OperationType.REFUND);
        assertRefused(format, activity.getString(R.string.exception_args_format_transaction_number), () -> api.startTransaction(activity, refund, null));

        PaymentParams unsigned = payment(TerminalType.DATECS_DRD50);
        unsigned.setSignature(null);
        assertRefused(format, activity.getString(R.string.exception_args_format_signature), () -> api.startTransaction(activity, unsigned, null));

        // The plain api refuses the pinpad terminal type and pinPad() refuses DRD50, both with the
        // same code and message.
        String unsupported = activity.getString(R.string.exception_args_unsupported_terminal_type);
        assertRefused(MelneNiaException.ARGS_NOT_SUPPORTED_EXCEPTION, unsupported,
                () -> api.startTransaction(activity, payment(TerminalType.INGENICO_RP750X), null));
        assertRefused(MelneNiaException.ARGS_NOT_SUPPORTED_EXCEPTION, unsupported,
                () -> api.pinPad().startTransaction(activity, payment(TerminalType.DATECS_DRD50), null));

        // An empty signature array gets its own code, distinct from the null signature that
        // startTransaction refuses above.
        assertRefused(MelneNiaException.SIGNATURE_IS_MISSING_EXCEPTION, activity.getString(R.string.exception_signature_is_missing),
                () -> api.pinPad().setSignature(new byte[0], activity));
    }
}
