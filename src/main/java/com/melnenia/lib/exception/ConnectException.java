/*
 * Marks a failed connection as a checked IOException, with no extra state.
 */
package com.melnenia.lib.exception;

import java.io.IOException;

public class ConnectException extends IOException {
	private static final long serialVersionUID = 4845993474132509471L;

}
