/*
 * Wraps NetworkSettingsTable.getAllPreferred as a retrieval transaction: retrieveList builds a
 * table helper from the stored context and returns the preferred rows, while retrieveDispensor
 * always returns null.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class PreferredNetworkListItems implements IDatabaseRetrieveTransaction<NetworkItem>
{
	private static final String _tag = "PreferrerdNetworkListItems";

	private MessageLogger _logger;
	private Context _context;

	public PreferredNetworkListItems( IConnectionContext swarmContext) {
		_logger = swarmContext.getMessageLogger();
		_context = swarmContext.getContext();
	}

	@Override
	public List<NetworkItem> retrieveList(SQLiteDatabase db) {
		// Stays null when db is null, so the caller gets null rather than an empty list.
		// getAllPreferred also returns null on a read failure, while an empty list means no
		// preferred rows.
		List<NetworkItem> networks = null;
		long theThreadId = Thread.currentThread().getId();

		_logger.log(Log.INFO, _tag, "ThreadId " + theThreadId + " initiating transaction to retrieve preferred NetworkItem list");
		if ( db == null ){
			_logger.log(Log.ERROR, "PreferrerdNetworkListItems", "ThreadId " + theThreadId +  " Retrieved database from native store, it was null.");
		}
		else {
			NetworkSettingsTable nst = new NetworkSettingsTable( _context);
			networks = nst.getAllPreferred(db);
		}
		return networks;
	}

	@Override
	public IItemDispensor<NetworkItem> retrieveDispensor(SQLiteDatabase db) {
		return null;
	}

	@Override
	public String getTransactionDescription() {
		return "Retrieval of NetworkItems by PreferrerdNetworkListItems";
	}
}
