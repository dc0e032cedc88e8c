/*
 * Stores one row per BSSID/SSID pair and reads rows back as ConnectionDetail objects. Each row
 * holds a network's IP, link speed, DNS, gateway, netmask and server address values plus a
 * captive-portal state. The static create, drop and upgrade methods manage the schema. Instance
 * methods work on a SQLiteDatabase the caller already opened and never open or close it
 * themselves. insert leaves the portal column at its default, so updateIsPortal can set it while
 * it still holds 2. retrieve fetches one pair, and getDetails looks up a whole scan list,
 * collecting hits into a map keyed by getKey.
 */
package com.telritec.autoconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telritec.library.entity.BEnum;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.HashMap;
import java.util.List;

public class ConnectionDetailTable {
    public static final String TABLE = "connectionDetail";
    public static final String COLUMN_BSSID = "bssID";
    public static final String COLUMN_SSID = "ssID";
    public static final String COLUMN_IPADDRESS = "ipAddress";
    public static final String COLUMN_LINKSPEED = "linkSpeed";
    public static final String COLUMN_DNS1 = "dns1";
    public static final String COLUMN_DNS2 = "dns2";
    public static final String COLUMN_GATEWAY = "gateway";
    public static final String COLUMN_NETMASK = "netmask";
    public static final String COLUMN_SERVERADDRESS = "serverAddress";
    /**
     * Holds the captive-portal state as an integer: updateIsPortal writes a BEnum ordinal here,
     * and retrieve and getDetails turn it back into a BEnum with BEnum.valueOf.
     */
    public static final String COLUMN_ISPORTAL = "isCaptivePortal";

    private static final String _tag = ConnectionDetailTable.class.getSimpleName();

    // the captive portal column defaults to 2 (not yet determined)
    private static final String DATABASE_CREATE = "create table " + TABLE + "("
            + COLUMN_BSSID + " text not null,"
            + COLUMN_SSID + " text not null,"
            + COLUMN_IPADDRESS + " integer,"
            + COLUMN_LINKSPEED + " integer,"
            + COLUMN_DNS1 + " integer,"
            + COLUMN_DNS2 + " integer,"
            + COLUMN_GATEWAY + " integer,"
            + COLUMN_NETMASK + " integer,"
            + COLUMN_SERVERADDRESS + " integer,"
            + COLUMN_ISPORTAL + " integer default 2,"
            + "primary key (" + COLUMN_BSSID + ", " + COLUMN_SSID + "))";

    private MessageLogger _logger;

    /**
     * Projection shared by retrieve and getDetails; both locate each column by name with
     * getColumnIndex, so the order of this array does not affect them.
     */
    private String[] allColumns = { COLUMN_BSSID, COLUMN_SSID, COLUMN_IPADDRESS, COLUMN_LINKSPEED, COLUMN_DNS1,
                                    COLUMN_DNS2, COLUMN_GATEWAY, COLUMN_NETMASK, COLUMN_SERVERADDRESS, COLUMN_ISPORTAL};

    public ConnectionDetailTable(Context context) {
        _logger = new MessageLogger(context);
    }

    public static void create(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored: any upgrade drops the table and recreates it empty, so
     * every stored connection detail is lost.
     */
    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        drop(database);
        create(database);
    }

    public static void drop(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Returns the number of rows changed. It is 1 when the pair exists and its portal column still
     * holds 2, and 0 when the pair is missing or an earlier call already moved the value off 2. A
     * null isPortal throws at ordinal() before anything is logged or written.
     */
    public long updateIsPortal(SQLiteDatabase database, final String bssid, final String ssid, final BEnum isPortal) {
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
        values.put(COLUMN_ISPORTAL, isPortal.ordinal());
        _logger.log(Log.DEBUG, _tag, String.format("updating: BSSID=%s SSID=%s IsPortal=%s",
                bssid, ssid, isPortal));
        // only rows whose captive portal state is still undetermined are updated
        return database.update(TABLE, values, COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ? AND " + COLUMN_ISPORTAL +
                        " == 2", new String[] { bssid, ssid}
        );
    }

    /**
     * Returns the new rowid, or -1 as SQLiteDatabase.insert reports on failure, which includes a
     * pair whose BSSID and SSID already form an existing primary key. The portal column is not
     * written, so a new row starts at the default 2 and stays open to updateIsPortal.
     */
    public long insert(SQLiteDatabase database, final String bssid, final String ssid, final int ipAddress,
                       final int linkSpeed, final int dns1, final int dns2, final int gateway, final int netmask,
                       final int serverAddress) {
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
        values.put(COLUMN_IPADDRESS, ipAddress);
        values.put(COLUMN_LINKSPEED, linkSpeed);
        values.put(COLUMN_DNS1, dns1);
        values.put(COLUMN_DNS2, dns2);
        values.put(COLUMN_GATEWAY, gateway);
        values.put(COLUMN_NETMASK, netmask);
        values.put(COLUMN_SERVERADDRESS, serverAddress);

        _logger.log(Log.DEBUG, _tag, String.format("inserting: BSSID=%s SSID=%s IP=%d LINKSPEED=%d",
                values.get(COLUMN_BSSID), values.get(COLUMN_SSID), values.get(COLUMN_IPADDRESS),
                values.get(COLUMN_LINKSPEED)));
        return database.insert(TABLE, null, values);
    }

    /**
     * Returns null when no row matches. If reading a column throws, the exception is logged and
     * the method returns whatever it had built so far: null if the failure came before the object
     * was created, otherwise an object with only some fields set.
     */
    public ConnectionDetail retrieve(SQLiteDatabase database, String bssid, String ssid) {
        ConnectionDetail details = null;
        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException("bssid should not be null or empty");
        }

        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("ssid should not be null or empty");
        }

