/*
 * Looks up the stored connection detail for one BSSID and SSID pair, which is fixed when the
 * object is built. The transaction runner passes in an opened database, and getItem hands that
 * database to ConnectionDetailTable.retrieve.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

public class GetConnectionDetails implements
        IDatabaseTransaction<IConnectionDetail>
{
    private MessageLogger _logger;
    private String _bssid;
    private String _ssid;
    private Context _context;
    private static final String _tag = "GetConnectionDetails";
    
    public GetConnectionDetails(Context context, String bssid, String ssid)
    {
        _context = context;
        _logger = new MessageLogger(_context);
        _bssid = bssid;
        _ssid = ssid;
    }
    
    @Override
    public void run(SQLiteDatabase database)
    {
    }

    @Override
    public String getTransactionDescription()
    {
        return null;
    }

    /**
     * Builds a fresh ConnectionDetailTable on each call and returns whatever its retrieve gives
     * for the stored pair, passing its result through unchanged.
     */
    @Override
    public IConnectionDetail getItem(SQLiteDatabase database)
    {
        long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve the connection detail " + _bssid + "(" + _ssid + ")");
        ConnectionDetailTable cdt = new ConnectionDetailTable(_context);
        IConnectionDetail cd = cdt.retrieve(database, _bssid, _ssid);
        return cd;
    }

}
