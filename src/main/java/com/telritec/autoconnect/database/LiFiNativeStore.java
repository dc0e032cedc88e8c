/*
 * Opens Swarm.db through one shared helper, creates all six tables the first time the database is
 * made, and rebuilds them whenever the version changes. Table classes work on the SQLiteDatabase
 * this helper opens. Foreign keys are switched on for writable connections, so event rows must
 * reference existing location rows. It also supplies the current time, either as UTC text or as
 * epoch milliseconds, for stored rows.
 */
package com.telritec.autoconnect.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Singleton helper that creates, upgrades and opens the application database.
 */
public class LiFiNativeStore extends SQLiteOpenHelper
{
	private final String tag = "LiFiNativeStore";
	/**
	 * Made lazily under the class lock in getInstance, so every caller shares this one helper.
	 */
	private static LiFiNativeStore _instance = null;
	
	/**
	 * This is the version passed to the helper, and raising it makes onUpgrade run, which wipes
	 * every table.
	 */
	public static final int DB_VERSION_CURRENT = 4;
	public static final int DB_VERSION_IS_PREFERRED = 4;
	public static final int DB_VERSION_DEFAULT = 3;
	
	/**
	 * After the first call, every later call returns the same instance whatever Context it passes.
	 */
	public static synchronized LiFiNativeStore getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new LiFiNativeStore(context);
		}
		return _instance;
	}
	
	private LiFiNativeStore(Context context)
	{
		super(context, "Swarm.db", null, DB_VERSION_CURRENT);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Location must come first so its placeholder row exists and takes id 1 before event rows
		// can point at it.
		LocationDetailTable.create(database);
		EventDetailTable.create(database);
		ScanDetailTable.create(database);
		ConnectionDetailTable.create(database);
		NetworkSettingsTable.create(database);
		ConnectionEventTable.create(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(tag, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Each table drops and recreates itself whatever the versions are. All data is lost, and
		// only the location placeholder row is put back.
		LocationDetailTable.upgrade(database, oldVersion, newVersion);
		EventDetailTable.upgrade(database, oldVersion, newVersion);
		ScanDetailTable.upgrade(database, oldVersion, newVersion);
		ConnectionDetailTable.upgrade(database, oldVersion, newVersion);
		NetworkSettingsTable.upgrade(database, oldVersion, newVersion);
		ConnectionEventTable.upgrade(database, oldVersion, newVersion);
	}
	
	@Override
    public void onOpen(SQLiteDatabase db) 
	{
	    super.onOpen(db);
	    // SQLite enables foreign keys per connection, so this has to run on every open, and it is
	    // skipped for read-only connections.
	    if (!db.isReadOnly()) 
	    {
	        // Enable foreign key constraints
	        db.execSQL("PRAGMA foreign_keys=ON;");
	    }
	}

	/**
	 * Returns the SQLite library version by joining every row the query yields. It opens a
	 * writable database and closes it before returning.
	 */
	public String getVersion()
	{
		String result = "";
		SQLiteDatabase db = getWritableDatabase();
		String query = "select sqlite_version() AS sqlite_version";
		Cursor cursor = db.rawQuery(query, null);
		while (cursor.moveToNext())
		{
			result += cursor.getString(0);
		}
		cursor.close();
		db.close();
		return result;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getDateTime()
	{
		// Gives text in the yyyy-MM-dd HH:mm:ss pattern, always in UTC whatever the device's time
		// zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Epoch milliseconds from the system clock, which do not depend on any time zone.
	 */
	public static long getDateTimeAsLong()
	{
		Date date = new Date();
		return date.getTime();
	}
}
