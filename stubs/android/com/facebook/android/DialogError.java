// Stand-in for the Facebook SDK's DialogError (sign-in service, not rebuilt).
package com.facebook.android;

public class DialogError extends Exception {

	/**
	 * Takes only a message; the SDK's constructor also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
