/*
 * Wraps one ILogBuilder, chosen by the constructor overload. It exposes the builder's header, a
 * freshly built entry, and a cached run of tabs that matches the header's column separators.
 */
package com.telritec.library.log;

import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telritec.library.entity.AccessPoint;

public class LoggerMarshal {
	
	private ILogBuilder _logBuilder;
	private String _tabs;
	
	public LoggerMarshal(NetworkInfo networkInfo) {
		this._logBuilder = new NetworkInfoLogBuilder(networkInfo);		
	}
	
	public LoggerMarshal(WifiInfo wifiInfo, WifiManager wifiMngr) {
		this._logBuilder = new WifiInfoLogBuilder(wifiInfo, wifiMngr);
	}
	
	public LoggerMarshal(Location location) {
		this._logBuilder = new LocationLogBuilder(location);
	}
	
	public LoggerMarshal(AccessPoint ap) {
		this._logBuilder = new ScanResultLogBuilder(ap);
	}
	
	public String getHeader() {
		
		_logBuilder.buildHeader();
		return _logBuilder.getHeader();
	}
	
	public String getLogEntry() throws LogBuilderException {
		
		// The entry is rebuilt on every call, so it reflects the wrapped object's current values.
		_logBuilder.buildLogEntry();
		return _logBuilder.getLogEntry();
	}
	
	public String getTabs() throws LogBuilderException {
		
		if(_tabs == null) {
			// The tab run is computed from the header once and cached for later calls.
			_tabs = getTabs(this.getHeader());
		}		
		
		return(_tabs);
	}
	
	/**
	 * Copies each tab of header in order. For example, the ScanResult header has four tabs, so the
	 * result is four tabs. When no tab remains, j is -1 and the loop just runs to the end.
	 */
	private String getTabs(String header) throws LogBuilderException{
		
		try {
			String tabs = "";
			int i, j;
			for(i = 0; i < header.length(); i++) {
				j = header.indexOf("\t", i);
				if (j >= 0) {
					tabs += header.substring(j, j+1);
					i = j;
				}
			}
			
			return tabs;
		}
		catch(Exception ex) {
			throw new LogBuilderException("Undable to parse header: " + header, ex);
		}
	}
}
