package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melnenia.lib.beans.TransactionEx;

import java.util.List;

/**
 * Reply to the transactions list call. The server sends error (0 on success), message and data,
 * the list of transactions; fields are bound directly, so their names are the JSON keys.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentsExJResult {
	/**
	 * A missing error key leaves 0, the success code, with data null.
	 */
	private int error;

	private String message;

	/**
	 * This field's name sets the JSON key, not getPayments, because getters are off for
	 * auto-detection.
	 */
	private List<TransactionEx> data;

	/**
	 * @return the error
	 */
	public int getError() {
		return error;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the transactions, null when the reply has no data
	 */
	public List<TransactionEx> getPayments() {
		return data;
	}

}
