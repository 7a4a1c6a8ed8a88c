package com.facebook.android;

/** Stand-in for the Facebook SDK's error of a dialog or sign-in that did not complete. */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
