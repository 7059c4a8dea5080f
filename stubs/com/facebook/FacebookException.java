/*
 * Stand-in for the Facebook SDK (sign-in service): the error type its dialogs report.
 */
package com.facebook;

/**
 * Only the message constructor exists in this stub.
 */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
