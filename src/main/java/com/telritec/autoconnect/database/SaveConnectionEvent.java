/*
 * Stores one connection event, tagged with the last location known to SwarmLocationManager,
 * through ConnectionEventTable. Unlike the delete transactions here, a null database is only
 * logged and run returns without throwing. A null connection detail is a programming error and
 * throws. An insert that returns -1 is logged and not rethrown, so callers cannot tell that the
 * save failed.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.autoconnect.location.LocationException;
import com.telritec.autoconnect.location.SwarmLocationManager;
import com.telritec.library.log.MessageLogger;

public class SaveConnectionEvent implements IDatabaseTransaction<Void>
{

	private static final String _tag = "SaveConnectionEvent"; 
	private MessageLogger _logger;
	private Context _context;
	private IConnectionDetail _connectionDetail;

	public SaveConnectionEvent(IConnectionContext swarmContext, IConnectionDetail connectionDetail) 
	{
    	_logger = swarmContext.getMessageLogger();
    	_context = swarmContext.getContext();
    	_connectionDetail = connectionDetail;
	}

	@Override
	public void run(SQLiteDatabase database) 
	{
		long t = Thread.currentThread().getId();
		_logger.log(Log.INFO, _tag, "ThreadId " + t + " initiating transaction to save connection event");
		if ( database == null)
		{
			_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Retrieved database from native store, it was null.");
		} else {

			ConnectionEventTable table = new ConnectionEventTable(_context);
			// This check sits after the null-database branch, so with a null database a missing
			// connection detail goes unreported.
			if (_connectionDetail == null) {
				throw new IllegalStateException ("We can't save a connection event without a connection detail");
			}
			
			// The location comes from getLocation and may be null, so insertConnection receives
			// null whenever no fix is available.
			long rowId = table.insertConnection(database, _connectionDetail, getLocation());
			if (  rowId == -1)
			{
				_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Could not insert the Connection Event");
			}
		}
	}

	/**
	 * A LocationException is printed and swallowed, and null is returned in its place, so a
	 * location failure never stops the connection event from being saved.
	 */
	private LocationDetail getLocation() {
		LocationDetail lastLocation = null;
		try {
			lastLocation = SwarmLocationManager.Instance.getLastLocation();
		} catch (LocationException e) {
			e.printStackTrace();
		}
		return lastLocation ;
	}

	@Override
	public String getTransactionDescription() 
	{
		return _tag;
	}

	@Override
	public Void getItem( SQLiteDatabase database) 
	{
		return null;
	}

}
