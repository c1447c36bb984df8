package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to the DRD50 EMV init call. msg goes back to the reader, esk is the EMV session key sent
 * with the following payment, refund or advice. Jackson binds the fields directly.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, isGetterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DRD50EmvInitData {

    /**
     * Both fields stay null when the reply lacks the key, since neither missing nor unknown keys
     * raise an error.
     */
    private String msg;
    private String esk;

    public String getMsg() {
        return msg;
    }

    public String getEsk() {
        return esk;
    }
}
