/*
 * Keeps one shared instance that fetches an extended transaction list through a REST wrapper and
 * reports every outcome to a single callback. startEx stores the context and callback, then sends
 * a request only when the given params differ from the ones already in flight. sendRequest builds
 * a fresh wrapper from those params, dispatches the request and at once signals that it was sent.
 * Each wrapper result clears the stored params before forwarding, so the next startEx with the
 * same params sends again.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.wrapper.TransactionsListRestWrapper;

import java.util.List;

public class TransactionsListModel {
	private static TransactionsListModel instance = null;

	public interface TransactionsListExCallback extends TransactionsListCommonCallback {
		void onSuccess(List<TransactionEx> rr);
	}

    /**
     * Events shared by every callback; only the Ex variant adds the success result.
     */
    private interface TransactionsListCommonCallback {
        void transactionError(String error);
        void onTransactionSended();
        void onAuthError(String error);
    }

        
    private TransactionsListRestWrapper restWrapper;
    private TransactionsListCommonCallback callback;  
    /**
     * Non-null while a request is outstanding; each of the three wrapper results sets it back to
     * null.
     */
    private GetTransactionsListExParams paramsEx;
    private Context context;

    public static TransactionsListModel getInstance() {
    	if (instance == null) instance = new TransactionsListModel();
		return instance;
	}
	
	private TransactionsListModel() {
        super();
    }

    /**
     * The wrapper is built anew for each request, with that request's context, login and password.
     */
    private TransactionsListRestWrapper getRestWrapper() {
        {
            restWrapper = new TransactionsListRestWrapper(context, paramsEx.getLogin(), paramsEx.getPassword(), new TransactionsListRestWrapper.TransactionsListRestWrapperIntf() {
                @Override
                public void onProcessExReturned(List<TransactionEx> r) {
                    // Cleared before forwarding so that a callback starting a new request with
                    // equal params is not ignored. The cast holds when the callback came through
                    // startEx, which only accepts a TransactionsListExCallback.
                    paramsEx = null;
                    ((TransactionsListExCallback) callback).onSuccess(r);
                }
                @Override
                public void onProcessError(String error) {
                	paramsEx = null;
                    callback.transactionError(error);
                }
                @Override
                public void onAuthError(String error) {
                    paramsEx = null;
                    callback.onAuthError(error);
                }
            });
        }
        return restWrapper;
    }

	public void startEx(Context c, TransactionsListExCallback cc, GetTransactionsListExParams p) {
		setContext(c);
		setCallback(cc);
		// A repeat call with equal params while a request is pending only swaps the context and
		// callback, so the pending result goes to the newest callback.
		if (paramsEx == null || !paramsEx.equals(p)) {
			paramsEx = p;
			sendRequest();
		}
	}

    private void sendRequest() {
    	// paramsEx must already be set, since both the wrapper credentials and the request fields
    	// are read from it.
    	this.getRestWrapper().sendProcessEx(paramsEx.getCount(), paramsEx.getOffset(), paramsEx.getSearchText(), paramsEx.isWithoutRefunds());
        // Fires right after dispatch, before any response arrives.
        this.callback.onTransactionSended();
    }
    
    public void setCallback(TransactionsListCommonCallback c) {
        this.callback = c;
    }

    public void setContext(Context c) {
        this.context = c;
    }

}
