/*
 * Maps a REST method path to a new async task for that call, so a caller can choose a task by the
 * same string the requests send. The paths are public constants. create compares the given method
 * with each constant in turn and builds the matching task from the caller's context and RestResult
 * callback. A new task is built on every call, and an unknown path gives null.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;

public class RestAsyncTaskFactory
{
    /**
     * Each constant holds the same path text as the METHOD of its request class; for example,
     * AUTH_METHOD and AuthorizationRequest both use "auth/login". Keep the two in step, or a path
     * taken from a request will no longer match here.
     */
    public static final String AUTH_METHOD = "auth/login";
    public static final String DRD50_EMV_INIT_METHOD = "payment/init_datecs_emv";
    public static final String DRD50_EMV_PAYMENT_METHOD = "payment/process_datecs_emv";
    public static final String DRD50_EMV_REFUND_METHOD = "payment/refund_datecs_emv";
    public static final String DRD50_MSR_PAYMENT_METHOD = "payment/process_datecs_msr";
    public static final String DRD50_MSR_REFUND_METHOD = "payment/refund_datecs_msr";
    public static final String DRD50_EMV_ADVICE_METHOD = "payment/finaladvice_datecs_emv";
    public static final String RP750X_EMV_PAYMENT_METHOD = "payment/process_ingenico_emv";
    public static final String RP750X_MSR_PAYMENT_METHOD = "payment/process_ingenico_msr";
    public static final String RP750X_EMV_ADVICE_METHOD = "payment/finaladvice_ingenico_emv";
    public static final String RP750X_EMV_REFUND_METHOD = "payment/refund_ingenico_emv";
    public static final String RP750X_MSR_REFUND_METHOD = "payment/refund_ingenico_msr";
    public static final String RP750X_KEY_LOADING_METHOD = "reader/ingenicoFirmwareSessionKey";
    public static final String QPOS_EMV_ADVICE_METHOD = "payment/finaladvice_dspread_emv";
    public static final String QPOS_EMV_PAYMENT_METHOD = "payment/process_dspread_emv";
    public static final String QPOS_EMV_REFUND_METHOD = "payment/refund_dspread_emv";
    public static final String QPOS_KEY_LOADING_METHOD = "reader/dspreadFirmwareSessionKey";
    public static final String QPOS_MSR_PAYMENT_METHOD = "payment/process_dspread_msr";
    public static final String QPOS_MSR_REFUND_METHOD = "payment/refund_dspread_msr";
    /**
     * Although this constant is declared last, create tests it second, right after login.
     */
    public static final String PAYMENTS_LIST_METHOD_EX = "payment/listEx";

    /**
     * Returns a fresh task on each call. The return type uses wildcards, so the compiler gives no
     * result or request type, and the caller must know what the chosen task yields.
     */
    public static BaseRestAsyncTask<?, ?> create(Context context, String method, RestResult callback)
    {
        // Matching uses String.equals, so it is exact and case-sensitive, and a null method throws
        // NullPointerException on this line. For example, "auth/login" hits the first branch and
        // yields an AuthorizationAsyncTask. "Auth/login", or the same path with a trailing slash,
        // falls through every branch and returns null, so callers must check for null before using
        // the task.
        if (method.equals(AUTH_METHOD))
            return new AuthorizationAsyncTask(context, callback);
        else if (method.equals(PAYMENTS_LIST_METHOD_EX))
            return new ListPaymentsExAsyncTask(context, callback);
        else if (method.equals(DRD50_EMV_INIT_METHOD))
            return new DRD50EmvInitAsyncTask(context, callback);
        else if (method.equals(DRD50_EMV_PAYMENT_METHOD))
            return new DRD50EmvPaymentAsyncTask(context, callback);
        else if (method.equals(DRD50_EMV_REFUND_METHOD))
            return new DRD50EmvRefundAsyncTask(context, callback);
        else if (method.equals(DRD50_EMV_ADVICE_METHOD))
            return new DRD50EmvFinalAdviceAsyncTask(context, callback);
        else if (method.equals(DRD50_MSR_PAYMENT_METHOD))
            return new DRD50MsrPaymentAsyncTask(context, callback);
        else if (method.equals(DRD50_MSR_REFUND_METHOD))
            return new DRD50MsrRefundAsyncTask(context, callback);
        else if (method.equals(RP750X_EMV_PAYMENT_METHOD))
            return new RP750xEmvPaymentAsyncTask(context, callback);
        else if (method.equals(RP750X_EMV_ADVICE_METHOD))
            return new RP750xEmvAdviceAsyncTask(context, callback);
        else if (method.equals(RP750X_EMV_REFUND_METHOD))
            return new RP750xEmvRefundAsyncTask(context, callback);
        else if (method.equals(RP750X_MSR_PAYMENT_METHOD))
            return new RP750xMsrPaymentAsyncTask(context, callback);
        else if (method.equals(RP750X_MSR_REFUND_METHOD))
            return new RP750xMsrRefundAsyncTask(context, callback);
        else if (method.equals(RP750X_KEY_LOADING_METHOD))
            return new RP750xKeyLoadingAsyncTask(context, callback);
        else if (method.equals(QPOS_EMV_ADVICE_METHOD))
            return new QPOSEmvAdviceAsyncTask(context, callback);
        else if (method.equals(QPOS_EMV_PAYMENT_METHOD))
            return new QPOSEmvPaymentAsyncTask(context, callback);
        else if (method.equals(QPOS_EMV_REFUND_METHOD))
            return new QPOSEmvRefundAsyncTask(context, callback);
        else if (method.equals(QPOS_KEY_LOADING_METHOD))
            return new QPOSKeyLoadingAsyncTask(context, callback);
        else if (method.equals(QPOS_MSR_PAYMENT_METHOD))
            return new QPOSMsrPaymentAsyncTask(context, callback);
        else if (method.equals(QPOS_MSR_REFUND_METHOD))
            return new QPOSMsrRefundAsyncTask(context, callback);
        else
            return null;
    }
}
