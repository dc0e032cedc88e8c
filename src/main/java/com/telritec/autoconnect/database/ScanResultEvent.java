/*
 * Adds a list of scan result items to an event detail; the list is stored and returned as given,
 * so callers share it.
 */
package com.telritec.autoconnect.database;

import com.telritec.library.entity.IScanResultItem;

import java.util.List;

public class ScanResultEvent extends EventDetail implements IScanResultEvent 
{
	private List<IScanResultItem> _scanResults;
	
	@Override
	public List<IScanResultItem> getScanResults() {
		return _scanResults;
	}

	@Override
	public void setScanResults(List<IScanResultItem> scanResults) {
		_scanResults = scanResults;
	}	
}
