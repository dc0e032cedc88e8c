package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash-reporting SDK, which no registry serves. It reports nothing:
 * sessions, transactions and events only go to logcat when logging is enabled.
 */
public final class Mint
{
	private static final String TAG = "Mint";
	private static boolean logging = false;

	public static void initAndStartSession(Context context, String apiKey)
	{
	}

	public static void enableLogging(boolean enable)
	{
		logging = enable;
	}

	public static void setLogging(String filter)
	{
	}

	public static void transactionStart(String name)
	{
		log("transactionStart " + name);
	}

	public static void transactionStop(String name)
	{
		log("transactionStop " + name);
	}

	public static void transactionCancel(String name, String reason)
	{
		log("transactionCancel " + name + ": " + reason);
	}

	public static void logEvent(String event)
	{
		log("logEvent " + event);
	}

	private static void log(String message)
	{
		if (logging)
		{
			Log.d(TAG, message);
		}
	}
}
