package com.melnenia.lib.rest.result;

import com.melnenia.lib.beans.DRD50EmvInitData;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to the DRD50 EMV init call; data carries the EMV session key. The server sends error (0 on
 * success), message and data; fields are bound directly, so their names are the JSON keys.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class DRD50EmvInitResult {
	/**
	 * Stays 0, which reads as success, if the reply has no error key.
	 */
	private int error;

	private String message;

	private DRD50EmvInitData data;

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
	 * @return the data
	 */
	public DRD50EmvInitData getData() {
		// Null when data is missing or null in the reply.
		return data;
	}

}
