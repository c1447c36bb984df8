/*
 * Posts a session key loading request through BaseRequest and turns the JSON reply into a Result
 * that carries a PinpadSessionKeyLoadingResult. getValue sends the request and then hands the text
 * to getResponse, which copies data, error and message from the parsed KeyLoadingResult.
 * QPOSKeyLoadingRequest reuses both methods and only swaps the method path.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.KeyLoadingResult;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

/**
 * RP750x session key loading call. Its reply is parsed as a KeyLoadingResult, whose data is handed
 * on as the entity.
 */
public class RP750xKeyLoadingRequest extends BaseRequest
{
    private static final String METHOD = "reader/ingenicoFirmwareSessionKey";

    public RP750xKeyLoadingRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<PinpadSessionKeyLoadingResult> getResponse(String jsonText)
    {
        Result<PinpadSessionKeyLoadingResult> result = new Result<PinpadSessionKeyLoadingResult>();

        KeyLoadingResult jresult = getResult(jsonText, KeyLoadingResult.class);
        // A null parse gives a Result with error code -1, no entity and no message.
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
    public Result<PinpadSessionKeyLoadingResult> getValue()
    {
        // Starts empty so the catch blocks have an object to mark; on success it is replaced by
        // the one getResponse builds.
        Result<PinpadSessionKeyLoadingResult> result = new Result<PinpadSessionKeyLoadingResult>();

        try
        {
            String json = sendRequest();
            result = getResponse(json);
        }
        catch (ReaderException e)
        {
            e.printStackTrace();
            // -1 for a ReaderException matches the code getResponse gives an unreadable reply,
            // while a ConnectException gets 1, so callers can tell a failed connection apart.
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
