/*
 * Requests a page of TransactionEx records: len and offset set the page, q holds a search text, tz
 * the time zone offset, and withoutRefunds is sent as "1" or "0".
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.PaymentsExRequest;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.ArrayList;

public class ListPaymentsExAsyncTask extends BaseRestAsyncTask<ArrayList<TransactionEx>, PaymentsExRequest>{

	public ListPaymentsExAsyncTask(Context context, RestResult answer)
	{
		super(context, PaymentsExRequest.class, answer);
	}
	
	/**
	 * Numbers pass through ConvertUtils.objToString before being added, since every parameter
	 * value is a string.
	 */
	public void setLen(int len)
	{
		setParam("len", ConvertUtils.objToString(len));
	}
	
	public void setOffset(int offset){
		setParam("offset", ConvertUtils.objToString(offset));
	}
	
	public void setSearchText(String searchText){
		setParam("q", searchText);
	}
	
	public void setTimeZone(int offsetTimeZone){
		setParam("tz", ConvertUtils.objToString(offsetTimeZone));
	}
	
	public void setWithoutRefunds(boolean withoutRefunds){
		setParam("withoutRefunds", withoutRefunds ? "1" : "0" );
	}
}
