/*
 * Implements a database transaction whose run deletes the rows of each listed connection detail
 * from four tables, through table helpers built from the connection context. For each event, the
 * connection event row, event detail row and location row are removed in that order. The
 * connection detail row itself is removed once its loop over events finishes. getItem returns
 * null, and getTransactionDescription returns the class name as text.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.MessageLogger;

import java.util.List;

/**
 * Removes each connection detail together with the connection events, event details and location
 * details of its events, keeping the "No Location" row 1. Failures are logged per row and never stop
 * the loop.
 */
public class RemoveListOfConnectionDetails implements IDatabaseTransaction<Void> {	private static final String _tag = "RemoveListOfConnectionDetails";

    private MessageLogger _logger;
    private Context _context;
    private List<IConnectionDetail> _connectionDetails;

    public RemoveListOfConnectionDetails(IConnectionContext swarmContext, List<IConnectionDetail> connectionDetails) {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
        _connectionDetails = connectionDetails;
    }

    @Override
    public void run(SQLiteDatabase swarmDB) {
        long theThreadId = Thread.currentThread().getId();

        _logger.log(Log.INFO, _tag, "ThreadId " + theThreadId + " initiating transaction to remove connection detail list");
        // With a null database nothing is deleted; the error is logged and run returns normally.
        if ( swarmDB == null ){
            _logger.log(Log.ERROR, _tag, "ThreadId " + theThreadId + " Retrieved database from native store, it was null.");
        }
        else {
            ConnectionDetailTable cdt = new ConnectionDetailTable(_context);
            ConnectionEventTable cet = new ConnectionEventTable(_context);
            EventDetailTable edt = new EventDetailTable(_context);
            LocationDetailTable ldt = new LocationDetailTable(_context);


            for (IConnectionDetail connectionDetail : _connectionDetails) {
                for ( IEventDetail eventDetail : connectionDetail.getEventDetails()) {
                    // Each removal expects exactly one row. Any other count, including 0 for a row
                    // that is already gone, is only logged, and the next step still runs.
                    long removedConnectionEvents = cet.remove(swarmDB, eventDetail.getEventDetailId(), connectionDetail.getBSSID(), connectionDetail.getSSID());
                    if (removedConnectionEvents != 1) {
                        _logger.log(Log.ERROR, _tag, "Unable to delete connection detail: " + connectionDetail.toString());
                    }

                    long removedEventDetails = edt.delete(swarmDB, eventDetail.getEventDetailId());
                    if (removedEventDetails != 1) {
                        _logger.log(Log.ERROR, _tag, "Unable to delete event detail: " + connectionDetail.toString());
                    }

                    // location 1, the "No Location" placeholder other events point at, is never removed
                    if (eventDetail.getLocationDetail().getLocationId() != LocationDetailTable.NoLocationId && ldt.delete(swarmDB,eventDetail.getLocationDetail()) != 1) {
                        _logger.log(Log.ERROR, _tag, "Unable to delete connection detail: " + connectionDetail.toString());
                    }

                }

                // The connection detail row goes last, after every one of its events has been
                // processed, whether or not those deletions succeeded.
                long removedConnectionDetail = cdt.remove(swarmDB, connectionDetail);
                if (removedConnectionDetail != 1) {
                    _logger.log(Log.ERROR, _tag, "Unable to delete : " + connectionDetail.toString());
                }
            }
        }
    }

	@Override
	public String getTransactionDescription() {
		return "RemoveListOfConnectionDetails";
	}

	@Override
	public Void getItem(SQLiteDatabase dbItem) {
		return null;
	}

}
