/*
 * Posts the payment/listEx call through BaseRequest and wraps the parsed PaymentsExJResult in a
 * Result. getValue sends the request and maps failures to error codes: a reply that cannot be
 * parsed or a ReaderException gives -1, a ConnectException gives 1, and otherwise the code and
 * message come from the reply itself.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentsExJResult;

/**
 * Transactions list call. Unlike the other requests, the whole parsed reply is handed on as the
 * entity, because TransactionsListRestWrapper casts the entity to PaymentsExJResult.
 */
public class PaymentsExRequest extends BaseRequest
{
    private static final String METHOD = "payment/listEx";

    public PaymentsExRequest(Context context)
    {
        super(context, METHOD, TypeRequest.POST);
    }

    @Override
    protected Result<PaymentsExJResult> getResponse(String jsonText)
    {
        Result<PaymentsExJResult> result = new Result<PaymentsExJResult>();

        PaymentsExJResult jresult = getResult(jsonText, PaymentsExJResult.class);
        if (jresult != null)
        {
            // The entity is set whenever parsing succeeds, even if the reply carries a non-zero
            // error, so callers must check the error code first.
            result.setEntity(jresult);
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        }
        else
            result.setErrorCode(-1);

        return result;
    }

    @Override
    public Result<PaymentsExJResult> getValue()
    {
        // This empty Result is replaced on success; after an exception only errorCode is set, so
        // the entity stays null.
        Result<PaymentsExJResult> result = new Result<PaymentsExJResult>();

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
