/*
 * Formats an Android NetworkInfo as one tab-separated line that matches the ten-column Header.
 * Util helpers produce the state, extra info and reason columns, and NetworkInfo's own getters
 * fill the rest. The header and entry are built on demand and read back through getters.
 */
package com.telritec.library.log;

import android.net.NetworkInfo;

public class NetworkInfoLogBuilder implements ILogBuilder {

    public static String Header = "NetworkInfo: Detailed State\tCourse State\tExtra Info\t" +
                                                                 "Reason\tSubtype\tAvailable\t" +
                                                                 "Connected\tConnected or Connecting\t" +
    			                                                 "FailOver\tRoaming";

	private NetworkInfo _networkInfo;
	private String _header;
	private String _entry;
	
	public NetworkInfoLogBuilder(NetworkInfo networkInfo) {		
		this._networkInfo = networkInfo;
	}
	
	public void buildHeader() {	
		this._header = NetworkInfoLogBuilder.Header;
	}
	
	
	/**
	 * Returns null until buildHeader runs.
	 */
	public String getHeader() {	
		return this._header;
	}
	

	public void buildLogEntry() throws LogBuilderException {
		
		try {
			
		if (this._networkInfo == null) {
			// Nine tabs give ten empty columns, keeping a missing NetworkInfo aligned with Header.
			this._entry = "\t" +
						       "\t" + 
					           "\t" +
					           "\t" + 
			                   "\t" + 
			                   "\t" +
	                           "\t" +
	                           "\t" + 
	                           "\t";
		}	       
		else {
			// Boolean columns are written as the words true and false.
			this._entry = Util.getDetailedState(this._networkInfo.getDetailedState()) + "\t" +
						       Util.getCoarseGrainedState(this._networkInfo) + "\t" + 
					           Util.getExtraInfo(this._networkInfo) + "\t" +
					           Util.getReason(this._networkInfo) + "\t" + 
			                   this._networkInfo.getSubtypeName() + "\t" +
			                   this._networkInfo.isAvailable() + "\t" +
	                           this._networkInfo.isConnected() + "\t" + 
	                           this._networkInfo.isConnectedOrConnecting() + "\t" + 
	                           this._networkInfo.isFailover() + "\t" +
	                           this._networkInfo.isRoaming();
		}
		
		}
		catch(Exception ex) {
			
			// Failures from the Util helpers or the NetworkInfo getters are wrapped into
			// LogBuilderException.
			throw new LogBuilderException("NetworkInfoLogBuilder encountered an error", ex);
		}
	}
	
    public String getLogEntry() {	
		return this._entry;
	}		
}
