/*
 * Receiving end of MessageLogger. For each Intent it checks the level, tag and message extras,
 * then appends one line to Log.txt. The line holds a GMT timestamp, a level label, the tag and the
 * message, separated by tabs and ended by CRLF.
 */
package com.telritec.library.log;

import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MessageWriter extends LogWritingIntentService {

	public static final String FILE_NAME = "Log.txt";
	public static final String FILE_HEADER = "# Swarm log \r\n";
	
	private static final String _tag = "MessageWriter";
	
	public MessageWriter() {
		super("MessageWriter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null) {
			// Missing extras throw instead of writing a partial line.
			throw new IllegalArgumentException("intent should not be null");
		}
 	      
		if(intent.hasExtra(MessageLogger.EXTRA_LEVEL) == false) {
			throw new IllegalArgumentException("message has no level");
		}
        
		if(intent.hasExtra(MessageLogger.EXTRA_TAG) == false) {
			throw new IllegalArgumentException("message has no tag");
		}
		
		if(intent.hasExtra(MessageLogger.EXTRA_MESSAGE) == false) {
			throw new IllegalArgumentException("message has no message");
		}
		
		// Timestamps are written in GMT
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));		
		// The pattern gives millisecond precision, and the formatter uses the GMT zone so the text
		// matches the calendar.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		dateFormat.setTimeZone(cal.getTimeZone());
		String message = dateFormat.format(cal.getTime());
		
		// Add level label
		int level = intent.getIntExtra(MessageLogger.EXTRA_LEVEL, Log.DEBUG);
		// Log.ASSERT and unknown levels add no label column, so their lines have one field fewer
		// than the rest.
		switch (level) {
		case Log.VERBOSE:
			message += "\tVERBOSE";
			break;
		case Log.DEBUG:
			message += "\tDEBUG";
			break;
		case Log.INFO:
			message += "\tINFO";
			break;
		case Log.WARN:
			message += "\tWARN";
			break;
		case Log.ERROR:
			message += "\tERROR";
			break;
		case Log.ASSERT:
		default:
			break;
		}
		
		// A tag or message that is not a String reads as null and is written as the text null.
		message += "\t" + intent.getStringExtra(MessageLogger.EXTRA_TAG);
		message += "\t" + intent.getStringExtra(MessageLogger.EXTRA_MESSAGE) + "\r\n";
		
		// log the message
		this.logMessage(FILE_NAME, message);               
	}

	protected String getHeader() {
		// An empty header means a new log file starts directly with its first message line.
		return "";  // Text Header is Not Presently Supported
	}
}
