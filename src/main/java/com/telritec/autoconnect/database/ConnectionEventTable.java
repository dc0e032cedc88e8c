/*
 * Records connections as event rows, each linking a BSSID/SSID pair to an event id.
 * insertConnection writes every table involved, in a fixed order. It stores the connection detail
 * unless an equal one is already there, then a location row, then an event detail that refers to
 * that location, and finally the link row here using the new event id. The composite key over
 * BSSID, SSID and event id lets one network collect many events. Helper tables are built per call
 * from the stored context, and all writes use the database the caller passes in.
 */
package com.telritec.autoconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telritec.autoconnect.location.LocationDetail;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;

public class ConnectionEventTable {
    public static final String TABLE = "connectionEventTable";
    public static final String COLUMN_EVENTID = "eventID";
    public static final String COLUMN_BSSID = "bssid";
    public static final String COLUMN_SSID = "ssid";

    private static final String _tag = ConnectionEventTable.class.getSimpleName();

    private static final String DATABASE_CREATE = "create table " + TABLE + "("
            + COLUMN_EVENTID + " integer,"
            + COLUMN_BSSID + " text not null,"
            + COLUMN_SSID + " text not null,"
            + "primary key (" + COLUMN_BSSID + ", " + COLUMN_SSID + ", " + COLUMN_EVENTID + "),"
            + "foreign key(" + ConnectionDetailTable.COLUMN_BSSID + ", " + ConnectionDetailTable.COLUMN_SSID + ") " +
              "references " + ConnectionDetailTable.TABLE + "(" +
                ConnectionDetailTable.COLUMN_BSSID + ", " +
                ConnectionDetailTable.COLUMN_SSID + "),"
            + "foreign key(" + COLUMN_EVENTID + ") " +
              "references eventDetail(eventID)"
            + ")";

    /**
     * Kept so insertConnection can construct the connection detail, location and event detail
     * table helpers, each of which builds its own logger from it.
     */
    private Context _context;
    private MessageLogger _logger;

    public ConnectionEventTable(Context context) {
        _context = context;
        _logger = new MessageLogger(context);
    }

    public static void create(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        drop(database);
        create(database);
    }

    public static void drop(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Returns the new rowid, or -1 when SQLiteDatabase.insert fails, for example when the same
     * BSSID, SSID and event id triple is already stored.
     */
    private long insertConnectionEvent(SQLiteDatabase database, final String bssid, final String ssid, final long eventID) {
        if (database == null) {
            throw new IllegalStateException("database should not be null");
        }

        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException("bssid should not be null or empty");
        }

        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("ssid should not be null or empty");
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_BSSID, bssid);
        values.put(COLUMN_SSID, ssid);
        values.put(COLUMN_EVENTID, eventID);

        _logger.log(Log.DEBUG, _tag, String.format("inserting: EventID=%d %s %s",
                values.get(COLUMN_EVENTID), values.get(COLUMN_BSSID), values.get(COLUMN_SSID)));
        return database.insert(TABLE, null, values);
    }

    /**
     * Returns the link row's rowid, or -1 when the database is null or the connection, event
     * detail or link insert fails; a failed location insert does not stop it. Each step's id feeds
     * the next, so the order is fixed: the event detail needs the location id and the link row
     * needs the event detail id. This method does not undo inserts already made when a later step
     * fails.
     */
    public long insertConnection(SQLiteDatabase database, IConnectionDetail connection, LocationDetail locationDetail) {
        long threadId = Thread.currentThread().getId();
        long returnValue = -1;
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to insert connection details");

        if (database == null) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId  + " Retrieved database from native store, it was null.");
            return returnValue;
        }

        long connectionRowId;
        ConnectionDetailTable connectionDetailTable = new ConnectionDetailTable(_context);
        LocationDetailTable locationDetailTable = new LocationDetailTable(_context);
        EventDetailTable eventDetailTable = new EventDetailTable(_context);

        ConnectionDetail prevConnection  = connectionDetailTable.retrieve(database,
                connection.getBSSID(), connection.getSSID());
        // Inserts when nothing is stored or IsSame reports a difference; an insert that collides
        // with the existing BSSID/SSID primary key returns -1 and ends the method below.
        if ((prevConnection == null) || (!IsSame(prevConnection, connection))) {
            connectionRowId = connectionDetailTable.insert(database, connection.getBSSID(), connection.getSSID(),
                connection.getIPAddress(), connection.getLinkSpeed(), connection.getDNS1(), connection.getDNS2(),
                connection.getGateway(), connection.getNetmask(), connection.getServerAddress());
        } else {
            // Any value other than -1 would do; it only marks that the stored row is reused, so
            // the failure check below passes.
            connectionRowId = 1;
        }

        if (connectionRowId == -1) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Failed to insert connection.");
            return returnValue;
        }

        long locationDetailId = -1;
        if (locationDetail != null) {
            locationDetailId = locationDetailTable.insert(database, locationDetail);
            if (locationDetailId == -1) {
                _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Failed to insert location.");
            }
        }

        // fall back to location id 1 when no location could be stored
        if (locationDetailId == -1) {
            locationDetailId = LocationDetailTable.NoLocationId;
        }

        // Example: a null locationDetail leaves the id at -1, so the event detail is written with
        // LocationDetailTable.NoLocationId instead.
        long eventDetailId = eventDetailTable.insert(database, locationDetailId);
        if (eventDetailId == -1) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Failed to insert event detail.");
            return returnValue;
        }

        // The link row's rowid, or its -1 on failure, becomes the method's result.
        returnValue = insertConnectionEvent(database, connection.getBSSID(), connection.getSSID(), eventDetailId);
        if (returnValue == -1) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Failed to insert connection event detail.");
        }


        return returnValue;
    }

    /**
     * Checks the BSSID first and the SSID only when the BSSIDs match, and logs the first
     * difference found. Returns true only when both compare equal under Util's rules.
     */
    private boolean IsSame(ConnectionDetail prevConnection, IConnectionDetail curConnection) {
        boolean returnValue = false;
        if (!Util.isSameBSSID(prevConnection.getBSSID(), curConnection.getBSSID())) {
            _logger.log(Log.INFO, _tag, "Have BSSID" + prevConnection.getBSSID() + "got " + curConnection.getBSSID());
        } else if (!Util.isSameSSID(prevConnection.getSSID(), curConnection.getSSID())) {
            _logger.log(Log.INFO, _tag, "Have SSID" + prevConnection.getSSID() + "got " + curConnection.getSSID());
        } else {
            returnValue = true;
        }
        return  returnValue;
    }

    /**
     * Deletes the link row for this exact event id and pair and returns how many rows went, 0 or 1
     * given the primary key. The matching connection detail and event detail rows are left in
     * place.
     */
    public int remove(SQLiteDatabase database, long connectionEventId, String bssid, String ssid) {
        if (database == null) {
            throw new IllegalStateException("database should not be null");
        }

        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException("bssid should not be null or empty");
        }

        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("ssid should not be null or empty");
        }

        return database.delete(TABLE, COLUMN_EVENTID + "=? AND " + COLUMN_BSSID + "=? AND " +
                        COLUMN_SSID + "=?",
                      new String[] { Long.toString(connectionEventId), bssid, ssid });
    }
}
