// Stand-in for the Facebook SDK 3.x: the error of a failed Graph request.
package com.facebook;

public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The error as an exception; the SDK's own FacebookException is a RuntimeException too.
	 */
	public RuntimeException getException() {
		return new RuntimeException(errorMessage);
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
