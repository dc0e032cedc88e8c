/*
 * Formats an Android Location as one tab-separated line that matches the seven-column Header:
 * latitude, longitude, bearing, provider, accuracy, altitude and speed.
 */
package com.telritec.library.log;

import android.location.Location;

public class LocationLogBuilder implements ILogBuilder {

     public static String Header = "Location: Latitude\tLongitude\tBearing\t" +
                                                                 "Provider\tAccuracy\tAltitude\t" + 
                                                                 "Speed";
	
	private Location _location;
	private String _header;
	private String _entry;
	
	public LocationLogBuilder(Location location) {
		
		this._location = location;
	}
	
	public void buildHeader() {
	
		this._header = LocationLogBuilder.Header;
	}
	
	/**
	 * Returns null until buildHeader has run.
	 */
	public String getHeader() {
		
		return this._header;		
	}
	
	public void buildLogEntry() throws LogBuilderException {
	
		try {
			
			if (this._location == null) {
				// Six tabs give seven empty columns, so a missing location stays aligned with
				// Header.
				this._entry = "\t\t\t\t\t\t";
			}
			else {			
				this._entry = this._location.getLatitude() + "\t" +
						                this._location.getLongitude() + "\t" +
						                this._location.getBearing() + "\t" + 
						                this._location.getProvider() + "\t" +
				                        this._location.getAccuracy() + "\t" +
				                        this._location.getAltitude() + "\t" + 
				                        this._location.getSpeed(); 
			} 
		}
		catch(Exception ex) {
			// Any failure is wrapped, so callers only have to handle LogBuilderException.
			throw new LogBuilderException("LogBuilderException unable to build log entry", ex);
		}
	}
	
	public String getLogEntry() {
		return _entry;		
	}
}
