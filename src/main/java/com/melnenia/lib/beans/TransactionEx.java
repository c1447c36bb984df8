package com.melnenia.lib.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One transaction of the list. Jackson binds the fields directly, so the JSON keys match the field
 * names, which are the same as in PaymentVerification. Unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, isGetterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionEx {

    /**
     * Every value, amount included, stays text as sent. There are no setters, so only Jackson
     * fills these fields, and a field missing from the reply stays null.
     */
    private String number;
    private String created;
    private String amount;
    private String operationType;
    private String description;
    private String pan;
    private String cardLabel;
    private String approval;

    public String getNumber() {
        return number;
    }

    public String getCreated() {
        return created;
    }

    public String getAmount() {
        return amount;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getDescription() {
        return description;
    }

    public String getPan() {
        return pan;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public String getApproval() {
        return approval;
    }
}
