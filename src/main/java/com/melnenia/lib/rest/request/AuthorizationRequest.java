/*
 * Sends the login call and turns the reply into a Result holding an Authorization. getValue calls
 * sendRequest from the base class, then passes the JSON text to getResponse. getResponse copies
 * the data, error code and message out of the parsed AuthorizationResult. Parse and transport
 * failures become negative or positive error codes rather than exceptions.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.AuthorizationResult;

/**
 * Login request. The password and other credentials are sent with POST, in the JSON body, so they
 * stay out of the URL.
 */
public class AuthorizationRequest extends BaseRequest
{
    /**
     * Same path as RestAsyncTaskFactory.AUTH_METHOD; the two must stay equal.
     */
    private static final String METHOD = "auth/login";

    /**
     * Ключи для запроса
     */
    public static final String PASSWORD = "password";
    /**
     * TIMEZONE, OS and APP_VERSION have the same text as BaseRequest's TZ, OS and APP_VERSION.
     * Using either class's constant sends the same parameter name.
     */
    public static final String TIMEZONE = "tz";
    public static final String OS = "os";
    public static final String LOGIN = "login";
    public static final String APP_VERSION = "app_version";

    public AuthorizationRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<Authorization> getResponse(String jsonText)
    {
        Result<Authorization> result = new Result<Authorization>();

        AuthorizationResult jresult = getResult(jsonText, AuthorizationResult.class);
        // A null jresult means the body could not be parsed. That case is reported as error code
        // -1, with no entity or message.
        if (jresult != null)
        {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        }
        else
            result.setErrorCode(-1);

        return result;
    }


    @Override
    public Result<Authorization> getValue()
    {
        Result<Authorization> result = new Result<Authorization>();

        // If sendRequest throws, result stays the empty Result built above and gets only a code:
        // -1 for a ReaderException and 1 for a ConnectException.
        try
        {
            String json = sendRequest();
            result = getResponse(json);
        }
        catch (ReaderException e)
        {
            e.printStackTrace();
            result.setErrorCode(-1);
        }
        catch (ConnectException e)
        {
            e.printStackTrace();
            result.setErrorCode(1);
        }

        return result;
    }
}
