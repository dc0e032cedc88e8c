/*
 * Owns the scanDetail table, which holds one row per access point seen in a scan event, keyed by
 * BSSID, SSID and event id. Static members create, drop and rebuild the schema and turn a platform
 * ScanResult into an item. Instance methods insert, delete and read single rows. Each instance
 * logs through its own MessageLogger. createScanResultItem leaves the item's event id unset, so
 * the event id must be supplied to insert or set before delete or retrieve.
 */
package com.telritec.autoconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Log;

import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

public class ScanDetailTable 
{
	public static final String TABLE = "scanDetail";
	public static final String COLUMN_EVENTID = "eventID";
	public static final String COLUMN_BSSID = "bssid";
	public static final String COLUMN_SSID = "ssid";
	public static final String COLUMN_CAPABILITIES = "capabilities";
	public static final String COLUMN_RSSI = "rssi";
	public static final String COLUMN_FREQUENCY = "frequency";

	/**
	 * The composite primary key allows at most one row per (bssid, ssid, eventID) triple, so a
	 * repeat insert of the same triple fails. The foreign key ties each row to an eventDetail row.
	 */
	private static final String DATABASE_CREATE = "create table " +
			TABLE + "(" +
			COLUMN_EVENTID + " integer," +
			COLUMN_BSSID + " text not null," +
			COLUMN_SSID + " text not null," +
			COLUMN_CAPABILITIES + " text not null," +
			COLUMN_RSSI + " integer," +
			COLUMN_FREQUENCY + " integer," +
			"primary key (" + COLUMN_BSSID + ", " + COLUMN_SSID + ", " + COLUMN_EVENTID + ")" +
			",foreign key(" + COLUMN_EVENTID + ") " +
			"references eventDetail(eventID)" +
			")";

	private static final String _tag = "ScanDetailTable";
    private MessageLogger _logger;
	
	public ScanDetailTable(Context context)
	{
		_logger = new MessageLogger(context);
	}

	public static void create(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The version numbers are ignored: every upgrade drops the table and recreates it empty, so
	 * all stored scan rows are lost.
	 */
	public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		drop(database);
		create(database);
	}

	public static void drop(SQLiteDatabase db) 
	{
        db.execSQL("DROP TABLE IF EXISTS " + ScanDetailTable.TABLE);
	}

