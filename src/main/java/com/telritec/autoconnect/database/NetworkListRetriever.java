/*
 * A retrieval transaction that reads saved network settings through NetworkSettingsTable, either
 * as a list or as an ItemDispensor. Which list query runs depends on the constructor: without scan
 * results it asks getAllItems for everything, and with them it calls the overload that takes the
 * scan results. Both retrieval methods log an error and return null when the database is null
 * instead of throwing.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class NetworkListRetriever implements IDatabaseRetrieveTransaction<NetworkItem>
{
    private Context _context;
    private MessageLogger _logger;
    private static final String _tag = "NetworkListRetriever";
    /**
     * Left null by the one-argument constructor, or when null is passed in, and that null makes
     * retrieveList run the query without scan results.
     */
    private List<IScanResultItem> _scanResultItems;

    public NetworkListRetriever(IConnectionContext swarmContext)
    {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
    }
    
    public NetworkListRetriever(IConnectionContext swarmContext, List<IScanResultItem> scanResultItems)
    {
        _logger = swarmContext.getMessageLogger();
        _context = swarmContext.getContext();
        _scanResultItems = scanResultItems;
    }
    
    @Override
    public List<NetworkItem> retrieveList(SQLiteDatabase database)
    {
        // When database is null, the method returns null after logging, so callers must check the
        // result.
        List<NetworkItem> list = null;
        long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve NetworkItem list");
        if (database == null)
        {
            _logger.log(Log.ERROR, _tag,  "ThreadId " + threadId + " Retrieved database from native store, it was null.");
        }
        else
        {
            NetworkSettingsTable networksTable = new NetworkSettingsTable(_context);
            if (_scanResultItems == null)
            {
                list = networksTable.getAllItems(database);
            }
            else
            {
                list = networksTable.getAllItems(database, _scanResultItems);
            }
        }
        return list;
    }
    
    /**
     * Declares ItemDispensor itself as the return type, which a covariant override allows. The
     * scan results are not used here, and the whole map comes from getAllByHashKey.
     */
    @Override
    public ItemDispensor retrieveDispensor(SQLiteDatabase database)
    {
        ItemDispensor dispensor = null;
        long threadId = Thread.currentThread().getId();
        _logger.log(Log.INFO, _tag, "ThreadId " + threadId + " initiating transaction to retrieve NetworkItem list");
        if (database == null)
        {
            _logger.log(Log.ERROR, _tag,  "ThreadId " + threadId + " Retrieved database from native store, it was null.");
        }
        else
        {
            NetworkSettingsTable networksTable = new NetworkSettingsTable(_context);
            dispensor = networksTable.getAllByHashKey(database);
        }
        return dispensor;
    }

    public String getTransactionDescription()
    {
        // Gives the fixed text "Retrieve Network Items by NetworkListRetriever" whichever
        // constructor was used.
        return "Retrieve Network Items by " + _tag;
    }

}
