/*
 * Sets the portal-allowed flag of one network, identified by BSSID and SSID, in the network
 * settings table. It uses the same steps as the ignored-network transaction: look up the row,
 * insert a blank one if absent, then update the flag. The update must touch exactly one row; for
 * example, 2 affected rows throws here but would pass in SetIgnoredNetwork. A null database or a
 * failed insert also throws IllegalStateException.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.MessageLogger;

public class SetPortalAllowedCommand implements IDatabaseTransaction<Void> 
{
    private static final String _tag = "SetPortalAllowedCommand";

	private Context _context;
    private MessageLogger _logger;
    private String _bssid;
    private String _ssid;
    private boolean _value;
    
    /**
     * The context and logger both come from the connection context. The BSSID and SSID are passed
     * to the table lookup unchecked.
     */
    public SetPortalAllowedCommand(IConnectionContext swarmContext, String bssid, String ssid, boolean value)
    {
    	_context = swarmContext.getContext();
    	_logger = swarmContext.getMessageLogger();
    	_bssid = bssid;
    	_ssid = ssid;
    	_value = value;
    }

	@Override
	public void run( SQLiteDatabase database)
	{
		long t = Thread.currentThread().getId();
		_logger.log(Log.DEBUG, _tag, "ThreadId " + t + " insert network setting to set portal allowed to " + _value);
		if ( database == null)
		{
			_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Retrieved database from native store, it was null.  Likely was not open.");
			throw new IllegalStateException("Database should not be null");
		}

		NetworkSettingsTable networkSettingsTable = new NetworkSettingsTable(_context);
		NetworkItem existingItem = networkSettingsTable.get(database, _bssid, _ssid);
		
		if (existingItem == null)
		{
			long rowNumber = networkSettingsTable.insert(database, _bssid, _ssid);
			if (rowNumber == -1)
			{
				throw new IllegalStateException ( "SetPortalAllowedCommand should have been able to insert " + _bssid + "(" + _ssid + ") with allow cp = " + _value);
			}
		}
		
		//we always update, the row may have just been inserted OR it may have already existed
		long affectedRows = networkSettingsTable.updateIsPortalAllowed(database, _bssid, _ssid, _value);
		// Zero rows means the row vanished after the insert, and more than one means the pair is
		// not unique; both abort the transaction.
		if ( affectedRows != 1)
		{
			throw new IllegalStateException ( "SetPortalAllowedCommand should have affected one row " + _bssid + "(" + _ssid + ") with allow cp = " + _value);
		}
	}

	@Override
	public Void getItem( SQLiteDatabase database) 
	{
		//we don't have anything to return
		return null;
	}

	@Override
	public String getTransactionDescription()
	{
		// Only the BSSID and the flag go into the description, so two SSIDs on one BSSID log the
		// same text.
		return "Set IsPortalAllowed " + _value + " on NetworksTable for " + _bssid;
	}
}
