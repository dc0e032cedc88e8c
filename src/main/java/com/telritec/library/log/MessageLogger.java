/*
 * Sends log messages both to logcat and, through one Intent per message, to the MessageWriter
 * service, which appends them to a file. A static level shared by all instances filters messages
 * first. The Throwable and Intent overloads break their input into several plain messages, each
 * sent through the String overload.
 */
package com.telritec.library.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MessageLogger {
    /**
     * Messages whose priority is below this shared threshold are dropped. For example, at
     * Log.DEBUG (3) a Log.VERBOSE (2) message is skipped.
     */
    public static int logLevel = Log.VERBOSE;

    public static final String EXTRA_LEVEL = "com.forageworks.lifi.EXTRA_LEVEL";
    public static final String EXTRA_TAG = "com.forageworks.lifi.EXTRA_TAG";
    public static final String EXTRA_MESSAGE = "com.forageworks.lifi.EXTRA_MESSAGE";

    private Context _context = null;
    private boolean _includeThreadId = false;

    public MessageLogger(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        _context = context;
        _includeThreadId = false;
    }

    public MessageLogger(Context context, boolean includeThreadId) {

        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        _context = context;
        _includeThreadId = includeThreadId;
    }

    public void log(int displayPriority, String tag, String message) {

        if (tag == null) {
            throw new IllegalArgumentException("tag should not be null");
        }

        if (message == null) {
            throw new IllegalArgumentException("message should not be null");
        }

        // Filtering happens after the null checks, so null arguments throw even for messages that
        // would be dropped.
        if (displayPriority >= logLevel) {

            if (_includeThreadId == true) {
                long threadId = Thread.currentThread().getId();
                // The thread id is added before both outputs, so logcat and the file carry the
                // same text.
                message = "ThreadId " + threadId + " " + message;
            }

            // Send message to 'logcat'
            Log.println(displayPriority, tag, message);

            // Send message to MessageWriter service to log to appropriate file.
            Intent writer = new Intent(this._context, MessageWriter.class);
            writer.putExtra(EXTRA_LEVEL, displayPriority);
            writer.putExtra(EXTRA_TAG, tag);
            writer.putExtra(EXTRA_MESSAGE, message);
            // Each accepted message starts the service once. The extras carry the level, tag and
            // text for MessageWriter to check.
            this._context.startService(writer);
        } 
    }
    
    public void log(int displayPriority, String tag, Throwable throwable)  { 	
    	
    	 try {
	    	if(throwable.getMessage() != null) {
	    		log(displayPriority, tag, throwable.getMessage());
	    	}
	    	
	    	if(throwable.getCause() != null) {
	    		// Recursing on the cause logs the whole cause chain, each cause followed by its
	    		// own stack frames, before this throwable's frames.
	    		log(displayPriority, tag, throwable.getCause());
	    	}
	    	
	    	if(throwable.getStackTrace() != null && throwable.getStackTrace().length > 0) {
	    		
	    		for(StackTraceElement element : throwable.getStackTrace()) {
	    			// Each stack frame becomes its own message and its own service start.
	    			log(displayPriority, tag, element.toString());
	    		}
	    	}
    	 }
    	 catch(Exception e) {
    		 // Errors here, including a null throwable, are reported to logcat only and never
    		 // thrown.
    		 Log.e("MessageLogger", "exception caught while logging intent");
    	 }
    }
    
    public void log(int displayPriority, String tag, String message, Throwable throwable) {
    	
    	try {
    		
	    	// The plain message goes first. A null tag or message throws here and is caught below,
	    	// so nothing about the throwable is logged.
	    	log(displayPriority, tag, message);
	    	
	    	if(throwable.getMessage() != null) {
	    		log(displayPriority, tag, throwable.getMessage());
	    	}
	    	
	    	if(throwable.getCause() != null) {
	    		log(displayPriority, tag, throwable.getCause());
	    	}
	    	
	    	if(throwable.getStackTrace() != null && throwable.getStackTrace().length > 0) {
	    		
	    		for(StackTraceElement element : throwable.getStackTrace()) {
	    			log(displayPriority, tag, element.toString());
	    		}
	    	}
    	 }
    	 catch(Exception e) {
    		 Log.e("MessageLogger", "exception caught while logging intent");
    	 }     	    	
    }
    
    public void log(int displayPriority, String tag, Intent intent) throws Exception {
    	 
    	 // Unlike the other overloads, this one catches nothing, so a null intent throws.
    	 log(displayPriority, tag, String.format("intent --> action: %s", intent.getAction()));

       	Bundle bundle = intent.getExtras();
    	if(bundle != null) {
    		
	    	for (String key : bundle.keySet()) {
	    		
	    		Object value = bundle.get(key);
	    		if (value == null) {
	    			log(displayPriority, tag, String.format("       --> extra: The value for Key %s is null", key));
	    		}
	    		else {
					 // For a non-null extra, only the value is logged, not its key.
					 log(displayPriority, tag, String.format("       --> extra: %s", value.toString()));
	    		}
			}
    	}
    }

    public static void setLogLevel(int logLevel) {
        MessageLogger.logLevel = logLevel;
    }

    public static int getLogLevel() {
        return logLevel;
    }
}
