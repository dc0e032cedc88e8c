/*
 * Base IntentService that appends text to a named file in the app's external files directory. It
 * writes the subclass's header first when the file is new. Subclasses supply onHandleIntent and
 * getHeader and call logMessage.
 */
package com.telritec.library.log;

import android.app.IntentService;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class LogWritingIntentService extends IntentService {
	
	private static Object streamLock = new Object();
	protected static String _tag = "IntentServiceLogWriter";
	
	public LogWritingIntentService(String name) {
		super(name);		
	}
	
	protected abstract String getHeader();
	
    protected void logMessage(String filename, String message) {
 	   
 	   // When external storage is not mounted, the message is dropped after a warning.
 	   if (getExternalMemoryWriteable()) {
 		   
 		   FileOutputStream outputStream = null;
 		   try {
        	 	
        	 	File file = new File(getExternalFilesDir(null), filename);
        	 	// createNewFile returns true only if the file did not exist yet, and that decides
        	 	// whether the header is written.
        	 	boolean flagWriteHeader = file.createNewFile();
        	 	
        	 	// Lock synchronized block and open the output stream             
        	 	synchronized (streamLock) {
        	 		 // streamLock is static, so appends from every instance of every subclass in
        	 		 // the process are serialized and their lines do not interleave.
        	 		 outputStream = new FileOutputStream(file, true);
        	 		
        	 		 if (flagWriteHeader == true) {
                 		outputStream.write(getHeader().getBytes());
                 	}
                 	
        	 		 outputStream.write(message.getBytes());
        	 	}
        }          
        catch (FileNotFoundException e) {
        	Log.e(_tag, "file cannot be opened for writing");
        } 
        catch (Exception e) {
        	// Failures are logged and swallowed; logMessage never throws, and the stream is closed
        	// in finally.
        	Log.e(_tag, "Unhandled exception in LogWritingIntentService", e);
        }   
		finally {
			if (outputStream != null) { 
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(_tag, "exception closing output stream");		}
			}
        }
 	   }
    }
    
    private boolean getExternalMemoryWriteable() {
    	
   	 boolean state = false;
   	 String externalStorageState = Environment.getExternalStorageState();
   	 
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
             state = true;
        }
        else {
        	Log.w(_tag, "Storage is not mounted for write");
        }
        
        return state;
   }	
}
