/*
 * Drives the DRD50 reader's server exchanges as a state machine. status records which request was
 * sent last, and onSuccess uses it to decide how to read a reply and which DRD50RestWrapperIntf
 * callback to fire. An EMV flow runs sendInit, whose reply is kept as initData and supplies the
 * EMV session key, then sendProcessPayment and optionally sendFinalAdvice. An EMV refund also
 * needs initData, while the magnetic-stripe payment and refund do not. intf must be set through
 * setintf before any reply arrives.
 */
package com.melnenia.lib.rest.wrapper;

import android.app.Activity;
import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.asynctask.DRD50EmvFinalAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvInitAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50MsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50MsrRefundAsyncTask;
import com.melnenia.lib.utils.encrypt.Base64;

public class DRD50RestWrapper extends BaseRestWrapper {

    /**
     * Values of status that name the request sent last; ERROR follows any failure reported to
     * intf.
     */
    public final static int NONE = 0;

    public final static int INIT_SENDED = 1;

    public final static int PROCESS_SENDED = 3;

    public final static int FINAL_ADVICE_SENDED = 5;

    public final static int REFUND_SENDED = 9;

    public final static int MSR_PROCESS_SENDED = 20;

    public final static int MSR_REFUND_SENDED = 22;

    public final static int ERROR = 100;

    public interface DRD50RestWrapperIntf {

	void onInitReturned(DRD50EmvInitData data);

	void onProcessReturned(PaymentVerification data);

	void onRefundReturned(PaymentVerification data);

	void onMsrProcessReturned(PaymentVerification data);

	void onMsrRefundReturned(PaymentVerification data);
	
	void onError(String error);
	
	void onApplicationSelection(PaymentVerification data);

	void onAuthError(String err);
    }

    private DRD50RestWrapperIntf intf;

    private int status = NONE;

    private DRD50EmvInitData initData;

    private PaymentVerification processData, refundData;

    private String procesPaymentEncData;
	
    /**
     * When true, the next MSR payment or refund is flagged as fallback. Each MSR send consumes the
     * flag, and the EMV payment and refund sends clear it.
     */
    private boolean isNextMsrFallback = false;


    public DRD50RestWrapper(Context context, String login, String password) {
	super(context, login, password);
    }
    
    public void setFallback()
    {
	isNextMsrFallback = true;
    }
    

    public void setintf(DRD50RestWrapperIntf intf) {
	this.intf = intf;
    }

    public int getStatus() {
	return status;
    }

    public PaymentVerification getResult() {
	return processData;
    }

    /**
     * Because initData becomes null, sendProcessPayment and sendRefund do nothing until a new init
     * succeeds.
     */
    public void refresh() {
	status = NONE;
	initData = null;
	processData = null;
	refundData = null;
    }

