/*
 * Sets the ignored flag of one network, identified by BSSID and SSID, in the network settings
 * table. It reads the existing row, inserts a blank row when none exists, and then always updates
 * the flag, so the row exists and holds the requested value afterwards. A null database, a failed
 * insert or an update that touches no row all throw IllegalStateException.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

public class SetIgnoredNetwork implements IDatabaseTransaction<Void> {

	private static final String _tag = "SetIgnoredNetwork";

	private String _bssid;
	private String _ssid;
	private boolean _ignore;
	private Context _context;
    private MessageLogger _logger;
    
	/**
	 * Unlike the other transactions here, it takes a plain Context and builds its own
	 * MessageLogger instead of using the connection context's logger.
	 */
	public SetIgnoredNetwork(Context context, String bssid, String ssid, boolean ignore)
    {
		_bssid = bssid;
		_ssid = ssid;
		_ignore = ignore;
    	_context = context;
    	_logger = new MessageLogger(context);
    }
    

	@Override
	public void run( SQLiteDatabase database) {
		long t = Thread.currentThread().getId();
		_logger.log(Log.INFO, _tag, "ThreadId " + t + " insert network setting");
		if ( database == null)
		{
			_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Retrieved database from native store, it was null.  Likely was not open.");
			throw new IllegalStateException("Database should not be null");
		}

		NetworkSettingsTable networkSettingsTable = new NetworkSettingsTable(_context);
		// The lookup only decides whether an insert is needed; the existing row's values are not
		// used.
		NetworkItem existingItem = networkSettingsTable.get(database, _bssid, _ssid);
		
		
		if (existingItem == null)
		{
			long rowNumber = networkSettingsTable.insert(database, _bssid, _ssid);
			if (rowNumber == -1)
			{
				throw new IllegalStateException ( "SetIgnoredNetwork should have been able to insert " + _bssid + "(" + _ssid + ") with ignored = " + _ignore);
			}
		}
		
		//we always update, the row may have just been inserted OR it may have already existed
		long affectedRows = networkSettingsTable.updateIgnored(database, _bssid, _ssid, _ignore);
		// Any count of one or more is accepted. SetPortalAllowedCommand instead demands exactly
		// one row.
		if ( affectedRows < 1)
		{
			throw new IllegalStateException ( "SetIgnoredNetwork should have been able to update " + _bssid + "(" + _ssid + ") with ignored = " + _ignore);
		}
		
	}

	@Override
	public Void getItem( SQLiteDatabase database) {
		return null;
	}

	@Override
	public String getTransactionDescription() {
		// The description carries the BSSID, SSID and flag, so log lines can tell different
		// network settings apart.
		return "Set BSSID, SSID " + _bssid +  ", " + _ssid + " Ignored Network to " + _ignore + " in NetworksTable";
	}
}