        Cursor cursor = database.query(TABLE, allColumns, COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ?",
                new String[] {bssid, ssid}, null, null, null, null);
        try {
            if (cursor.getCount() < 1) {
                return details;
            }

            // The primary key allows at most one matching row, so only the first is read;
            // moveToNext steps from the before-first position onto it.
            cursor.moveToNext();

            details = new ConnectionDetail();
            int isPortalIndex = cursor.getColumnIndex(COLUMN_ISPORTAL);
            int isPortal = cursor.getInt(isPortalIndex);
            details.setIsCaptivePortal(BEnum.valueOf(isPortal));

            int bssidIndex = cursor.getColumnIndex(COLUMN_BSSID);
            details.setBSSID(cursor.getString(bssidIndex));
            details.setSSID(cursor.getString(cursor.getColumnIndex(COLUMN_SSID)));
            details.setIPAddress(cursor.getInt(cursor.getColumnIndex(COLUMN_IPADDRESS)));
            details.setLinkSpeed(cursor.getInt(cursor.getColumnIndex(COLUMN_LINKSPEED)));
            details.setDNS1(cursor.getInt(cursor.getColumnIndex(COLUMN_DNS1)));
            details.setDNS2(cursor.getInt(cursor.getColumnIndex(COLUMN_DNS2)));
            details.setGateway(cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY)));
            details.setNetmask(cursor.getInt(cursor.getColumnIndex(COLUMN_NETMASK)));
            details.setServerAddress(cursor.getInt(cursor.getColumnIndex(COLUMN_SERVERADDRESS)));

        }  catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + ex.getMessage());
        } finally {
            // Runs in finally, so the cursor is released on the early empty-result return and
            // after a caught exception alike.
            cursor.close();
        }

        return details;
    }

    /**
     * Runs one query per scan item, so a list of 10 networks issues 10 separate queries on the
     * caller's database. Items with no stored row are skipped, and a failure while reading one
     * item is logged without stopping the loop. Two scan items with the same pair end up as a
     * single map entry.
     */
    public ConnectionDetailDispensor getDetails(SQLiteDatabase database, List<IScanResultItem> networks) {
        if (database == null) {
            throw new IllegalStateException("database should not be null");
        }

        ConnectionDetail details;
        HashMap<String, IConnectionDetail> connectionDetailHash = new HashMap<String, IConnectionDetail>();
        for (IScanResultItem networkItem: networks) {
            Cursor cursor = database.query(TABLE, allColumns, COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ?",
                    new String[]{networkItem.getBSSId(), networkItem.getSSId()}, null, null, null, null);
            try {
                if (cursor.getCount() < 1) {
                    // continue still passes through the finally block, so the cursor for a network
                    // with no stored row is closed too.
                    continue;
                }

                cursor.moveToNext();

                details = new ConnectionDetail();
                int isPortalIndex = cursor.getColumnIndex(COLUMN_ISPORTAL);
                int isPortal = cursor.getInt(isPortalIndex);
                details.setIsCaptivePortal(BEnum.valueOf(isPortal));

                int bssidIndex = cursor.getColumnIndex(COLUMN_BSSID);
                details.setBSSID(cursor.getString(bssidIndex));
                details.setSSID(cursor.getString(cursor.getColumnIndex(COLUMN_SSID)));

                _logger.log(Log.DEBUG, _tag, String.format("Distinct Network %s (%s) Captive Portal is %s",
                        details.getBSSID(), details.getSSID(), details.getIsCaptivePortal()));

                details.setIPAddress(cursor.getInt(cursor.getColumnIndex(COLUMN_IPADDRESS)));
                details.setLinkSpeed(cursor.getInt(cursor.getColumnIndex(COLUMN_LINKSPEED)));
                details.setDNS1(cursor.getInt(cursor.getColumnIndex(COLUMN_DNS1)));
                details.setDNS2(cursor.getInt(cursor.getColumnIndex(COLUMN_DNS2)));
                details.setGateway(cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY)));
                details.setNetmask(cursor.getInt(cursor.getColumnIndex(COLUMN_NETMASK)));
                details.setServerAddress(cursor.getInt(cursor.getColumnIndex(COLUMN_SERVERADDRESS)));

                // The entry is added only after every field is read, so an item whose read throws
                // midway never reaches the map.
                connectionDetailHash.put(getKey(details.getBSSID(), details.getSSID()), details);
            }  catch (Exception ex) {
                _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + ex.getMessage());
            } finally {
                cursor.close();
            }
        }

        return new ConnectionDetailDispensor(connectionDetailHash);
    }

    /**
     * Uses the key builder supplied by ConnectionDetail and calls build() before reading the
     * result with getKey(); getDetails keys its map with this value, so lookups for a pair need
     * the same key.
     */
    public static String getKey(String bssid, String ssid) {
        IKeyBuilder keyBuilder = ConnectionDetail.getKeyBuilder(bssid, ssid);
        keyBuilder.build();

        return keyBuilder.getKey();
    }

    /**
     * Returns the number of deleted rows, 0 when none match. Only a null SSID is rejected here; an
     * empty one is passed to the query as is.
     */
    public long remove(SQLiteDatabase database, IConnectionDetail connectionDetail) {
        if (database == null) {
            throw new IllegalStateException("database should not be null");
        }

        if ((connectionDetail.getBSSID() == null) || (connectionDetail.getBSSID().length() == 0)) {
            throw new IllegalArgumentException("Cannot delete a connection detail whose BSSID is null or empty");
        }

        if (connectionDetail.getSSID() == null) {
            throw new IllegalArgumentException("Cannot delete a connection detail whose SSID is null");
        }

        return database.delete(TABLE, COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " =?",
                new String[]{connectionDetail.getBSSID(), connectionDetail.getSSID()});
    }
}
