/*
 * Sends the DRD50 EMV init call and maps the DRD50EmvInitResult reply to a Result holding a
 * DRD50EmvInitData. The steps match the other requests: send, parse, then copy the data, error and
 * message. A parse failure gives -1, a ReaderException gives -1 and a ConnectException gives 1.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.DRD50EmvInitResult;

public class DRD50EmvInitRequest extends BaseRequest
{
    /**
     * Must equal RestAsyncTaskFactory.DRD50_EMV_INIT_METHOD. This field is static but not final,
     * so any assignment changes the path for every later instance.
     */
    protected static String METHOD = "payment/init_datecs_emv";

    public DRD50EmvInitRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<DRD50EmvInitData> getResponse(String jsonText)
    {
        Result<DRD50EmvInitData> result = new Result<DRD50EmvInitData>();

        DRD50EmvInitResult jresult = getResult(jsonText, DRD50EmvInitResult.class);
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
    public Result<DRD50EmvInitData> getValue()
    {
        // Stays empty, with only the code set, when sendRequest throws.
        Result<DRD50EmvInitData> result = new Result<DRD50EmvInitData>();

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
