/*
 * Stand-in for the Facebook SDK's GraphResponse: the outcome of a stand-in Graph request, with
 * its error, or null when it succeeded.
 */
package com.facebook;

public class GraphResponse {
	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
