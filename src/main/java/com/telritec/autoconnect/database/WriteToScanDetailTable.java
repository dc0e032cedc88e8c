/*
 * Stores one Wi-Fi scan as a single event with its scan rows. run checks the list and the
 * database, then saves the last known location if there is one. It inserts an event linked to that
 * location row, or unlinked when no location was stored. Each usable scan result is then inserted
 * under the event's id. A failed location lookup is not fatal; the event is simply written without
 * a location.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.autoconnect.location.LocationException;
import com.telritec.autoconnect.location.SwarmLocationManager;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class WriteToScanDetailTable implements IDatabaseTransaction<Void> {

    private static final String _tag = "WriteToScanDetailTable";
    private MessageLogger _logger;
    private Context _context;
    private List<IScanResultItem> _scanResults;

    public WriteToScanDetailTable(IConnectionContext swarmContext, List<IScanResultItem> scanResults) {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
        _scanResults = scanResults;
    }

    @Override
    public void run(SQLiteDatabase db) {
        long tid = Thread.currentThread().getId();

        // The list is checked before the database, so a null list throws even when the database is
        // also null.
        if(_scanResults == null)
            throw new IllegalStateException("scan results should not be null");

        if( db == null ) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + tid + " Retrieved database from native store, it was null.  Likely was not open.");
            throw new IllegalStateException("Database should not be null");
        }else {

            _logger.log(Log.INFO, _tag, "ThreadId " + tid + " initiating transaction to store " + _scanResults.size() + " scan results");

            // An empty list returns before any table is used, so not even an event row is created.
            if(_scanResults.size() == 0) {
                _logger.log(Log.DEBUG, _tag, "ThreadId " + tid + "Scan Results are Empty, nothing to do, exit.");
            }else {

                ScanDetailTable scanTable = new ScanDetailTable(_context);

                // -1 means no location row was stored, and it selects the event insert without a
                // location id below.
                long lastLocationId = -1;
                LocationDetail foundLocation = null;

                // A LocationException only prints a stack trace; foundLocation stays null and the
                // event is written unlinked.
                try {
                    //step 1 get the last location to be inserted along with an event
                    foundLocation = SwarmLocationManager.Instance.getLastLocation();
                } catch (LocationException e) {
                    e.printStackTrace();
                }

                if (foundLocation != null) {

                    LocationDetailTable locationDetailTable = new LocationDetailTable(_context);

                    _logger.log(Log.DEBUG, _tag, "ThreadId " + tid + "Insert location into location table: " + foundLocation.getLatitude() + " " + foundLocation.getLongitude());
                    // The returned row id becomes the event's location link; if this insert
                    // returns -1, the event is also written unlinked.
                    lastLocationId = locationDetailTable.insert(db, foundLocation);
                }

                // insert the event, linked to the location when one was stored

                EventDetailTable et = new EventDetailTable(_context);

                long eventId;

                // For example, a location stored as row 7 gives et.insert(db, 7), while no stored
                // location gives the one-argument insert.
                if (lastLocationId != -1)
                    eventId = et.insert(db, lastLocationId);
                else
                    eventId = et.insert(db);

                _logger.log(Log.DEBUG, _tag, "ThreadId " + tid  + "EventId: " + eventId + " Prepare to iterate over scan results");

                // step 2 iterate over our scan results, the rows to insert, preliminary check and then our insert

                int i;
                // Every row written in this loop shares the same eventId, so one scan maps to
                // exactly one event.
                for (i = 0; i < _scanResults.size(); i++) {
                    IScanResultItem scanResult = _scanResults.get(i);

                    // Results with a null or empty BSSID, a null SSID or null capabilities are
                    // logged and skipped, and skipping one does not end the loop.
                    if (scanResult.getBSSId() == null || scanResult.getBSSId().isEmpty()) {

                        _logger.log(Log.DEBUG, _tag, "ThreadId " + tid  + " Scan result BSSID is null or empty");
                        continue;
                    } else if (scanResult.getSSId() == null) {  // ssid could be "" in the case of hidden network
                        _logger.log(Log.DEBUG, _tag, String.format("ThreadId %d Scan result BSSID %s SSID is null or empty", tid, scanResult.getBSSId()));

                        continue;
                    } else if (scanResult.getCapabilities() == null) {
                            _logger.log(Log.DEBUG, _tag, String.format("ThreadId %d Scan result %s (%s) Capabilities is null, not inserting", tid, scanResult.getBSSId(), scanResult.getSSId()));

                            continue;
                    } else {
                        _logger.log(Log.DEBUG, _tag, "ThreadId " + tid + " Prepare scan result for insert into Scan Result Detail Table: " + scanResult.getBSSId() + "(" + scanResult.getSSId() + ") Signal Level " + scanResult.getRSSI());
                        scanTable.insert(db, eventId, scanResult);
                    }
                }

            }

        }
    }

    @Override
    public String getTransactionDescription() {
        return "WriteToScanDetailTable";
    }

    @Override
    public Void getItem(SQLiteDatabase db) {
        return null;
    }
}
