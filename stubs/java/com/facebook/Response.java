// Stand-in for the Facebook SDK 3.x: the answer to one Graph request.
package com.facebook;

public class Response {
	/** What the request read: a GraphUser, a List of GraphUser, or the id of a post; null on error. */
	final Object result;
	private final FacebookRequestError error;

	Response(Object result, FacebookRequestError error) {
		this.result = result;
		this.error = error;
	}

	/**
	 * Null when the request succeeded.
	 */
	public final FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Response{result=" + result + ", error=" + error + "}";
	}
}
