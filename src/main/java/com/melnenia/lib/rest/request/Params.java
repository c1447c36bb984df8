package com.melnenia.lib.rest.request;

import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Parameters of one request, keyed by wire name. Adding a name again replaces its value.
 */
public class Params
{
    private static final String SIG = "sig";

    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * A null value is stored but left out of the signature.
     */
    public void addParam(String name, String value)
    {
        params.put(name, value);
    }

    public HashMap<String, String> getParams()
    {
        return params;
    }

    /**
     * Puts "sig": md5 of key=value pairs in sorted key order, followed by the private key. The old
     * "sig" is left out, so the params can be signed again when a request is replayed. Null values
     * are left out too, as they are not sent.
     */
    public void addSig()
    {
        // Call this after the last addParam. A value changed afterwards leaves sig stale until
        // addSig runs again.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        String sig = "";
        for (String key : keys)
        {
            String value = params.get(key);
            if (key.equals(SIG) || value == null)
                continue;
            // Pairs are joined with no separator, so {amount=100, login=shop} gives
            // "amount=100login=shop" before the key is appended.
            sig += key + "=" + value;
        }

        params.put(SIG, ConvertUtils.md5(sig + Consts.PRIVAT_KEY));
    }
}
