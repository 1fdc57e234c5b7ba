package com.fensatia.sdk.internal;

import java.io.IOException;

public final class CodedIOException extends IOException {

	/**
	 * Code designating error type.
	 */
	protected final int errorCode;

	/**
	 * Constructs full exception object with error code and message.
	 */
	public CodedIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Provide description of exception contents.
	 */
	public String toString() {
		// Code 7 with message "timeout" gives the class name, then ": 7; timeout"; without a
		// message, only the code follows the class name.
		String result = getClass().getName() + ": " + errorCode;
		String message = getMessage();
		return message == null ? result : result + "; " + message;
	}

}
