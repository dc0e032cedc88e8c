/*
 * Deletes every stored row behind a batch of scan result events as one database transaction. For
 * each event it removes the scan detail rows first, then the event detail row, then the event's
 * location row unless it holds the reserved no-location id. A row that matches nothing is logged
 * and the loop goes on, so one missing row does not stop the rest of the batch. Only a null
 * database makes run throw.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class RemoveListOfScanResults implements IDatabaseTransaction<Void>
{

	private static final String _tag = "RemoveListOfScanResults"; 
	private MessageLogger _logger;
	private Context _context;
	/**
	 * Each event is expected to carry its scan items, its event detail id and a non-null location
	 * detail, since run reads all three without null checks.
	 */
	private List<IScanResultEvent> _scanResultEvents;

	public RemoveListOfScanResults(IConnectionContext swarmContext, List<IScanResultEvent> scanResultEvents)
    {
    	_logger = swarmContext.getMessageLogger();
    	_context = swarmContext.getContext();
    	_scanResultEvents = scanResultEvents;
    }

	@Override
	public void run(SQLiteDatabase database) 
	{
		long t = Thread.currentThread().getId();
		_logger.log(Log.INFO, _tag, "ThreadId " + t + " initiating transaction to delete " + _scanResultEvents.size() + " scan results");

		// A null database is logged and then rethrown as IllegalStateException, so the caller sees
		// the failure rather than a silent no-op.
		if ( database == null)
		{
			_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Retrieved database from native store, it was null.  Likely was not open.");
			throw new IllegalStateException("Database should not be null");
		}
		else
		{
			// The table helpers are built once and reused for every event in the batch.
			ScanDetailTable sdt = new ScanDetailTable(_context);
			EventDetailTable edt = new EventDetailTable(_context);
			LocationDetailTable ldt = new LocationDetailTable(_context);
			
		    //for every scan result: delete the scan detail, event detail and location detail
			for(IScanResultEvent scanResultEvent : _scanResultEvents)
			{
				// Scan rows go before their event row because scanDetail declares a foreign key to
				// eventDetail; for an event with 3 items this makes 3 scan deletes, then 1 event
				// delete, then at most 1 location delete.
				for(IScanResultItem item : scanResultEvent.getScanResults())
				{
					if (sdt.delete(database, item) == 0)
						_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Unable to delete scanResultItem " +item.getEventDetailId() + "." + item.getBSSId() + "." + item.getSSId());
				}
				
				if (edt.delete(database, scanResultEvent.getEventDetailId()) == 0)
					_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Unable to delete scan detail " +scanResultEvent.getEventDetailId());
				
				try
				{
					// location 1 is never removed; a location still used by another event fails to delete
					if (scanResultEvent.getLocationDetail().getLocationId() != LocationDetailTable.NoLocationId && ldt.delete(database, scanResultEvent.getLocationDetail()) == 0)
						_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Unable to delete location " +scanResultEvent.getEventDetailId());
				}
				catch(Exception ex)
				{
					// Any exception from the location delete is swallowed at verbose level, so a
					// shared location never aborts the remaining events.
					_logger.log(Log.VERBOSE, _tag, "The location we are tryign to remove is associated with another event: " + scanResultEvent.getLocationDetail().getLocationId());
				}
			}

		}		
	}

	@Override
	public String getTransactionDescription() 
	{
		return _tag;
	}

	/**
	 * Nothing is read back; the transaction exists only for its deletes.
	 */
	@Override
	public Void getItem( SQLiteDatabase database) 
	{
		return null;
	}

}
