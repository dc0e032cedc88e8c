/*
 * Records whether an access point is a captive portal on its connection-detail row. run first
 * updates the row for the access point's BSSID and SSID. When no row matches, it runs
 * SaveConnectionEvent on the same database to create the row from the connection detail, then
 * retries the update once. A second miss is only logged as a warning. The connection context
 * supplies the logger and the Android context, and is passed on to the nested transaction.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.library.log.MessageLogger;

public class UpdateCaptivePortal implements IDatabaseTransaction<Void> {
    private static final String _tag = "UpdateCaptivePortal";
    private AccessPoint _ap;
    private MessageLogger _logger;
    private IConnectionDetail _connectionDetail;
    private Context _context;
    private IConnectionContext _swarmContext;

    public UpdateCaptivePortal(IConnectionContext swarmContext, AccessPoint ap, IConnectionDetail connectionDetail) {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
        _ap = ap;
        _swarmContext = swarmContext;
        _connectionDetail = connectionDetail;
    }

    @Override
    public void run(SQLiteDatabase db) {
        // The connection detail is checked before the database because both the portal flag and
        // the fallback insert read from it.
        if(_connectionDetail == null)
            throw new IllegalStateException();

        // A null database is only logged here, and the method returns without throwing or writing
        // anything.
        if( db == null ) {
            _logger.log(Log.ERROR, _tag, "Retrieved database from native store, it was null.");
        }else {
            _logger.log(Log.DEBUG, _tag, String.format("Update captive portal transaction %s (%s) is CP %s", _ap.getBSSID(), _ap.getSSID(), _connectionDetail.getIsCaptivePortal()));

            ConnectionDetailTable connectionDetailTable = new ConnectionDetailTable(_context);

            long numRows = connectionDetailTable.updateIsPortal(db, _ap.getBSSID(), _ap.getSSID(), _connectionDetail.getIsCaptivePortal());

            if(numRows == 0) {
                _logger.log(Log.DEBUG, _tag, String.format("Update captive portal transaction %s (%s) is CP %s needs to insert first", _ap.getBSSID(), _ap.getSSID(), _connectionDetail.getIsCaptivePortal()));

                // SaveConnectionEvent is run directly on this db handle, so the row it writes is
                // there for the retry below.
                SaveConnectionEvent eventTransaction = new SaveConnectionEvent(_swarmContext, _connectionDetail);

                eventTransaction.run(db);

                numRows = connectionDetailTable.updateIsPortal(db, _ap.getBSSID(), _ap.getSSID(), _connectionDetail.getIsCaptivePortal());

                // A second zero count is logged as a warning, and the method still returns
                // normally.
                if(numRows == 0) {
                    _logger.log(Log.WARN, _tag, String.format("Update captive portal transaction %s (%s) is CP %s there may be a problem, if the value isn't already known", _ap.getBSSID(), _ap.getSSID(), _connectionDetail.getIsCaptivePortal()));
                }

            }
        }
    }

    @Override
    public String getTransactionDescription() {
        return "UpdateCaptivePortal";
    }

    @Override
    public Void getItem(SQLiteDatabase db) {
        return null;
    }
}
