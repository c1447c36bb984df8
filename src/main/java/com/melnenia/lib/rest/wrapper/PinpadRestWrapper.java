/*
 * Shared request logic for pinpad readers. Subclasses build the concrete task for each
 * PinpadRestWrapperIntf operation and pass it to a ...WithTask method. That method fills in the
 * common fields, records status and runs the task through executeTask. Replies return through
 * onSuccess and onError, where status decides how a reply is read and which
 * PinpadRestWrapperCallback method fires. Replies whose sender is not mTask are ignored.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.BasePaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.BaseRefundAsyncTask;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;
import com.melnenia.lib.utils.encrypt.Base64;

public abstract class PinpadRestWrapper extends BaseRestWrapper implements PinpadRestWrapperIntf {

	/**
	 * Values of status that name the request sent last; ERROR follows a failure reported to intf.
	 */
	public final static int NONE = 0;
	
	public final static int PROCESS_SENDED = 3;
    public final static int FINAL_ADVICE_SENDED = 4;
    public final static int KEY_FIRMWARE_SENDED = 5;
    
	public final static int REFUND_SENDED = 10;
	
	public final static int ERROR = 100;

	private PinpadRestWrapperCallback intf;

	private int status = NONE;
    

	public PinpadRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
		super(context, login, password);
		
		this.intf = intf;
	}

	/**
	 * Only resets status. A task still running keeps going, and if its reply arrives it is handled
	 * under NONE, which fires no callback.
	 */
	@Override
	public void refresh() {
		status = NONE;
	}
	
	protected void sendProcessPaymentWithTask(BasePaymentAsyncTask task, 
			String dol, 
			String did, 
			String kcv,
			BasePinpadReader.TransactionMethod transactionMethod, 
			byte[] signature) {
		status = PROCESS_SENDED;

		Order order = Global.getOrder(context);
		Client client = Global.getClient(context);

		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		
		// kcv and signature are optional and are set only when non-null; the signature is sent
		// Base64-encoded.
		if (kcv!=null) {
			task.setKcv(kcv);
		}

		if (signature != null) {
			task.setSignature(Base64.encodeBytes(signature));
		}
		
		// NFC and ICC payments go straight to executePaymentTask without the order amount. Every
		// other method goes through prepareExecutePaymentTask, which also sets the amount from the
		// order.
		if (transactionMethod == BasePinpadReader.TransactionMethod.NFC ||
				transactionMethod == BasePinpadReader.TransactionMethod.ICC) {
			executePaymentTask(task, client, order, Global.getUuid(context));
		} else {
			prepareExecutePaymentTask(task, client, order, Global.getUuid(context));
		}
	}

	/** отсылаем финальный адвайс */
	protected void sendAdviceWithTask(BasePaymentAsyncTask task, String dol, String did, String number) {
		// Under this status onError drops failures, and a successful reply hits the default case,
		// so an advice never reaches the callback.
		status = FINAL_ADVICE_SENDED;

		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));

		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		task.setTransactionNumber(number);

		executeTask(task);
	}

	

	/** отсалать запрос о возврате средств на карту гостя */
	protected void sendRefundMsrWithTask(BaseRefundAsyncTask task, String dol, String did, 
			String kcv, String description, String number, Double amount, byte[] signature) {
		// Only the MSR refund sends an explicit amount; both refund kinds then share sendRefund.
		task.setAmount(amount);
		sendRefund(task, dol, did, kcv, description, number, signature);
	}
	
	protected void sendRefundEmvWithTask(BaseRefundAsyncTask task, String dol, String did, 
			String kcv, String description, String number, byte[] signature) {
		sendRefund(task, dol, did, kcv, description, number, signature);
	}
	
	private void sendRefund(BaseRefundAsyncTask task, String dol, String did, 
			String kcv, String description, String number, byte[] signature) {
		status = REFUND_SENDED;
		
		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));

		task.setDescription(description);
		task.setNumberTransaction(number);
		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		
		if (kcv!=null) {
			task.setKcv(kcv);
		}

		if (signature != null) {
			task.setSignature(Base64.encodeBytes(signature));
		}

		addOsAndVersionToTask(task);

		executeTask(task);
	}

	protected void sendKeyLoadingWithTask(BasePaymentAsyncTask task, String did) {
		status = KEY_FIRMWARE_SENDED;
		task.setSessionKey(Global.getSessionKey(context));
		task.setTerminalSerialNumber(did);
		executeTask(task);
	}

	private <T> T convert(Object result) {
		@SuppressWarnings("unchecked")
		T oj = (T) result;
		return oj;
	}

	@Override
	protected void onError(Object sender, int errCode, String err, Object sourceJson) {
		// Errors on a final advice, or of a request a newer one replaced, are dropped silently
		// and status is left unchanged.
		if (status != FINAL_ADVICE_SENDED && sender == mTask) {
			// For a failed payment or refund, sourceJson is forwarded when it is a
			// PaymentVerification so the callback can see the server reply; otherwise the callback
			// gets null.
			PaymentVerification data = null;
			if (status == PROCESS_SENDED
				|| status == REFUND_SENDED) {
				if (sourceJson!=null && sourceJson instanceof PaymentVerification) {
						data = (PaymentVerification) sourceJson;
					}
			}
			
			intf.onError(err, data);
			status = ERROR;
		}
	}

	@Override
	protected void onSuccess(Object sender, int errCode, Object res) {
        // The reply of a request a newer one replaced (such as a final advice) is not the newer one's.
        if (sender != mTask) {
            return;
        }
        switch (status) {
        case PROCESS_SENDED: {
            PaymentVerification data = convert(res);
            if (data != null) {
                intf.onProcessReturned(data);
            }
            
        }
            break;
        case REFUND_SENDED: {
            PaymentVerification data = convert(res);
            if (data != null) {
            	intf.onRefundReturned(data);
            }
        }
            break;
        // A key-loading reply is read as PinpadSessionKeyLoadingResult, and only its sk and kcv
        // reach the callback.
        case KEY_FIRMWARE_SENDED: {
            PinpadSessionKeyLoadingResult data = convert(res);
            if (data != null) {
            	intf.onKeyLoadingReturned(data.getSk(), data.getKcv());
            }
        }
        	break;
        default:
            // Covers NONE and FINAL_ADVICE_SENDED and resets status to NONE without a callback.
            status = NONE;
        }
	}

	@Override
	protected void onAuthError(String err) {
		 intf.onAuthError(err);
         status = ERROR;
	}

}
