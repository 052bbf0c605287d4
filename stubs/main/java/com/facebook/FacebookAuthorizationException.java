/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookAuthorizationException: a sign-in the
 * service refused.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
