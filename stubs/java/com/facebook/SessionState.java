// Stand-in for the Facebook SDK 3.x: the states a Session goes through. Only the states that the
// app names or that the stand-in's Session reaches.
package com.facebook;

/**
 * Lacks the SDK's OPENING state.
 */
public enum SessionState {
	/** New, with no cached token. */
	CREATED,
	/** New, with a token loaded from the cache; opening needs no login. */
	CREATED_TOKEN_LOADED,
	OPENED,
	/** Still open, after new permissions were granted. */
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
