/*
 * Stores location fixes and owns the location table's schema, including a placeholder row that
 * stands for no location. create makes the table and inserts that row, which is the first row in a
 * new table and so gets id 1, matching NoLocationId that event rows point at. Instance methods
 * insert and delete fixes in a database the caller opened. Convert copies an android Location into
 * a LocationDetail ready for insert.
 */
package com.telritec.autoconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.library.log.MessageLogger;

public class LocationDetailTable 
{
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PROVIDER = "provider";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_ACCURACY = "accuracy";
	public static final String COLUMN_ALTITUDE = "altitude";
	public static final String COLUMN_VELOCITY = "velocity";
	public static final String COLUMN_BEARING = "bearing";
	public static final String COLUMN_SAMPLING_TIME = "locationSamplingTime";
	public static final String TABLE = "locationDetail";
	
    /**
     * Matches the placeholder row only because create inserts it first into a freshly made table.
     */
    public static final long NoLocationId = 1;
    
	/**
	 * The provider column is not null, so any insert without a provider fails.
	 */
	private static final String DATABASE_CREATE =
	        "create table " +
	        		TABLE + "(" +
	    			COLUMN_ID + " integer primary key," +
	    			COLUMN_PROVIDER + " text not null," +
	    			COLUMN_LATITUDE + " real," +
	    			COLUMN_LONGITUDE + " real," +
	    			COLUMN_ACCURACY + " integer," +
	    			COLUMN_ALTITUDE + " real," +
	    			COLUMN_VELOCITY + " integer," +
	    			COLUMN_BEARING + " real," +
	    			COLUMN_SAMPLING_TIME + " integer" +
	    			");";

	private static final String _tag = "LocationDetailTable";
	private MessageLogger _logger;
	
	public LocationDetailTable(Context context)
	{
		_logger = new MessageLogger(context);
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails, for example when the provider is null.
	 * locationDetail is used without a null check.
	 */
	public long insert(SQLiteDatabase db, LocationDetail locationDetail)
	{
		if (db == null) 
		{
			throw new IllegalStateException("database should not be null"); 
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_PROVIDER, locationDetail.getProvider());
		values.put(COLUMN_LATITUDE, locationDetail.getLatitude());
		values.put(COLUMN_LONGITUDE, locationDetail.getLongitude());
		// Accuracy and velocity come from float getters, but their columns are declared integer.
		// SQLite's type affinity keeps fractional values such as 3.5 as real.
		values.put(COLUMN_ACCURACY, locationDetail.getAccuracy());
		values.put(COLUMN_ALTITUDE, locationDetail.getAltitude());
		// The speed value is stored in the velocity column.
		values.put(COLUMN_VELOCITY, locationDetail.getSpeed());
		values.put(COLUMN_BEARING, locationDetail.getBearing());
		values.put(COLUMN_SAMPLING_TIME, locationDetail.getTime());
		_logger.log(Log.DEBUG, _tag, String.format("inserting: %s %s %s %s", values.get(COLUMN_PROVIDER), values.get(COLUMN_LATITUDE), values.get(COLUMN_LONGITUDE), values.get(COLUMN_ACCURACY)));
		return db.insert(TABLE, null, values);
	}
	
	/**
	 * Runs both on first creation and after a drop on upgrade. Each time it adds the placeholder
	 * row, with provider "No Location" and zero in every numeric column.
	 */
	public static void create(SQLiteDatabase db)
	{
		db.execSQL(DATABASE_CREATE);
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROVIDER, "No Location");
		values.put(COLUMN_LATITUDE, 0);
		values.put(COLUMN_LONGITUDE, 0);
		values.put(COLUMN_ACCURACY, 0);
		values.put(COLUMN_ALTITUDE, 0);
		values.put(COLUMN_VELOCITY, 0);
		values.put(COLUMN_BEARING, 0);
		values.put(COLUMN_SAMPLING_TIME, 0);
		db.insert(TABLE, null, values);
	}

	/**
	 * Both versions are ignored, so all fixes are lost and only the placeholder row comes back.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		drop(db);
		create(db);
	}

	public static void drop(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Copies every field except the location id, which this method doesn't set.
	 */
	public static LocationDetail Convert(Location location)
	{
		if (location == null)
		{
			throw new IllegalArgumentException("bssid should not be null or empty");
		}
		LocationDetail ld = new LocationDetail();
		ld.setAccuracy(location.getAccuracy());
		ld.setAltitude(location.getAltitude());
		ld.setBearing(location.getBearing());
		ld.setLatitude(location.getLatitude());
		ld.setLongitude(location.getLongitude());
		ld.setProvider(location.getProvider());
		ld.setSpeed(location.getSpeed());
		ld.setTime(location.getTime());
		return ld;
	}

	/**
	 * Deletes by id and returns how many rows were removed. With foreign keys on, deleting a row
	 * that event rows still reference fails with a constraint error, so those events must be
	 * deleted first.
	 */
	public long delete(SQLiteDatabase db, LocationDetail locationDetail)
	{
		if (db == null)
		{
			throw new IllegalStateException("database has not been opened yet");
		}
		if (locationDetail == null)
		{
			throw new IllegalArgumentException("location detail cannot be null");
		}
		if (locationDetail.getLocationId() < 1)
		{
			throw new IllegalArgumentException("locationId of the location detail must be greater than 0");
		}

		return db.delete(TABLE, COLUMN_ID + " = ?", new String[]{Long.toString(locationDetail.getLocationId())});
	}
}