    /** отсылаем на сервер инициализацию считывателя */
    public void sendInit(final String msg, final String key,
	    final String operationType, final String termId) {
	// status is set at once on the calling thread, before the task is built. context must be an
	// Activity, because the task is created and started through runOnUiThread.
	status = INIT_SENDED;
	((Activity) context).runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		DRD50EmvInitAsyncTask task = new DRD50EmvInitAsyncTask(context,
			DRD50RestWrapper.this);
		task.setSessionKey(Global.getSessionKey(context));
		task.setMsg(msg);
		task.setKey(key);
		task.setTermId(termId);
		task.setOperation(operationType);
		executeTask(task);
	    }
	});

    }

    /** отсылаем зашифрованные данные EMV-платежа */
    public void sendProcessPayment(String encData) {
	isNextMsrFallback = false;
		
	// A payment is sent only after a successful init; initData from the init reply supplies the
	// EMV session key below.
	if (status == NONE || initData == null) {
	    return;
	}
	status = PROCESS_SENDED;
	procesPaymentEncData = encData;

	DRD50EmvPaymentAsyncTask task = new DRD50EmvPaymentAsyncTask(context,
		this);

	// Order, client and UUID come from Global, and client must not be null because its signature
	// is read. A signature, if present, is sent Base64-encoded.
	Order order = Global.getOrder(context);
	Client client = Global.getClient(context);

	task.setEncryptedData(encData);
	task.setEmvSessionKey(initData.getEsk());

	if (client.getSignature() != null) {
	    task.setSignature(Base64.encodeBytes(client.getSignature()));
	}

	// The discount, session key, contacts, description, IMEI and UUID are added there; unlike
	// sendMsrProcess, no order amount is set on this path.
	executePaymentTask(task, client, order, Global.getUuid(context));
    }

    /** отсылаем финальный адвайс */
    public void sendFinalAdvice(String encData) {
	// Runs only while status is still PROCESS_SENDED. A normal payment reply leaves that value,
	// but a cid of "fb" or an error sets ERROR, so no advice follows.
	if (status != PROCESS_SENDED) {
	    return;
	}
	// Under this status onError drops failures, and a successful reply falls to the default case,
	// which resets status to NONE without a callback.
	status = FINAL_ADVICE_SENDED;

	DRD50EmvFinalAdviceAsyncTask task = new DRD50EmvFinalAdviceAsyncTask(
		context, this);

	task.setUUID(Global.getUuid(context));
	task.setSessionKey(Global.getSessionKey(context));

	task.setEncryptedData(encData);
	task.setEmvSessionKey(initData.getEsk());

	executeTask(task);
    }

    /** отсалать запрос о возврате средств на карту гостя */
    public void sendRefund(String encData, String desctiption, String number) {
	// Like a payment, a refund is sent only after a successful init.
	if (initData == null) {
	    return;
	}
	isNextMsrFallback = false;
	status = REFUND_SENDED;
	sendRefund_(encData, desctiption, number);
    }

    private void sendRefund_(String encData, String desctiption, String number) {
	DRD50EmvRefundAsyncTask task = new DRD50EmvRefundAsyncTask(context, this);
	task.setUUID(Global.getUuid(context));
	task.setSessionKey(Global.getSessionKey(context));

	task.setDescription(desctiption);
	task.setEncryptedData(encData);
	task.setNumberTransaction(number);
	// Uses the session key from the last init.
	task.setEmvSessionKey(initData.getEsk());

	addOsAndVersionToTask(task);

	executeTask(task);
    }

    /**
     * Needs no init: the amount is sent explicitly and the fallback flag is consumed.
     */
    public void sendMsrRefund(String encData, String desctiption, String number, Double amount) {
	
	
	status = MSR_REFUND_SENDED;

	DRD50MsrRefundAsyncTask task = new DRD50MsrRefundAsyncTask(context, this);
	task.setUUID(Global.getUuid(context));
	task.setSessionKey(Global.getSessionKey(context));

	task.setDescription(desctiption);
	task.setEncryptedData(encData);
	task.setAmount(amount);
	task.setNumberTransaction(number);
	task.setFallback(isNextMsrFallback);
	isNextMsrFallback = false;

	addOsAndVersionToTask(task);

	executeTask(task);
    }

    public void sendMsrProcess(String encData) {
	status = MSR_PROCESS_SENDED;

	DRD50MsrPaymentAsyncTask task = new DRD50MsrPaymentAsyncTask(context,
		this);

	task.setEncryptedData(encData);

	if (Global.getClient(context).getSignature() != null) {
	    task.setSignature(Base64.encodeBytes(Global.getClient(context)
		    .getSignature()));
	}

	Order order = Global.getOrder(context);
	Client client = Global.getClient(context);

	task.setFallback(isNextMsrFallback);
	isNextMsrFallback = false;

	prepareExecutePaymentTask(task, client, order, Global.getUuid(context));
    }

    /**
     * Unchecked cast to the type the caller assigns; a reply of another type throws
     * ClassCastException at that assignment.
     */
    private <T> T convert(Object result) {
	@SuppressWarnings("unchecked")
	T oj = (T) result;
	return oj;
    }

	@Override
	protected void onError(Object sender, int errCode, String err, Object sourceJson) {
		// intf.onError gets only the message and runs before status becomes ERROR, so getStatus
		// inside the callback still shows the request that was sent.
		if (status != FINAL_ADVICE_SENDED) {
			intf.onError(err);
			status = ERROR;
		}
	}

	@Override
	protected void onSuccess(Object sender, int errCode, Object res) {
		switch (status) {
	        case INIT_SENDED: {
	            initData = convert(res);
	            if (initData != null) {
	                intf.onInitReturned(initData);
	            }
	        }
	            break;
	
	        case PROCESS_SENDED: {
	            processData = convert(res);
	            if (processData != null) {
	                // A cid of "10" goes to onApplicationSelection, and "fb" goes to onError with
	                // a fixed message and sets ERROR. Any other cid, or none, is a normal result.
	                // A null reply fires no callback.
	                if (processData.getCid() != null
	                        && processData.getCid().equals("10")) {
	                    intf.onApplicationSelection(processData);
	                } else if (processData.getCid() != null
	                        && processData.getCid().equals("fb")) {
	                    intf.onError("Не удалось считать данные карты. Возможно чип поврежден.");
	                    status = ERROR;
	                } else {
	                    intf.onProcessReturned(processData);
	                }
	            }
	        }
	            break;
	
	        case REFUND_SENDED: {
	            refundData = convert(res);
	            if (refundData != null) {
	                intf.onRefundReturned(refundData);
	            }
	        }
	            break;
	
	        case MSR_PROCESS_SENDED: {
	            PaymentVerification data = convert(res);
	            if (data != null) {
	                intf.onMsrProcessReturned(data);
	            }
	        }
	            break;
	
	        case MSR_REFUND_SENDED: {
	            PaymentVerification data = convert(res);
	            if (data != null) {
	                intf.onMsrRefundReturned(data);
	            }
	        }
	            break;
	        // Any other status, such as FINAL_ADVICE_SENDED, NONE or ERROR, resets to NONE without
	        // a callback.
	        default:
	            status = NONE;
	        }
	}

	@Override
	protected void onAuthError(String err) {
		 intf.onAuthError(err);
         status = ERROR;
	}

}