	/**
	 * Copies capabilities, frequency, BSSID, SSID and signal level from a platform scan result.
	 * The event id stays at its default of 0 until the caller sets it.
	 */
	public static IScanResultItem createScanResultItem(ScanResult chosenRemoteAP) 
	{		
		IScanResultItem item = new ScanResultItem();
		item.setCapabilities(chosenRemoteAP.capabilities);
		item.setFrequency(chosenRemoteAP.frequency);
		
		String BSSID = chosenRemoteAP.BSSID;
		// BSSID is part of the primary key and must be non-empty, so a result without one is
		// rejected here instead of failing later at insert.
		if (BSSID == null || BSSID.equals(""))
		{
			throw new IllegalStateException("Can't process null or empty BSSID");
		}
		
		item.setBSSID(BSSID);
		
		String SSID = chosenRemoteAP.SSID;
		if (SSID == null)
		{
			//a null SSID is stored as empty, the BSSID is what identifies the network
			SSID = "";
		}

		item.setSSID(SSID);		
		item.setRSSI(chosenRemoteAP.level);		
		return item;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
	 * key. The row's event id comes from the eventId argument and not from the item.
	 */
	public long insert(SQLiteDatabase database, long eventId,
			IScanResultItem scanResultItem) 
			{
		if (database == null)
		{
			throw new IllegalStateException ("database should not be null");
		}

		// Only -1 is rejected, the value a failed event insert returns; 0 or any other value
		// passes through unchecked.
		if (eventId == -1)
		{
			throw new IllegalStateException ("eventId should not be -1");
		}

		if (scanResultItem == null)
		{
			throw new IllegalStateException ("Scan Result Item should not be null");
		}

		if (scanResultItem.getBSSId() == null)
		{
			throw new IllegalStateException ("BSSID of Scan Result Item should not be null");
		}

		// An empty SSID passes and only null is refused, matching the empty string
		// createScanResultItem stores for hidden networks.
		if (scanResultItem.getSSId() == null)
		{
			throw new IllegalStateException ("SSID of Scan Result Item should not be null");
		}

		if (scanResultItem.getCapabilities() == null)
		{
			throw new IllegalStateException ("The capabilities of a network can't be null");
		}

		ContentValues values = new ContentValues();
		
		values.put(COLUMN_EVENTID, eventId);
		values.put(COLUMN_BSSID, scanResultItem.getBSSId());
		values.put(COLUMN_SSID, scanResultItem.getSSId());
		values.put(COLUMN_CAPABILITIES, scanResultItem.getCapabilities());
		values.put(COLUMN_RSSI, scanResultItem.getRSSI());
		values.put(COLUMN_FREQUENCY, scanResultItem.getFrequency());

		_logger.log(Log.DEBUG, _tag, String.format("inserting: EventID=%d %s %s %s"
						, values.get(COLUMN_EVENTID)
						, values.get(COLUMN_BSSID)
						, values.get(COLUMN_SSID)
						, values.get(COLUMN_CAPABILITIES)
		));
		return database.insert(TABLE, null, values);
	}

	/**
	 * Returns the number of rows removed: 1 when the triple exists and 0 otherwise, which is what
	 * RemoveListOfScanResults checks.
	 */
	public long delete(SQLiteDatabase database, IScanResultItem scanResultItem) 
	{
		if (database == null)
		{
			throw new IllegalStateException("database has not been opened yet");
		}
		
		if (TextUtils.isEmpty(scanResultItem.getBSSId()))
		{
			throw new IllegalArgumentException("bssid should not be null or empty"); 
		}

		if (scanResultItem.getSSId() == null)
		{
			throw new IllegalArgumentException("ssid should not be null"); 
		}

		// An item whose event id is still the default 0 is refused here, so items straight from
		// createScanResultItem cannot be deleted until an event id is set.
		if (scanResultItem.getEventDetailId() < 1)
		{
			throw new IllegalArgumentException("EventDetailId cannot be less than 1");			
		}
		
		long t = Thread.currentThread().getId();
		_logger.log( Log.VERBOSE, _tag, "ThreadId " + t + " remove an scan result: " + scanResultItem.getBSSId() + " (" + scanResultItem.getSSId() + ")");
		// All three key columns are bound as string arguments, and the event id is converted with
		// Long.toString.
		return database.delete(TABLE, COLUMN_EVENTID + "=? AND " + COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ?", 
				new String[]{Long.toString( scanResultItem.getEventDetailId()), scanResultItem.getBSSId(), scanResultItem.getSSId()});
	}


	/**
	 * Returns null when no row matches, when the query fails, or when a row can't be read. An
	 * empty SSID, as a hidden network has, is accepted, as in insert and delete.
	 */
	public IScanResultItem retrieve(SQLiteDatabase database, long eventId, String bssid, String ssid)
	{
		if (database == null)
		{
			throw new IllegalStateException("database has not been opened yet");
		}
		
		if (TextUtils.isEmpty(bssid))
		{
			throw new IllegalArgumentException("bssid should not be null or empty"); 
		}

		if (ssid == null)
		{
			throw new IllegalArgumentException("ssid should not be null"); 
		}
		
		String [] scanDetailColumns = { COLUMN_EVENTID, COLUMN_BSSID, COLUMN_SSID, COLUMN_CAPABILITIES, COLUMN_RSSI, COLUMN_FREQUENCY };

		Cursor c = null;
		IScanResultItem item = null;
	
		try 
		{
			// A query that throws is logged and yields null before the cursor-reading block, so
			// the finally below never sees a null cursor.
			c = database.query(TABLE, scanDetailColumns, COLUMN_EVENTID + "=? AND " + COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ?"
					, new String[]{Long.toString( eventId), bssid, ssid}, null, null, null);
		}
		catch(Exception ex)
		{
			_logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + ex.getMessage());			
			return null;
		}
		
		try
		{
			 item = new ScanResultItem();
	
				if ( c.getCount() == 0)
				{
					item = null;
				}
				else
				{
					// More than one row is thrown inside the try and caught just below, so it also
					// ends in a null result rather than an exception for the caller.
					if ( c.getCount() > 1)
					{
						throw new IllegalStateException("multiple rows for same bssid should not exist"); 
					}
					else if ( c.getCount() == 1)					 
					{
						c.moveToFirst();
						item.setEventDetailId(c.getLong(c.getColumnIndex(ScanDetailTable.COLUMN_EVENTID)));
						item.setBSSID(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_BSSID)));
						item.setSSID(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_SSID)));
						item.setCapabilities(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_CAPABILITIES)));				
						// RSSI and frequency are read as strings and parsed, so a null in either
						// column makes parseInt throw, and the item is discarded as null.
						item.setRSSI(Integer.parseInt(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_RSSI))));
						item.setFrequency(Integer.parseInt(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_FREQUENCY))));										
					}
				}
		}
		catch (Exception ex)
		{			
			_logger.log(Log.ERROR, _tag, "Get Failed to complete " + ex.getMessage());
			item = null;
		} 
		finally
		{
			//make sure we always close cursor
			c.close();
			// db stays open
		}
		
		return item;		
	}
	
}
