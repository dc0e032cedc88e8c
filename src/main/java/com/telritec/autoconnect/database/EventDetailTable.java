/*
 * Stores event rows, each holding the current time in epoch milliseconds and a reference to a row
 * in the location table, and manages the table's schema. Instances carry a logger built from a
 * Context and insert or delete rows in a database the caller has already opened. The static
 * create, drop and upgrade methods are called from the database helper. When foreign keys are
 * enforced, the location id must match an existing location row, and the no-location insert meets
 * this by pointing at the placeholder row.
 */
package com.telritec.autoconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

public class EventDetailTable 
{
	public static final String COLUMN_ID = "eventID";
	public static final String COLUMN_LOCATIONID = "locationID";
	public static final String COLUMN_DATETIME = "dateTime";
	public static final String TABLE = "eventDetail";
	
	private static final String _tag = "EventDetailTable";
	private MessageLogger _logger;
	
	/**
	 * The foreign key names the location table, so the helper creates that table before this one.
	 */
	private static final String DATABASE_CREATE =
	        "create table " +
	    			TABLE + "(" +
	    			COLUMN_ID + " integer primary key," +
	    			COLUMN_LOCATIONID + " integer," +
	    			COLUMN_DATETIME + " integer," +
	    			"foreign key(" + COLUMN_LOCATIONID + ")" + " references " + LocationDetailTable.TABLE + "(" + LocationDetailTable.COLUMN_ID + ")" +
	    			");";
	
	public EventDetailTable(Context context)
	{
		_logger = new MessageLogger(context);
	}
	
	/**
	 * Returns the row id from SQLiteDatabase.insert, or -1 if the insert fails, for example when
	 * the location id has no matching row while foreign keys are on. The log line runs before the
	 * null check, so it still appears when db is null.
	 */
	public long insert(SQLiteDatabase db, long locationDetailID)
	{
	    long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating sequence to store event details");
		if (db == null) 
		{
			throw new IllegalStateException("database should not be null"); 
		}

		ContentValues values = new ContentValues();
		values.put(EventDetailTable.COLUMN_LOCATIONID, locationDetailID);
		// The time is stored as epoch milliseconds, not the UTC text form from getDateTime.
		values.put(EventDetailTable.COLUMN_DATETIME, LiFiNativeStore.getDateTimeAsLong());
		_logger.log(Log.DEBUG, _tag, String.format("inserting: LocationID=%d %s", values.get(EventDetailTable.COLUMN_LOCATIONID), values.get(EventDetailTable.COLUMN_DATETIME)));

		return db.insert(TABLE, null, values);
	}

	/**
	 * Differs from the other insert only in the location it links:
	 * LocationDetailTable.NoLocationId, the placeholder row created with the location table.
	 */
	public long insert(SQLiteDatabase db)
	{
        long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating sequence to store event details without a location");
        if (db == null) 
		{
			throw new IllegalStateException("database should not be null"); 
		}
		
		ContentValues values = new ContentValues();
		values.put(EventDetailTable.COLUMN_DATETIME, LiFiNativeStore.getDateTimeAsLong());
		values.put(EventDetailTable.COLUMN_LOCATIONID, LocationDetailTable.NoLocationId);
		_logger.log(Log.DEBUG, _tag, String.format("ThreadId " + threadId + " inserting event: %s without a location, using default, no location", values.get(EventDetailTable.COLUMN_DATETIME)));

		return db.insert(TABLE, null, values);
	}
	
	public static void create(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Both versions are ignored, and the table is dropped and rebuilt, so every event row is lost.
	 */
	public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		drop(database);
		create(database);
	}
	
	public static void drop(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * Deletes by primary key and returns how many rows were removed, which is 0 when no row
	 * matches. Ids below 1 are rejected before any query runs.
	 */
	public long delete(SQLiteDatabase db, long eventDetailId)
	{
	    long threadId = Thread.currentThread().getId();
        _logger.log(Log.VERBOSE, _tag, "ThreadId " + threadId + " deletion sequence to remove an event detail: " + eventDetailId);
		if (db == null)
		{
			throw new IllegalStateException("database should not be null");
		}
		if (eventDetailId < 1)
		{
			throw new IllegalStateException("eventDetailId should not be less than one: " + eventDetailId);
		}

		// The literal "eventID" here is the same name as COLUMN_ID, so renaming the column means
		// changing both.
		return db.delete(TABLE, "eventID=?", new String[] {Long.toString(eventDetailId)});
	}
}
