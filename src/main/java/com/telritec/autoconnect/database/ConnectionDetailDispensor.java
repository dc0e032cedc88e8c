/*
 * Looks up connection details by the key a KeyBuilder produces, in a map supplied at construction;
 * an unknown key returns null.
 */
package com.telritec.autoconnect.database;

import java.util.HashMap;

public class ConnectionDetailDispensor implements IItemDispensor<IConnectionDetail> {

	private HashMap<String, IConnectionDetail> _detailsMap;
	
	public ConnectionDetailDispensor(HashMap<String, IConnectionDetail> detailsMap) {
		this._detailsMap = detailsMap;
	}

	@Override
	public IConnectionDetail retrieve(IKeyBuilder item) {
		// build must run before getKey so the key reflects the builder's BSSID and SSID.
		item.build();
		return this._detailsMap.get(item.getKey());
	}

	@Override
	public int size() {
		return this._detailsMap.size();
	}

}
