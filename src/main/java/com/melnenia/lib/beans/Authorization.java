package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Data of a login reply. Jackson binds the field directly, so its name is the JSON key, the same
 * that the requests send the key under.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, isGetterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Authorization {

    /**
     * The underscore name is the JSON key, so renaming the field would stop the key from binding.
     * The getter is hidden from Jackson.
     */
    private String session_key;

    public String getSessionKey() {
        return session_key;
    }
}
