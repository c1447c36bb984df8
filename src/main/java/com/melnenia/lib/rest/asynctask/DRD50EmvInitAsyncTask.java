/*
 * Builds a request returning DRD50EmvInitData, with setters for msg, key, operation_type and
 * term_id; it extends the plain REST base, so payment setters stay empty and cancellation gives no
 * callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvInitRequest;

public class DRD50EmvInitAsyncTask extends BaseRestAsyncTask<DRD50EmvInitData, DRD50EmvInitRequest>{

	public DRD50EmvInitAsyncTask(Context context, RestResult answer) {
		super(context, DRD50EmvInitRequest.class, answer);
	}

	@Override
	protected void onPreExecute(){
	}
	
	public void setMsg(String msg){
		setParam("msg", msg);
	}
	
	public void setKey(String key){
		setParam("key", key);
	}
	
	public void setOperation(String operation){
		setParam("operation_type", operation);
	}
	
	public void setTermId(String termId){
		setParam("term_id", termId);
	}
}
