package com.ixrovia;

/**
 * Thrown by ConnectionUtil when a request can't be made or the server doesn't answer with success.
 */
public class CustomException extends Exception {

	public CustomException(String message, Throwable cause) {
		super(message, cause);
	}
}
