/*
 * A checked IOException for reader errors; its toString always returns one fixed text.
 */
package com.melnenia.lib.exception;

import java.io.IOException;

public class ReaderException extends IOException {
	private static final long serialVersionUID = -8711825837706062627L;

	public String toString() {
		return "Error read";
	}
}
