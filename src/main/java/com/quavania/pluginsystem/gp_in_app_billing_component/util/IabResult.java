package com.quavania.pluginsystem.gp_in_app_billing_component.util;

/** The answer of a billing operation: the service's response code (0 is success) or one of IabHelper's own. */
public class IabResult {
	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	/**
	 * Only 0 is success. Every other code, including IabHelper's negative ones, is a failure.
	 */
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return mMessage + " (response " + mResponse + ")"; }
}
