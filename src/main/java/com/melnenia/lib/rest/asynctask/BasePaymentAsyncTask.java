/*
 * Adds payment parameters to a REST task: each setter writes one named field into the request,
 * with booleans sent as "1" or "0" and money as two-decimal strings. It overrides the base's empty
 * setters for purchase, amount, currency and similar fields so their values are actually sent.
 * Cancelled tasks still report their result through the normal callback path.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;
import com.melnenia.lib.utils.ConvertUtils;

public class BasePaymentAsyncTask<T, V extends BaseRequest> extends BaseRestAsyncTask<T, V> {

	public BasePaymentAsyncTask(Context context, Class<V> request, RestResult answer) {
		super(context, request, answer);
	}
	
	public void setPurchase(String purchase){
		setParam("purchase", purchase);
	}

	public void setEncryptedData(String encryptedData){
		setParam("encrypted_data", encryptedData);
	}
	
	public void setDate(String date){
		setParam("date", date);
	}
	
	public void setFallback(boolean fallback){
		setParam("fb", fallback ? "1" : "0");
	}
	
	public void setAmount(double amount){
		// String.format uses the default locale, so a comma separator is swapped for a dot: 1234.5
		// in a Russian locale formats as "1234,50" and is sent as "1234.50".
		setParam("amount", String.format("%.2f", amount).replace(",", "."));
	}
	
	public void setDiscount(double discount){
		setParam("discount", String.format("%.2f", discount).replace(",", "."));
	}
	
	public void setCurrency(int currencyCode){
		setParam("currency", ConvertUtils.objToString(currencyCode));
	}
	
	public void setDescription(String description){
		setParam("description", description);
	}
	
	public void setPhoneClient(String phone){
		setParam("phone", phone);
	}
	
	public void setEmailClient(String email){
		setParam("email", email);
	}
	
    public void setSignature(String signature){
        setParam("sign", signature);
    }

	public void setIMEI(String imei) {
		setParam("imei", imei);
	}
	
	public void setUUID(String uuid) {
		setParam("uuid", uuid);
	}
	
	public void setInn(String inn) {
		setParam("recipient_inn", inn);
	}
	
	public void setAddFields(String addFields) {
		setParam("add_fields", addFields);
	}
	
	@Override
	protected void onCancelled(Result<T> result) {
		// AsyncTask calls onCancelled instead of onPostExecute after cancel, so routing here keeps
		// the callback firing; a null result still yields no callback.
		onPostExecute(result);
	}

    public void setKcv(String kcv) {
        setParam("kcv", kcv);
    }

    public void setTerminalSerialNumber(String serial) {
        setParam("did", serial);
    }

    public void setDOLList(String dolList) {
        setParam("dol", dolList);
    }
}
