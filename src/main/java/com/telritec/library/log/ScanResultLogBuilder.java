/*
 * Formats an AccessPoint as one tab-separated line under the five-column ScanResult Header. The
 * Capabilities column takes the access point's security string.
 */
package com.telritec.library.log;

import com.telritec.library.entity.AccessPoint;

public class ScanResultLogBuilder implements ILogBuilder {

     public static String Header = "ScanResult: SSID\tBSSID\tCapabilities\tFrequency\tLevel";
	
     private AccessPoint _ap;
     private String _header;
     private String _entry;
 
     public ScanResultLogBuilder(AccessPoint ap) {
 		
 		// Because the entry starts empty, getLogEntry returns an empty string rather than null
 		// before buildLogEntry runs.
 		this._entry = "";
 		this._ap = ap; 		
 	}
     
     
     public void buildHeader() {
 		
 	    this._header = ScanResultLogBuilder.Header;
 	}
 	
 	public String getHeader() {
 	 
 	   return this._header;		
 	}
     
 	public void buildLogEntry() throws LogBuilderException {
 		
 		try {
 				
 			if (_ap == null) {
 				// Four tabs give five empty columns for a missing access point.
 				_entry = "\t\t\t\t";
 			}
 			else if (_ap != null) {
 				
 				_entry = this._ap.getSSID() + "\t" +
 						     this._ap.getBSSID() + "\t" + 
 						     this._ap.getSecurity() + "\t" +
 						     this._ap.getFrequency() + "\t" + 
 				             this._ap.getRssi();
 			}
 		}
 		catch(Exception ex) {
 			 throw new LogBuilderException("ScanResultLogBuilder unable to build log entry", ex);
 		}
 	}
     
 	public String getLogEntry() {
 		return _entry;		
 	}	
}
