/*
 * Reads stored connection details from SQLite as a database retrieve transaction.
 * retrieveDispensor needs the scan-result list given to the second constructor and hands the
 * lookup to ConnectionDetailTable. retrieveList joins events, locations and details, and folds the
 * rows into one ConnectionDetail per BSSID and SSID pair, each carrying its events with their
 * locations. The static getOldestConnectionDetails and its comparator rank details by their latest
 * event time and return the entries beyond a keep limit.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.library.entity.BEnum;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ConnectionDetailManager implements IDatabaseRetrieveTransaction<IConnectionDetail> {

	private Context _context;
	private MessageLogger _logger;
	/**
	 * Set only by the two-argument constructor; retrieveDispensor throws IllegalStateException
	 * when it is null.
	 */
	private List<IScanResultItem> _results;

	/**
	 * Serves both as the log tag and as the transaction description.
	 */
	private static final String _tag = "ConnectionDetailsRetriever";

	/**
	 * Enough for retrieveList only, since no scan results are stored.
	 */
	public ConnectionDetailManager(IConnectionContext swarmContext) {
		this._logger = swarmContext.getMessageLogger();
		this._context = swarmContext.getContext();
	}

	public ConnectionDetailManager(IConnectionContext swarmContext, List<IScanResultItem> results) {
		this._logger = swarmContext.getMessageLogger();
		this._context = swarmContext.getContext();
		this._results = results;
	}

	@Override
	public IItemDispensor<IConnectionDetail> retrieveDispensor(SQLiteDatabase database) {

		ConnectionDetailDispensor dispensor = null;
		long threadId = Thread.currentThread().getId();
		this._logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve connection details from scan results");

		// This runs before the database check, so a missing list throws even when the database is
		// null.
		if (this._results == null)
			throw new IllegalStateException("retieveDispensor cannot be called without a list of IScanResult items");

		// A null database is only logged, and the method then returns a null dispensor.
		if (database == null) {
			this._logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Retrieved database from native store, it was null.");
		} else {
			ConnectionDetailTable table = new ConnectionDetailTable(this._context);

			dispensor = table.getDetails(database, this._results);
		}
		return dispensor;
	}

	@Override
	public List<IConnectionDetail> retrieveList(SQLiteDatabase database) {
		long threadId = Thread.currentThread().getId();
		this._logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve a connection detail list");
		// These are inner joins, so a connection with no event, or an event with no location,
		// never appears. Duplicate names such as eventID hold equal values in each row because
		// they are the join columns.
		String query = "select cet.*, edt.*, ldt.*, cdt.* from connectionEventTable cet join eventDetail edt on cet.eventID = edt.eventID join locationDetail ldt on ldt.id = edt.locationID join connectionDetail cdt on cdt.bssID = cet.bssid and cdt.ssID = cet.ssid";

		List<IConnectionDetail> connectionDetails = new ArrayList<IConnectionDetail>();
		// Keyed by the KeyBuilder key, so rows for the same BSSID and SSID reuse one detail, while
		// the list keeps the order in which each was first seen.
		Hashtable<String, IConnectionDetail> connectionDetailHash = new Hashtable<String, IConnectionDetail>();
		// The cursor is closed in the finally block whether the loop ends normally or throws.
		Cursor cursor = database.rawQuery(query, null); // cursor must explicitly be closed
		try {
			// An empty result skips the loop and returns an empty list, not null.
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String cetBssid = cursor.getString(cursor.getColumnIndex("bssid"));
					String cetSsid = cursor.getString(cursor.getColumnIndex("ssid"));

					KeyBuilder builder = new KeyBuilder(cetBssid, cetSsid);
					builder.build();
					IConnectionDetail ced = connectionDetailHash.get(builder.getKey());
					// Only the first row for a key builds the detail; later rows just add events.
					// For example, three rows for one BSSID and SSID give one detail holding three
					// events.
					if (ced == null) {
						int ip = cursor.getInt(cursor.getColumnIndex("ipAddress"));
						int linkSpeed = cursor.getInt(cursor.getColumnIndex("linkSpeed"));
						int dns1 = cursor.getInt(cursor.getColumnIndex("dns1"));
						int dns2 = cursor.getInt(cursor.getColumnIndex("dns2"));
						int gateway = cursor.getInt(cursor.getColumnIndex("gateway"));
						int netmask = cursor.getInt(cursor.getColumnIndex("netmask"));
						int serverAddress = cursor.getInt(cursor.getColumnIndex("serverAddress"));
						int isCaptivePortal = cursor.getInt(cursor.getColumnIndex("isCaptivePortal"));
						BEnum be = BEnum.valueOf(isCaptivePortal);

						ced = new ConnectionDetail();
						ced.setBSSID(cetBssid);
						ced.setDNS1(dns1);
						ced.setDNS2(dns2);
						ced.setGateway(gateway);
						ced.setIPAddress(ip);
						ced.setIsCaptivePortal(be);
						ced.setLinkSpeed(linkSpeed);
						ced.setNetmask(netmask);
						ced.setServerAddress(serverAddress);
						ced.setSSID(cetSsid);
						// Start with an empty list so the add below works for the first event.
						ced.setEventDetails(new ArrayList<IEventDetail>());

						connectionDetailHash.put(builder.getKey(), ced);
						connectionDetails.add(ced);
					}

					long eventID = cursor.getLong(cursor.getColumnIndex("eventID"));
					long eventTime = cursor.getLong(cursor.getColumnIndex("dateTime"));
					
					// location columns
					long locationId = cursor.getLong(cursor.getColumnIndex("id"));
					String locationProvider = cursor.getString(cursor.getColumnIndex("provider"));
					long latitude = cursor.getLong(cursor.getColumnIndex("latitude"));
					long longitude = cursor.getLong(cursor.getColumnIndex("longitude"));
					float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
					double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
					float speed = cursor.getFloat(cursor.getColumnIndex("velocity"));
					float bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
					long locationSampleTime = cursor.getLong(cursor.getColumnIndex("locationSamplingTime"));

					// event details							
					IEventDetail ed = new EventDetail();
					ed.setTime(eventTime);
					ed.setEventDetailId(eventID);
					// location
					LocationDetail ld = new LocationDetail();
					ld.setLocationId(locationId);
					ld.setAccuracy(accuracy);
					ld.setAltitude(altitude);
					ld.setBearing(bearing);
					ld.setLatitude(latitude);
					ld.setLongitude(longitude);
					ld.setProvider(locationProvider);
					ld.setSpeed(speed);
					ld.setTime(locationSampleTime);
					ed.setLocationDetail(ld);

					ced.getEventDetails().add(ed);

					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			// A failure part-way through is only logged, so the caller receives the details built
			// so far.
			this._logger.log(Log.ERROR, _tag, "retrieve Failed to obtain cursor " + ex.getMessage());
		} finally {
			cursor.close();
		}
		return connectionDetails;
	}

	/**
	 * Return the oldest connection details from the list provided.
	 * 
	 * @param detailsToTrim
	 *            - the full list of connection details to be trimmed
	 * @param limitOfResultsToKeep
	 *            - the desired number of connection results to keep
	 * @return {@link List}, which may be null.
	 */
	public static List<IConnectionDetail> getOldestConnectionDetails(List<IConnectionDetail> detailsToTrim, int limitOfResultsToKeep,
			MessageLogger logger) {
		// Stays null when no trimming is needed or when sorting fails; an empty list is never
		// returned.
		List<IConnectionDetail> oldest = null;
		try {
			if (detailsToTrim.size() > limitOfResultsToKeep) {
				// Sorts the caller's list in place, newest first, so the oldest entries end up at
				// the tail.
				Collections.sort(detailsToTrim, sortByMostRecentEventTime());
				// Example: 10 details with a limit of 7 give difference 3, so i runs from 7 to 9
				// and the three oldest are returned. A negative limit makes the start negative,
				// and Math.max clamps it to 0, returning every entry.
				int difference = detailsToTrim.size() - limitOfResultsToKeep;

				// the last "difference" entries are the oldest ones
				for (int i = Math.max(detailsToTrim.size() - difference, 0); i < detailsToTrim.size(); i++) {
					if (oldest == null)
						oldest = new ArrayList<IConnectionDetail>();
					oldest.add(detailsToTrim.get(i));
				}
			}
		} catch (Exception e) {
			// A detail with an empty or null event list makes the comparator throw; the exception
			// is logged and null is returned.
			logger.log(Log.ERROR, _tag, e);
			oldest = null;
		}
		return oldest;
	}

	/**
	 * Orders details by their latest event time, descending, and returns 0 for equal times.
	 */
	public static Comparator<IConnectionDetail> sortByMostRecentEventTime() {
		return new Comparator<IConnectionDetail>() {

			public int compare(IConnectionDetail cd1, IConnectionDetail cd2) {

				IEventDetail cd1MostRecentEvent = getMostRecentEvent(cd1);
				IEventDetail cd2MostRecentEvent = getMostRecentEvent(cd2);

				// Comparing instead of subtracting keeps a large time gap from overflowing the int
				// result.
				if (cd1MostRecentEvent.getTime() > cd2MostRecentEvent.getTime())
					return -1;
				if (cd1MostRecentEvent.getTime() < cd2MostRecentEvent.getTime())
					return 1;

				return 0;
			}

			// A single event is returned directly. Otherwise the scan keeps the first event with
			// the greatest time, and an empty list yields null.
			private IEventDetail getMostRecentEvent(IConnectionDetail connectionDetail) {
				IEventDetail mostRecent = null;
				if (connectionDetail.getEventDetails().size() == 1) {
					mostRecent = connectionDetail.getEventDetails().get(0);
				} else {
					for (IEventDetail ed : connectionDetail.getEventDetails()) {
						if (mostRecent == null)
							mostRecent = ed;
						else if (ed.getTime() > mostRecent.getTime())
							mostRecent = ed;
					}
				}
				return mostRecent;
			}
		};
	}

	@Override
	public String getTransactionDescription() {
		// Identifies this transaction by the same tag used in its log lines.
		return _tag;
	}

}
