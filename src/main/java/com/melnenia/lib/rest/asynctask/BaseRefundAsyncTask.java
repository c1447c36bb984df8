/*
 * Adds refund parameters to a REST task; each setter stores one named field, overriding the base's
 * empty setters for description, amount, purchase, date and others so they are sent. Unlike the
 * payment base, a cancelled refund task takes the default AsyncTask cancel path and reaches no
 * callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;

public class BaseRefundAsyncTask<T, V extends BaseRequest> extends BaseRestAsyncTask<T, V> {

	public BaseRefundAsyncTask(Context context, Class<V> request, RestResult answer) {
		super(context, request, answer);
	}
	
	public void setDescription(String description){
		setParam("description", description);
	}
	
	public void setAmount(double amount){
		// The amount is formatted to two decimals and any comma turned into a dot, so 99.999
		// becomes "100.00".
		setParam("amount", String.format("%.2f", amount).replace(",", "."));
	}
	
	public void setPurchase(String purchase){
		setParam("purchase", purchase);
	}
	
	/**
	 * Sent as "number", the same key the base setTransactionNumber uses.
	 */
	public void setNumberTransaction(String number){
		setParam("number", number);
	}
	
	public void setFallback(boolean fallback){
		setParam("fb", fallback ? "1" : "0");
	}
	
	public void setUUID(String uuid) {
		setParam("uuid", uuid);
	}

	public void setDate(String date){
		setParam("date", date);
	}
	
	public void setAddFields(String addFields) {
		setParam("add_fields", addFields);
	}

    public void setTerminalSerialNumber(String serial) {
        setParam("did", serial);
    }

    public void setKcv(String kcv) {
        setParam("kcv", kcv);
    }

    public void setDOLList(String dolList) {
        setParam("dol", dolList);
    }

    public void setSignature(String signature){
        setParam("sign", signature);
    }
}
