/*
 * Checked exception that carries a message and an underlying cause.
 */
package com.obtaren.ssl;

public class InitRetryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitRetryException(String message, Throwable cause) {
		super(message, cause);
	}

}
