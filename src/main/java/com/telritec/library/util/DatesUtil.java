package com.telritec.library.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Compares the date texts that LiFiNativeStore.getDateTime writes.
 */
public class DatesUtil
{
	/**
	 * Positive when b is later than a, zero when they are equal, negative when b is earlier.
	 * Throws when either text can't be parsed.
	 */
	@SuppressLint("SimpleDateFormat")
	public static int Compare(String a, String b) throws ParseException
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.parse(b).compareTo(dateFormat.parse(a));
	}
}
