// Stand-in for the Facebook SDK 3.x: the HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	/**
	 * The SDK's enum also has DELETE; this stub has only GET and POST.
	 */
	POST
}
