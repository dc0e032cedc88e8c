/*
 * Loads every stored scan result event with its location and scan items, using one inner join of
 * eventDetail, locationDetail and scanDetail. Each result row is one scan item. Rows are grouped
 * by event id in a Hashtable, and the first row of each event also builds that event's location.
 * Events without scan rows, or whose location id has no locationDetail row, are left out by the
 * join. The dispensor form of retrieval returns null.
 */
package com.telritec.autoconnect.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ScanResultDatabaseListManager implements IDatabaseRetrieveTransaction<IScanResultEvent> 
{

	private static final String _tag = "ScanResultRetriever"; 
	private MessageLogger _logger;

	public ScanResultDatabaseListManager(IConnectionContext swarmContext)
    {
    	_logger = swarmContext.getMessageLogger();
    }

	@Override
	public List<IScanResultEvent> retrieveList(SQLiteDatabase database) 
	{
		long t = Thread.currentThread().getId();
		_logger.log(Log.INFO, _tag, "ThreadId " + t + " initiating transaction to retrieve scan result event list");
		
		List<IScanResultEvent> results = null;
		
		if ( database == null)
		{
			_logger.log(Log.ERROR, _tag, "ThreadId " + t + " Retrieved database from native store, it was null.  Likely was not open.");
		}
		else
		{
			results = new ArrayList<IScanResultEvent>();
			
			// Columns are later looked up by bare name, so "id" and "eventID" must stay
			// unambiguous in this select list.
			String query = "SELECT e.eventID, e.dateTime, l.id, l.provider, l.latitude, l.longitude, l.latitude, l.accuracy, l.altitude, l.velocity, l.bearing, l.locationSamplingTime, s.bssid, s.ssid, s.frequency, s.capabilities, s.rssi, s.ssid" +
								" FROM eventDetail AS e, locationDetail AS l, scanDetail AS s" +
								" WHERE e.eventID = s.eventID" +
								" AND l.id = e.locationID";
			Cursor c = database.rawQuery(query, null);
						
			// The query has no ORDER BY, so one event's rows need not be adjacent. The map finds
			// an event's group wherever its rows fall, and the list keeps events in first-seen
			// order.
			Hashtable<Long, IScanResultEvent> grouping = new Hashtable<Long, IScanResultEvent>(); 
			
			// Move to first row
			if (c.moveToFirst())
			{
				while (c.isAfterLast() == false)
				{
				    IScanResultItem scanItem = new ScanResultItem();
				    scanItem.setBSSID(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_BSSID)));
				    scanItem.setCapabilities(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_CAPABILITIES)));
				    scanItem.setFrequency(c.getInt(c.getColumnIndex(ScanDetailTable.COLUMN_FREQUENCY)));
				    scanItem.setRSSI(c.getInt(c.getColumnIndex(ScanDetailTable.COLUMN_RSSI)));
				    scanItem.setSSID(c.getString(c.getColumnIndex(ScanDetailTable.COLUMN_SSID)));			
				    scanItem.setEventDetailId(c.getLong(c.getColumnIndex("eventID")));
				    
					// For example, rows (event 5, AP a), (event 7, AP c), (event 5, AP b) give two
					// events: event 5 with items a and b, and event 7 with item c.
					IScanResultEvent gItem = grouping.get(scanItem.getEventDetailId());
					if (gItem == null )
					{
						// Time and location come from the first row seen for an event; later rows
						// for that event add only their scan item.
						gItem = new ScanResultEvent();
						gItem.setEventDetailId(scanItem.getEventDetailId());
						gItem.setTime (c.getLong(c.getColumnIndex("dateTime")));				
						LocationDetail ld = new LocationDetail();
						ld.setLocationId(c.getLong(c.getColumnIndex("id")));
						ld.setAccuracy(c.getFloat(c.getColumnIndex("accuracy")));
						ld.setAltitude(c.getDouble(c.getColumnIndex("altitude")));
						ld.setBearing(c.getFloat(c.getColumnIndex("bearing")));
						ld.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
						ld.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
						ld.setProvider(c.getString(c.getColumnIndex("provider")));
						ld.setSpeed(c.getFloat(c.getColumnIndex("velocity")));
						ld.setTime(c.getLong(c.getColumnIndex("locationSamplingTime")));
						gItem.setLocationDetail(ld);
						
						List<IScanResultItem> items = new ArrayList<IScanResultItem>();
						items.add(scanItem);
						gItem.setScanResults(items);
						grouping.put ( gItem.getEventDetailId(), gItem);
						
						results.add(gItem);
					}
					else
					{
						// The event's own list is appended to directly, which relies on
						// setScanResults having stored this ArrayList as given.
						gItem.getScanResults().add(scanItem);
					}	
					c.moveToNext();
				}
			}
			// The cursor is closed only after the loop, so an exception while reading a row leaves
			// it open.
			c.close();

		}		
		return results;
	}

	@Override
	public String getTransactionDescription() 
	{
		return _tag;
	}

	@Override
	public IItemDispensor<IScanResultEvent>
			retrieveDispensor(SQLiteDatabase database) {
		return null;
	}

}
