/*
 * Builds an authorization request task: the constructor adds the device OS info, and the setters
 * add login, password, app version and time zone parameters before execution.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.AuthorizationRequest;
import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.lib.utils.Utils;

public class AuthorizationAsyncTask extends BaseRestAsyncTask<Authorization, AuthorizationRequest>{

	public AuthorizationAsyncTask(Context context, RestResult answer) {
		super(context, AuthorizationRequest.class, answer);

		// Set in the constructor so every authorization request carries the os parameter without a
		// separate call.
		setParam("os", Utils.getDeviceInfo());
	}

	public void setLogin(String login){
		setParam("login", login);
	}

	public void setAppVersion(String s)
	{
		setParam("app_version", s);
	}

	public void setPassword(String password){
		setParam("password", password);
	}
	
	public void setTimeZone(int offsetTimeZone){
		setParam("tz", ConvertUtils.objToString(offsetTimeZone));
	}
}
