/*
 * Wraps a BaseRequest in an AsyncTask: the constructor builds the request by reflection, setters
 * add named parameters, doInBackground runs the request's getValue off the main thread, and
 * onPostExecute maps the Result's error code to the RestResult callback. Parameters must be set
 * before execute, since the request is read in the background.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;
import com.melnenia.lib.rest.request.Params;
import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.lib.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * Базовый объект который позволяет удобно работать запросами {@link BaseRequest} за счёт Async.
 * 
 */
public abstract class BaseRestAsyncTask<T, V extends BaseRequest> extends AsyncTask<Handler, Void, Result<T>>
{
	/**
	 * Stays null if reflective construction fails; setParam, setParams and getParams all go
	 * through it.
	 */
	private V request;
	protected RestResult answer;
	protected Context context;
	
	public BaseRestAsyncTask(Context context, Class<V> request, RestResult answer)
	{
	    this(context, request, answer, null);
	}

    public BaseRestAsyncTask(Context context, Class<V> requestClass, RestResult answer, String baseUrl) {
		this.context = context;
		this.answer = answer;
		
		try
		{
		    // Without a base URL the request class needs a public (Context) constructor; with one
		    // it needs a public (Context, String) constructor. Any failure below is only printed.
		    if(baseUrl == null)
		    {
		        request = requestClass.getConstructor(Context.class).newInstance(context);
		    }
		    else
		    {
                request = requestClass.getConstructor(Context.class, String.class).newInstance(context, baseUrl);
		    }
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	public void setSessionKey(String sessionKey)
	{
        // A null or empty key is replaced by a fixed value, so session_key is always sent.
        if (TextUtils.isEmpty(sessionKey))
        {
            sessionKey = "12345";
        }
		setParam("session_key", sessionKey);
	}

	public void setEncryptedData(String encryptedData){
		setParam("encrypted_data", encryptedData);
	}

	public void setCoordinate(Location loc)
	{
		// A null location still sends lat and lng, as empty strings.
		setParam("lat", loc != null ? ConvertUtils.objToString(loc.getLatitude()) : "");
		setParam("lng", loc != null ? ConvertUtils.objToString(loc.getLongitude()) : "");
	}

	public void setParam(String nameParam, String valueParam)
	{
		request.addParam(nameParam, valueParam);
	}
	
	public void setParams(Params param)
	{
		request.setParams(param);
	}
	
	public Params getParams()
	{
		return request.getParams();
	}
	
	public String getMethod()
	{
		return request.getMethod();
	}
	
	protected Result<T> getValues(){
		return request.getValue();
	}

	/**
	 * Runs on a background thread; the Handler arguments are ignored.
	 */
	protected Result<T> doInBackground(Handler... params)
	{
		return getValues();
	}

	protected void onPreExecute(){}

	@Override
	protected void onPostExecute(Result<T> result)
	{
        // A null result triggers no callback at all.
        if (result == null)
        {
            return;
        }

		/**
		 * Если не было соединения то даем понять пользователю - нет интернета
		 */
		if (result.getErrorCode() == 1)
		{
			// Code 1 is reported with the localized error_not_connection_inet string and a null
			// entity, ignoring the result's own message.
			if (answer != null)
				answer.error(this, result.getErrorCode(), StringUtils.getResourseString(context, "error_not_connection_inet"), null);
		}
		/**
		 * Если не 0 - произошла какая то ошибка
		 */
		else if (result.getErrorCode() != 0)
		{
			// Other nonzero codes pass the server message, or the no-connection text when it is
			// empty, plus the entity.
			if (answer != null)
				answer.error(this, result.getErrorCode(), TextUtils.isEmpty(result.getMessage()) ? StringUtils.getResourseString(context, "error_not_connection_inet") : result.getMessage(), result.getEntity());
		}
		/**
		 * Выдаем что всё прошло успешно
		 */
		else
		{
			// Code 0 passes the entity to success; every branch skips the call when no callback is
			// set.
			if (answer != null)
				answer.success(this, result.getErrorCode(), result.getEntity());
		}
	}

	/**
	 * Replaces the callback; it takes effect if called before onPostExecute runs.
	 */
	public void setcallback(RestResult callBack){
		answer = callBack;
	}
	
	/**
	 * The setters here with empty bodies do nothing in this class; payment and refund subclasses
	 * override them to send the value.
	 */
	public void setInn(String inn) {
	}
	
	public void setAddFields(String addFields) {
	}

	public void setPurchase(String purchase){
	}

	public void setDate(String date){
	}

	public void setPhoneClient(String phone){
	}
	
	public void setEmailClient(String email){
	}
	
	public void setAmount(double amount){
	}
	
	public void setDiscount(double discount){
	}
	
	public void setCurrency(int currencyCode){
	}
	
	public void setDescription(String description){
	}
	
	public void setTransactionNumber(String transactionNumber)
	{
		setParam("number", transactionNumber);
	}
	
	public void setIMEI(String imei) {
	}
	
	public void setUUID(String uuid) {
	}

	public void setOs(String os)
	{
		setParam("os", os);
	}

	public void setAppVersion(String app_version)
	{
		setParam("app_version", app_version);
	}
}
