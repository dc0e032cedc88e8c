/*
 * Writes a batch of NetworkItem settings into the networks table. For each item, run makes sure a
 * row for its BSSID and SSID exists, then applies each flag that is not BEnum.Unknown. The map
 * keys are never read; only the values matter. Nothing happens for a null or empty map.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;

import java.util.Map;

public class PropagateNetworkListAttributes implements IDatabaseTransaction<Void> {
	private static final String _tag = "PropagateNetworkListAttributes";

	private MessageLogger _logger;
	private Context _context;
	private Map<String, NetworkItem>_map;

	public PropagateNetworkListAttributes(Context appContext, Map<String, NetworkItem> updateList) {
		_context = appContext;
		_map = updateList;

		_logger = new MessageLogger( _context, true);
	}

	@Override
	public Void getItem( SQLiteDatabase db) {
		return null;
	}

	@Override
	public void run(SQLiteDatabase sqLiteDb) {
		if ( _map != null && _map.size() != 0) {
			_logger.log(Log.DEBUG, _tag, "Propagate " + _map.size() + " newtork items to the database");
			NetworkSettingsTable nst = new NetworkSettingsTable(_context);
			for (Map.Entry<String, NetworkItem> e : _map.entrySet()) {
				NetworkItem item = e.getValue();
				_logger.log(Log.DEBUG, _tag, "item is ignored " + item.IsIgnored + ", is portal allowed " + item.IsPortalAllowed + ", is preferred network" + item.IsPreferred);
				// insert is called only for a missing pair, because inserting over an existing
				// pair would reset all of its flags to Unknown.
				NetworkItem selectItem = nst.get(sqLiteDb, item.BSSID, item.SSID);
				if (selectItem == null) {
					nst.insert( sqLiteDb, item.BSSID, item.SSID);
				}

				// The three updates run in this order, so preferred wins a conflict. An item with
				// IsIgnored True and IsPreferred True first sets ignored and clears preferred,
				// then sets preferred and clears ignored, leaving only preferred set.
				if ( item.IsIgnored != BEnum.Unknown ) {
					nst.updateIgnored(sqLiteDb, item.BSSID, item.SSID, item.IsIgnored);
				}
				if ( item.IsPortalAllowed != BEnum.Unknown) {
					nst.updateIsPortalAllowed(sqLiteDb, item.BSSID, item.SSID, item.IsPortalAllowed);
				}
				if ( item.IsPreferred != BEnum.Unknown) {
					nst.updateIsPreferred(sqLiteDb, item.BSSID, item.SSID, item.IsPreferred);
				}

			}
		}
	}

	@Override
	public String getTransactionDescription() {
		return "Propagate NetworkItem attributes to associated Scan Results";
	}
}
