/*
 * Sends the final advice call for a DRD50 EMV transaction and maps the PaymentResult reply to a
 * Result holding a PaymentVerification. getValue sends the request, then getResponse copies the
 * data, code and message and logs the message. A reply that cannot be parsed gives -1, a
 * ReaderException gives -1 and a ConnectException gives 1.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;
import android.util.Log;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;

public class DRD50EmvFinalAdviceRequest extends BaseRequest
{

    /**
     * Has one entry whose name "esk" equals BaseRequest.EMV_SESSION, so both give the same key for
     * the session parameter.
     */
    public enum NameParam
    {
        EMV_SESSION
        {
            public String getName()
            {
                return "esk";
            }
        };

        public abstract String getName();
    }

    /**
     * Tag for the debug log line written in getResponse.
     */
    protected String TAG = DRD50EmvFinalAdviceRequest.class.getSimpleName();
    private static final String METHOD = "payment/finaladvice_datecs_emv";

    public DRD50EmvFinalAdviceRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<PaymentVerification> getResponse(String jsonText)
    {
        Result<PaymentVerification> result = new Result<PaymentVerification>();

        PaymentResult jresult = getResult(jsonText, PaymentResult.class);
        if (jresult != null)
        {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
            // String.valueOf turns a null server message into the text "null" before it is logged.
            Log.d(TAG, String.valueOf(jresult.getMessage()));
        }
        else
            result.setErrorCode(-1);

        return result;
    }

    @Override
    public Result<PaymentVerification> getValue()
    {
        // If sendRequest throws, this empty Result is returned with only the error code set.
        Result<PaymentVerification> result = new Result<PaymentVerification>();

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
