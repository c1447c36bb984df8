package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;

/**
 * QPOS magnetic stripe payment call, sent with POST and parsed into a PaymentVerification.
 */
public class QPOSMsrPaymentRequest extends BaseRequest
{
    private static final String METHOD = "payment/process_dspread_msr";

    public QPOSMsrPaymentRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<PaymentVerification> getResponse(String jsonText)
    {
        Result<PaymentVerification> result = new Result<PaymentVerification>();

        // A null here means the body could not be parsed; that case becomes error -1 below.
        PaymentResult jresult = getResult(jsonText, PaymentResult.class);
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
    public Result<PaymentVerification> getValue()
    {
        Result<PaymentVerification> result = new Result<PaymentVerification>();

        try
        {
            String json = sendRequest();
            result = getResponse(json);
        }
        catch (ReaderException e)
        {
            e.printStackTrace();
            // Reader errors map to -1, and connection errors map to 1.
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
