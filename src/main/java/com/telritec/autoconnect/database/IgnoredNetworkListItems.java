/*
 * A retrieval transaction that returns the saved network settings entries marked as ignored. It
 * takes its logger and Context from a connection context and delegates the query to
 * NetworkSettingsTable.getAllIgnored.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class IgnoredNetworkListItems implements IDatabaseRetrieveTransaction<NetworkItem>
{
    private Context _context;
    private MessageLogger _logger;
    private static final String _tag = "IgnoredNetworkListItems";

    /**
     * The logger and Context are shared with the connection context rather than created here.
     */
    public IgnoredNetworkListItems(IConnectionContext swarmContext)
    {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
    }
    
    @Override
    public List<NetworkItem> retrieveList(SQLiteDatabase database)
    {
        // Stays null when the database is null: the method logs an error and returns null instead
        // of throwing, so callers must handle a null list. Otherwise it returns whatever
        // getAllIgnored gives.
        List<NetworkItem> list = null;
        long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve ingored NetworkItem list");
        if (database == null)
        {
            _logger.log(Log.ERROR, _tag,  "ThreadId " + threadId + " Retrieved database from native store, it was null.");
        }
        else
        {
            NetworkSettingsTable networksTable = new NetworkSettingsTable(_context);
            list = networksTable.getAllIgnored(database);
        }
        return list;
    }

    @Override
    public IItemDispensor<NetworkItem> retrieveDispensor(SQLiteDatabase database)
    {
        return null;
    }
    
    public String getTransactionDescription()
    {
        return "Retrieval of NetworkItems by " + _tag;
    }

}
