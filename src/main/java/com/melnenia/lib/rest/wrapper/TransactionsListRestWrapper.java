/*
 * Fetches one page of extended transaction records and hands the outcome to a single listener.
 * sendProcessEx fills a ListPaymentsExAsyncTask with the stored session key, paging, filters, the
 * local time zone offset, and OS and version data, then runs it. The base class answers through
 * the three overridden hooks, and each hook forwards to the matching listener method.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.asynctask.ListPaymentsExAsyncTask;
import com.melnenia.lib.rest.result.PaymentsExJResult;
import com.melnenia.lib.utils.Utils;

import java.util.List;

public class TransactionsListRestWrapper extends BaseRestWrapper {

    /**
     * Receives exactly one of the three outcomes for each request sent.
     */
    public interface TransactionsListRestWrapperIntf {
        void onProcessExReturned(List<TransactionEx> paymentsList);
        void onProcessError(String message);
        void onAuthError(String message);
    }

    /**
     * Called with no null check in every hook, so it must be non-null before any request finishes.
     */
    private TransactionsListRestWrapperIntf intf;

    public TransactionsListRestWrapper(Context context, String login, String password, TransactionsListRestWrapperIntf intf) {
        super(context, login, password);
        this.intf = intf;
    }

    /**
     * count sets the page length and offset sets where the page starts. For example, count 20 with
     * offset 40 asks for the third page of 20.
     */
    public void sendProcessEx(int count, int offset, String searchText, boolean withoutRefunds) {
        ListPaymentsExAsyncTask task = new ListPaymentsExAsyncTask(context, this);

        // The session key is read from Global when the request is sent, so a key stored after this
        // wrapper was built is still used.
        task.setSessionKey(Global.getSessionKey(context));

        task.setLen(count);
        task.setOffset(offset);
        task.setWithoutRefunds(withoutRefunds);

        // A null searchText leaves the task's own default in place, and no empty string is
        // substituted.
        if (searchText != null)
            task.setSearchText(searchText);

        task.setTimeZone(Utils.getOffsetTimeZone());

        addOsAndVersionToTask(task);

        executeTask(task);
    }

    @Override
    protected void onError(Object callee, int code, String message, Object result) {
        intf.onProcessError(message);
    }

    @Override
    protected void onSuccess(Object callee, int code, Object result) {
        // The cast assumes the task delivers a PaymentsExJResult; any other type throws
        // ClassCastException here.
        PaymentsExJResult listResult = (PaymentsExJResult) result;
        intf.onProcessExReturned(listResult.getPayments());
    }

    @Override
    protected void onAuthError(String error) {
        intf.onAuthError(error);
    }
}
