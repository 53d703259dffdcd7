package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which is not rebuilt here: each call the plugin makes
 * is logged with what it got.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation)
	{
		Log.i(TAG, "setReportLocation " + reportLocation);
	}

	public static void setContinueSessionMillis(long millis)
	{
		Log.i(TAG, "setContinueSessionMillis " + millis);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}
}
