/*
 * Fetches the saved network settings for one BSSID and SSID pair, fixed when the object is built,
 * by calling NetworkSettingsTable.get on the database the caller supplies.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GetNetworkListItem implements IDatabaseTransaction<NetworkItem>
{
    private String _bssid;
    private String _ssid;
    private Context _context;
    
    public GetNetworkListItem(Context context, String connectedBSSID, String connectedSSID)
    {
        _bssid = connectedBSSID;
        _ssid = connectedSSID;
        _context = context;
    }
    
    @Override
    public void run(SQLiteDatabase database)
    {
    }

    @Override
    public String getTransactionDescription()
    {
        // Gives the pair as BSSID(SSID), for example "Get NetworkList item for aa:bb(Home)".
        return "Get NetworkList item for " + _bssid + "(" + _ssid + ")";
    }
    
    @Override
    public NetworkItem getItem(SQLiteDatabase database)
    {
        // A new table helper is made on each call from the stored Context.
        NetworkSettingsTable nst = new NetworkSettingsTable(_context);
        NetworkItem item = nst.get(database, _bssid, _ssid);
        return item;
    }

}
