/*
 * Stores per-network user settings in the SQLite table networks, one row per BSSID and SSID pair.
 * Each row holds three tri-state flags (ignored, preferred, portal allowed) and a last-update
 * timestamp. Every instance method takes an already open SQLiteDatabase, and the static create,
 * drop and upgrade methods manage the schema. Rows start through insert with all flags Unknown,
 * the update methods then set single flags by key, and the readers turn cursor rows into
 * NetworkItem objects through getNetwork. Setting ignored to true clears preferred and setting
 * preferred to true clears ignored, so these two updates never leave both flags true.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkSettingsTable {
    public static final String TABLE = "networks";
    public static final String COLUMN_BSSID = "bssid";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_ISIGNORED = "isignored";
    public static final String COLUMN_ISPREFERRED = "ispreferred";
    public static final String COLUMN_ISPORTALALLOWED = "isportalallowed";
    public static final String COLUMN_LAST_TIMESTAMP = "updatetimespan";
    private static final String _tag = "NetworksTable";
    /**
     * bssid and ssid form a composite primary key, so each pair has at most one row and insert's
     * CONFLICT_REPLACE overwrites instead of duplicating. Both columns are NOT NULL, which is why
     * the methods reject a null ssid while accepting an empty one. The flag columns hold integers:
     * BEnum codes from insert and upgrade, and booleans from the update methods.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE + "(" + COLUMN_BSSID
            + " text" + " not null, " + COLUMN_SSID + " text not null," + COLUMN_ISIGNORED + " integer,"
            + COLUMN_ISPREFERRED + " integer," + COLUMN_ISPORTALALLOWED + " integer,"
            + COLUMN_LAST_TIMESTAMP + " text,"
            + "primary key (bssid, ssid )" + ");";
    /**
     * Projection for the query-based readers; its order differs from the table's, but getNetwork
     * looks columns up by name, so the order does not matter.
     */
    private String[] allColumns = {COLUMN_BSSID, COLUMN_SSID, COLUMN_ISIGNORED,
            COLUMN_ISPORTALALLOWED, COLUMN_LAST_TIMESTAMP, COLUMN_ISPREFERRED};
    private MessageLogger _logger;

    public NetworkSettingsTable(Context context) {
        _logger = new MessageLogger(context, true);
    }

    /**
     * Adds a row for the pair with all three flags at BEnum.Unknown and the timestamp from
     * LiFiNativeStore.getDateTime. Because of the composite key and CONFLICT_REPLACE, calling it
     * for a pair that already exists replaces that row and resets its stored flags to Unknown,
     * which is why PropagateNetworkListAttributes calls get first. Returns the row id from
     * insertWithOnConflict, or -1 on failure.
     */
    public long insert(SQLiteDatabase sqLite, String bssid, String ssid){
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( null == ssid ){
            throw new IllegalArgumentException("ssid should not be null, but can be empty");
        }
        if ( sqLite == null ){
            throw new IllegalStateException("database has not been opened yet");
        }

        ContentValues values = new ContentValues();
        values.put( COLUMN_BSSID, bssid);
        values.put( COLUMN_SSID, ssid);
        values.put(COLUMN_ISIGNORED, BEnum.toInt(BEnum.Unknown));
        values.put(COLUMN_ISPREFERRED, BEnum.toInt(BEnum.Unknown));
        values.put(COLUMN_ISPORTALALLOWED, BEnum.toInt(BEnum.Unknown));
        values.put(COLUMN_LAST_TIMESTAMP, LiFiNativeStore.getDateTime());
        // insert this into a database
        _logger.log(Log.DEBUG, _tag, String.format("inserting: %s %s isIgnored %d isPortalAllowed %d isPreferred %d",
                values.get(COLUMN_BSSID), values.get(COLUMN_SSID), values.get(COLUMN_ISIGNORED),
                values.get(COLUMN_ISPORTALALLOWED), values.get(COLUMN_ISPREFERRED)));

         return sqLite.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets the ignored flag of an existing row for the pair and refreshes its timestamp. It never
     * creates a row, so an unknown pair returns 0. The result is the number of rows updated, at
     * most 1 given the primary key.
     */
    public long updateIgnored( SQLiteDatabase db, String bssid, String ssid, boolean isIgnored) {
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( null == ssid ){
            throw new IllegalArgumentException("ssid should not be null but can be empty");
        }
        _logger.log(Log.DEBUG, _tag, "update ignored " + bssid + " " + ssid + " " + isIgnored);

        ContentValues values = new ContentValues();
        // The boolean is bound as an integer, 1 for true and 0 for false, and getAllIgnored
        // filters on that 1. Only true touches the preferred column; false leaves it as it was.
        values.put(COLUMN_ISIGNORED, isIgnored);

        //if network is ignored, we cannot prefer that network
        if (isIgnored) {
            values.put(COLUMN_ISPREFERRED, false);
        }

        values.put(COLUMN_LAST_TIMESTAMP, LiFiNativeStore.getDateTime());
        long rowsAffected = db.update(TABLE, values, COLUMN_BSSID +" = ? AND " + COLUMN_SSID + " = ?", new String[]{bssid, ssid});
        return rowsAffected;
    }

    /**
     * Counterpart of updateIgnored for the preferred flag. True also writes ignored as false,
     * while false changes only the preferred flag. Returns the rows updated, which is 0 when the
     * pair has no row.
     */
    public long updatePreferredNetwork( SQLiteDatabase db, String bssid, String ssid, boolean isPreferred) {
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( null == ssid ){
            throw new IllegalArgumentException("ssid should not be null but can be empty");
        }
        _logger.log(Log.DEBUG, _tag, "update ignored " + bssid + " " + ssid + " " + isPreferred);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ISPREFERRED, isPreferred);

        // if network is preferred, we cannot ignore it
        if (isPreferred) {
            values.put(COLUMN_ISIGNORED, false);
        }

        values.put(COLUMN_LAST_TIMESTAMP, LiFiNativeStore.getDateTime());
        long rowsAffected = db.update(TABLE, values, COLUMN_BSSID +" = ? AND " + COLUMN_SSID + " = ?", new String[]{bssid, ssid});
        return rowsAffected;
    }

    /**
     * Sets only the portal-allowed flag and the timestamp; this flag is independent of the other
     * two. Returns the rows updated, which is 0 for an unknown pair.
     */
    public long updateIsPortalAllowed( SQLiteDatabase db, String bssid, String ssid, boolean  isPortalAllowed){
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( null == ssid ){
            throw new IllegalArgumentException("ssid should not be null but can be empty");
        }
        _logger.log(Log.DEBUG, _tag, "update is portal allowed " + bssid + " " + ssid + " " + isPortalAllowed);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ISPORTALALLOWED, isPortalAllowed);
        values.put(COLUMN_LAST_TIMESTAMP, LiFiNativeStore.getDateTime());
        long rowsAffected = db.update(TABLE, values, COLUMN_BSSID +" = ? AND " + COLUMN_SSID + " = ?", new String[]{bssid, ssid});
        return rowsAffected;
    }


    /**
     * Removes the row for the pair if present. The row count from db.delete is discarded, so a
     * pair that has no row passes silently.
     */
    public void delete ( SQLiteDatabase db, String bssid, String ssid){
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("ssid should not be null or empty");
        }
        db.delete(TABLE, COLUMN_BSSID +" = ? AND " + COLUMN_SSID + " = ?", new String[]{bssid, ssid});
    }

    /**
     * Looks up one row by its key and returns it as a NetworkItem, or null when no row matches.
     * Any failure is logged and also yields null. The more-than-one-row check throws inside the
     * inner try, so its IllegalStateException is caught there, and a failed query lands in the
     * outer catch. The argument checks before the try still throw to the caller.
     */
    public NetworkItem get(SQLiteDatabase db, String bssid, String ssid){
        if ( db == null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        if ( TextUtils.isEmpty( bssid)){
            throw new IllegalArgumentException("bssid should not be null or empty");
        }
        if ( ssid == null ){
            throw new IllegalArgumentException("ssid should not be null but can be empty");
        }

        NetworkItem network = null;
        try {
            Cursor rs = db.query(TABLE, allColumns, COLUMN_BSSID + " = ? AND " + COLUMN_SSID + " = ?", new String[]{bssid, ssid}, null, null, null, null);
            try {
                // Returning here still runs the finally block, so the cursor is closed on this
                // path too.
                if ( rs.getCount() == 0 ){
                    return null;
                }
                if ( rs.getCount() > 1 ){
                    throw new IllegalStateException("multiple rows for same bssid and ssid should not exist");
                }
                // Exactly one row exists at this point, so moveToFirst positions on it before
                // getNetwork reads it.
                rs.moveToFirst();
                network = getNetwork(rs);
            }
            catch ( Exception e ){
                _logger.log(Log.ERROR, _tag, "Get Failed to complete " + e.getMessage());
            }
            finally {
                rs.close();
            }
        }
        catch( Exception e ){
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
        }
        return network;
    }

    /**
     * Returns every row whose ignored value equals 1, the value stored when updateIgnored is given
     * true. An empty result gives an empty list, but an error while reading rows gives null, so
     * callers must handle both. The query itself sits outside the try, so its exceptions reach the
     * caller.
     */
    public List<NetworkItem> getAllIgnored(SQLiteDatabase db) {
        if (db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }

        List<NetworkItem> networks = new ArrayList<NetworkItem>();
        Cursor rs = db.query(TABLE, allColumns, COLUMN_ISIGNORED + " = ?", new String[] {"1"}, null, null, null, null);
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            rs.moveToFirst();
            while( !rs.isAfterLast()){
                NetworkItem network = getNetwork(rs);
                networks.add(network);
                rs.moveToNext();
            }
        }
        catch( Exception e ){
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
            networks = null;
        }
        finally {
            rs.close();
        }
        return networks;
    }

    /**
     * Follows the same pattern as getAllIgnored for the preferred column: an empty list when
     * nothing matches, null when reading fails, and query exceptions passed to the caller.
     */
    public List<NetworkItem> getAllPreferred(SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalStateException("database has not been opened yet");
        }

        List<NetworkItem> networks = new ArrayList<NetworkItem>();
        Cursor rs = db.query(TABLE, allColumns, COLUMN_ISPREFERRED + " = ?", new String[] {"1"}, null, null, null, null);
        try {
            rs.moveToFirst();
            while (!rs.isAfterLast()) {
                NetworkItem network = getNetwork(rs);
                networks.add(network);
                rs.moveToNext();
            }
        } catch (Exception e) {
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
            networks = null;
        } finally {
            rs.close();
        }

        return networks;
    }

    /**
     * Runs one keyed query per scan result and collects the matching rows in scan-list order. A
     * scan result with no stored row adds nothing, and a scan result listed twice yields its row
     * twice. The first failure while reading stops the loop, and the method returns null,
     * discarding the rows gathered so far. The select * works because getNetwork finds columns by
     * name.
     */
    public List<NetworkItem> getAllItems( SQLiteDatabase db, List< IScanResultItem> scanResultItems){
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }

        List<NetworkItem> networks = new ArrayList<NetworkItem>();

        for ( IScanResultItem scanResultItem : scanResultItems){
            final String selectQuery = "select * from " + TABLE + " where " +
                    COLUMN_BSSID  + " = ? and " +
                    COLUMN_SSID + " = ?";

            Cursor rs = db.rawQuery(selectQuery, new String[]{String.valueOf(scanResultItem.getBSSId()),
                    String.valueOf(scanResultItem.getSSId())});
            try {
                rs.moveToFirst();
                while( !rs.isAfterLast()){
                    NetworkItem network = getNetwork(rs);
                    networks.add(network);
                    rs.moveToNext();
                }
            }
            catch( Exception e ){
                _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
                networks = null;
                // break leaves the loop, but the finally block still closes this iteration's
                // cursor first.
                break;
            }
            finally {
                rs.close();
            }
        }
        return networks;
    }

    /**
     * Reads the whole table into a list. An empty table gives an empty list, and a read failure
     * gives null.
     */
    public List<NetworkItem> getAllItems( SQLiteDatabase db){
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }

        List<NetworkItem> networks = new ArrayList<NetworkItem>();
        final String selectAllQuery = "select * from " + TABLE;
        Cursor rs = db.rawQuery(selectAllQuery, null);
        try {
            rs.moveToFirst();
            while( !rs.isAfterLast()){
                NetworkItem network = getNetwork(rs);
                networks.add(network);
                rs.moveToNext();
            }
        }
        catch( Exception e ){
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
            networks = null;
        }
        finally {
            rs.close();
        }
        return networks;
    }

    /**
     * Joins the two key parts with an underscore. For example, bssid "00:11:22:33:44:55" and ssid
     * "Home" give "00:11:22:33:44:55_Home"; a null part appears as the text null. getAllByHashKey
     * uses this for its map keys.
     */
    public static String getHashKey( String bssid, String ssid){
        return bssid + "_" + ssid;
    }

    /**
     * Loads every row into a HashMap keyed by getHashKey and wraps it in an ItemDispensor. A read
     * failure returns null instead of a dispensor, while an empty table still gives a dispensor
     * over an empty map. If two rows produce the same key string, the later row replaces the
     * earlier one in the map.
     */
    public ItemDispensor getAllByHashKey( SQLiteDatabase db){
        ItemDispensor itemDisp = null;
        if ( db ==  null ){
            throw new IllegalStateException("database has not been opened yet");
        }
        HashMap<String, NetworkItem> itemMap = new HashMap<String, NetworkItem>();
        final String selectAllQuery = "select * from " + TABLE;
        Cursor rs = db.rawQuery(selectAllQuery, null);
        try {
            rs.moveToFirst();
            while( !rs.isAfterLast()){
                NetworkItem network = getNetwork(rs);
                itemMap.put(getHashKey(network.BSSID, network.SSID), network);
                rs.moveToNext();
            }
        }
        catch( Exception e ){
            _logger.log(Log.ERROR, _tag, "Get Failed to obtain cursor " + e.getMessage());
            // Returning from the catch still runs the finally block, so the cursor is closed
            // before null goes back.
            return itemDisp;
        }
        finally {
            rs.close();
        }
        itemDisp = new ItemDispensor( itemMap );
        return itemDisp;
    }

    /**
     * Copies the cursor's current row into a new NetworkItem without moving the cursor, so callers
     * position it first. Columns are found by name, so both the allColumns projection and select *
     * work. The stored flag integers are turned back into BEnum values with BEnum.valueOf.
     */
    private NetworkItem getNetwork(Cursor cursor) {
        NetworkItem network = new NetworkItem();
        network.BSSID = cursor.getString(cursor.getColumnIndex(COLUMN_BSSID));
        network.SSID = cursor.getString(cursor.getColumnIndex(COLUMN_SSID));

        network.IsIgnored = BEnum.valueOf( cursor.getInt( cursor.getColumnIndex( COLUMN_ISIGNORED)));
        network.IsPreferred = BEnum.valueOf(cursor.getInt( cursor.getColumnIndex( COLUMN_ISPREFERRED)));
        network.IsPortalAllowed = BEnum.valueOf(cursor.getInt( cursor.getColumnIndex(COLUMN_ISPORTALALLOWED)));

        network.DateTime = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_TIMESTAMP));
        return network;
    }

    /**
     * The statement has no IF NOT EXISTS, so the table must not exist yet; otherwise execSQL
     * throws.
     */
    public static void create( SQLiteDatabase db){
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Removes the table and all its rows; IF EXISTS makes this a no-op when the table is absent.
     */
    public static void drop( SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Only the step from version 3 is handled; any other old version leaves the table unchanged,
     * whatever newDatabaseVersion is. For example, an upgrade from 3 to 5 adds the column, while
     * one from 2 does nothing here.
     */
    public static void upgrade(SQLiteDatabase db, int oldDatabaseVersion, int newDatabaseVersion){
        // version 3 lacks the preferred column
        if ( oldDatabaseVersion == 3 ){
            db.execSQL("Alter table " + TABLE +" add column " + COLUMN_ISPREFERRED + " integer default " +
                    BEnum.toInt(BEnum.Unknown)  );
            // Writes the Unknown code into every existing row explicitly, in addition to the
            // column default.
            db.execSQL("update " + TABLE + " set ispreferred = " + BEnum.toInt(BEnum.Unknown));
        }
    }

    /**
     * Translates a BEnum into the boolean update: True and False delegate to
     * updateIgnored(boolean), whose row count is dropped, and Unknown or any other value throws
     * IllegalArgumentException. The debug log is written before the switch, so rejected calls are
     * logged too. A null isIgnored throws NullPointerException at the switch.
     */
    public void updateIgnored(SQLiteDatabase db, String bssid, String ssid, BEnum isIgnored) {
        _logger.log(Log.DEBUG, _tag, "Update Is ignored for network " + bssid + " " + ssid + " " + isIgnored);
        switch( isIgnored){
            case True:
                updateIgnored( db, bssid, ssid, true);
                break;
            case False:
                updateIgnored(db, bssid, ssid, false );
                break;
            case Unknown:
                throw new IllegalArgumentException("Unknown is not a legal BEnum argument for updateIngored");
            default:
                throw new IllegalArgumentException("Not a legal BEnum argument for updateIngored " + isIgnored);
        }
    }

    /**
     * Applies the same translation for the portal-allowed flag, delegating to the boolean
     * updateIsPortalAllowed.
     */
    public void updateIsPortalAllowed(SQLiteDatabase db, String bssid, String ssid,
                               BEnum isPortalAllowed){
        _logger.log(Log.DEBUG, _tag, "Update Is Portal Allowed for network " + bssid + " " + ssid + " " + isPortalAllowed);
        switch( isPortalAllowed){
            case True:
                updateIsPortalAllowed(db, bssid, ssid, true);
                break;
            case False:
                updateIsPortalAllowed(db, bssid, ssid, false);
                break;
            case Unknown:
                throw new IllegalArgumentException("Unknown is not a legal BEnum argument for IsPortalAllowed");
            default:
                throw new IllegalArgumentException("Not a legal BEnum argument for IsPortalAllowed " + isPortalAllowed);
        }
    }

    /**
     * Applies the same translation for the preferred flag; True also clears ignored through
     * updatePreferredNetwork.
     */
    public void updateIsPreferred(SQLiteDatabase db, String bssid, String ssid, BEnum isPreferred) {
        _logger.log(Log.DEBUG, _tag, "Update IsPreferred for network " + bssid + " " + ssid + " " + isPreferred);
        switch (isPreferred) {
            case True:
                updatePreferredNetwork(db, bssid, ssid, true);
                break;
            case False:
                updatePreferredNetwork(db, bssid, ssid, false);
                break;
            case Unknown:
                throw new IllegalArgumentException("Unknown is not a legal BEnum argument for IsPreferred");
            default:
                throw new IllegalArgumentException("Not a legal BEnum argument for IsPreferred " + isPreferred);
        }
    }
}
