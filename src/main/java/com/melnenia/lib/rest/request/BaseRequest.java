/*
 * Holds the shared machinery for every REST request: the method path, the HTTP verb and a Params
 * collection that callers fill before sending. sendRequest signs the params and then sends them,
 * either in the URL for GET or as a JSON body for POST, and returns the raw reply text. getResult
 * parses that text with Jackson into a given result class. Subclasses implement getValue and
 * getResponse to chain these steps and map the parsed reply to a Result.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.json.JSONText;
import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.NetUtils;

import java.io.IOException;

public abstract class BaseRequest
{
    /**
     * Path under the server base URL, such as "auth/login". It is passed to NetUtils to build the
     * address.
     */
    protected String method;
    /**
     * Parameters to send. This object is created empty in the constructor and is replaced as a
     * whole by setParams.
     */
    protected Params params;
    protected Context context;
    /**
     * Decides in sendRequest whether params go into the query string or into a JSON body.
     */
    protected TypeRequest typeRequest;

    public enum TypeRequest
    {
        GET, POST
    }

    /**
     * Parameter names shared by the request subclasses. These are the keys that callers pass to
     * addParam.
     */
    public static final String SESSION = "session_key";
    public static final String EMV_SESSION = "esk";
    public static final String DATA = "encrypted_data";
    public static final String DATE = "date";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String AMOUNT = "amount";
    public static final String DISCOUNT = "discount";
    public static final String CURRENCY = "currency";
    public static final String DESCRIPTION = "description";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String SIGN = "sign";
    public static final String IMEI = "imei";
    public static final String UUID = "uuid";
    public static final String INN = "recipient_inn";
    public static final String ADD_FIELDS = "add_fields";
    public static final String PURCHASE = "purchase";
    public static final String LEN = "len";
    public static final String OFFSET = "offset";
    public static final String NUMBER = "number";
    public static final String FALLBACK = "fb";
    public static final String KCV = "kcv";
    public static final String MSG = "msg";
    public static final String KEY = "key";
    public static final String OPERATION_TYPE = "operation_type";
    public static final String TERM_ID = "term_id";
    public static final String APP_VERSION = "app_version";
    public static final String OS = "os";
    public static final String DOL = "dol";
    public static final String DID = "did";
    public static final String Q = "q";
    public static final String TZ = "tz";
    public static final String WITHOUT_REFUNDS = "withoutRefunds";

    /**
     * Only stores the context, path and verb; no network work happens until getValue or
     * sendRequest is called.
     */
    public BaseRequest(Context context, String method, TypeRequest typeRequest)
    {
        this.context = context;
        this.method = method;
        this.typeRequest = typeRequest;
        // Default params
        params = new Params();
    }

    public Params getParams()
    {
        return params;
    }

    /**
     * Each subclass returns a concrete Result type here. The type parameter is not checked, so a
     * caller must ask for the type the subclass produces.
     */
    public abstract <T> Result<T> getValue();

    /**
     * Uses Consts.TIME_OUT as the timeout.
     */
    protected String sendRequest() throws ReaderException, ConnectException
    {
        return sendRequest(Consts.TIME_OUT);
    }

    /**
     * Throws ReaderException or ConnectException instead of returning an error value. The getValue
     * methods of the subclasses turn these into error codes -1 and 1.
     */
    protected String sendRequest(int timeOut) throws ReaderException, ConnectException
    {
        String jsonResult = "";

        // Runs before the params are read for sending, so whatever addSig adds goes out with this
        // request. Params added after this call are not sent.
        params.addSig();

        // The timeOut argument is passed only on the POST path. The GET path calls NetUtils.get
        // with the URL alone.
        switch (typeRequest)
        {
            case GET:
                Uri uri = NetUtils.createGetUrl(context, method, params.getParams());
                jsonResult = NetUtils.get(uri.toString());
                break;
            case POST:
                uri = NetUtils.createUrlPath(context, method).build();
                String jsonParams = JSONText.createJsonText(params.getParams());
                jsonResult = NetUtils.post(uri.toString(), jsonParams, timeOut);
                break;
        }

        return jsonResult;
    }

    protected abstract <T> Result<T> getResponse(String jsonText);

    /**
     * Builds a new ObjectMapper for each call. Any parse, mapping or I/O failure is printed and
     * turns into a null return, which the subclasses read as error code -1.
     */
    protected <T> T getResult(String jsonText, Class<T> valueType)
    {
        try
        {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(jsonText, valueType);
        }
        catch (JsonParseException e)
        {
            e.printStackTrace();
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public void addParam(String name, String value)
    {
        params.addParam(name, value);
    }

    /**
     * Swaps in a whole new Params object, so any values added earlier through addParam are
     * dropped.
     */
    public void setParams(Params params)
    {
        this.params = params;
    }

    public String getMethod()
    {
        return method;
    }
}
