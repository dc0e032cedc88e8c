/*
 * Sets the preferred flag of one network, keyed by BSSID and SSID, in the network settings table
 * as a database transaction. run looks the pair up and inserts a row first when none exists, so
 * the following update always has a row to match. A failed insert or an update that touches no
 * rows ends in an IllegalStateException, and getItem yields nothing.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

public class SetPreferredNetwork implements IDatabaseTransaction<Void> {
    private static final String _tag = "SetPreferredNetwork";
    private String _bssid;
    private String _ssid;
    private boolean _preferred;
    private MessageLogger _logger;
    private Context _context;

    public SetPreferredNetwork(Context context, String bssid, String ssid, boolean preferred) {
        _bssid = bssid;
        _ssid = ssid;
        _preferred = preferred;
        _context = context;
        _logger = new MessageLogger(context);
    }

    @Override
    public void run(SQLiteDatabase db) {
        long tid = Thread.currentThread().getId();

        _logger.log(Log.INFO, _tag, "ThreadId " + tid + " insert network setting");

        // A null database is logged and rejected before any table is touched, so the caller learns
        // the store was not open.
        if( db == null ) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + tid + " Retrieved database from native store, it was null.  Likely was not open.");
            throw new IllegalStateException("Database should not be null");
        }else {
            NetworkSettingsTable networkSettingsTable = new NetworkSettingsTable(_context);

            NetworkItem existingNetwork = networkSettingsTable.get(db, _bssid, _ssid);

            // Looking the pair up before inserting keeps one row per BSSID/SSID pair; without it,
            // repeated calls could add duplicate rows.
            if (existingNetwork == null) {
                long rowid = networkSettingsTable.insert(db, _bssid, _ssid);

                // The table's insert is treated as failed when it returns -1, and the flag is then
                // never written.
                if (rowid == -1)
                    throw new IllegalStateException("SetPreferredNetwork should have been able to insert " + _bssid + "(" + _ssid + ") with preferred = " + _preferred);
            }

            long numUpdated = networkSettingsTable.updatePreferredNetwork(db, _bssid, _ssid, _preferred);

            // Zero updated rows means the row just found or inserted was not matched, and this is
            // thrown rather than ignored.
            if(numUpdated < 1)
                throw new IllegalStateException("SetPreferredNetwork should have been able to update " + _bssid + "(" + _ssid + ") with preferred = " + _preferred);
        }
    }

    @Override
    public String getTransactionDescription() {
        return "Set BSSID, SSID " + _bssid + ", " + _ssid + " Preferred Network to " + _preferred + " in NetworksTable";
    }

    @Override
    public Void getItem(SQLiteDatabase db) {
        return null;
    }
}
