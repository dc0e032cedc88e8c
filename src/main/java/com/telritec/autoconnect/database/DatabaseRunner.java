/*
 * Runs database work passed in as transaction callbacks, one at a time, each inside its own SQLite
 * transaction. Every method follows the same path: take the static lock, get a database from the
 * native store singleton, begin a transaction, call the callback and mark it successful. It then
 * ends the transaction and closes the database. A callback exception is logged with the
 * transaction description and leaves the transaction unmarked, so endTransaction rolls it back.
 * The retrieve methods then return null. Because the lock is static, calls from every instance and
 * every type argument are serialized.
 */
package com.telritec.autoconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

import java.util.List;

public class DatabaseRunner<T> {

    private static final String _tag = DatabaseRunner.class.getSimpleName();
    private static Object _lockObject = new Object();

    private LiFiNativeStore _ntvStore;

    private MessageLogger _logger;

    public DatabaseRunner(Context context) {
        _ntvStore = LiFiNativeStore.getInstance(context);
        _logger = new MessageLogger(context, true);
    }

    /**
     * No result reaches the caller, so whether the work committed can only be seen from the error
     * log.
     */
    public void Run(IDatabaseTransaction<?> process) {
       synchronized (_lockObject) {
        SQLiteDatabase database = _ntvStore.getReadableDatabase();
        if (database == null) {
            _logger.log(Log.ERROR, _tag, "Retrieved database from native store, it was null.");
            return;
        }
        database.beginTransaction();
        try {
            process.run(database);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Couldn't complete transaction to " + process.getTransactionDescription());
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            database.endTransaction();
            // The database is closed after every call, so a callback must not keep the database or
            // any cursor for use after it returns.
            database.close();
        }
       }
    }

    /**
     * Returns null when the database is unavailable or the callback throws, so a null returned by
     * the callback itself cannot be told apart from a failure.
     */
    public T RetrieveItem(IDatabaseTransaction<T> process) {
       synchronized (_lockObject) {
        T returnValue = null;
        long threadId = Thread.currentThread().getId();
        SQLiteDatabase database = _ntvStore.getReadableDatabase();
        if (database == null) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Retrieved database from native store, it was null.");
            return returnValue;
        }
        database.beginTransaction();
        try {
            returnValue = process.getItem(database);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " couldn't complete transaction to " +
                    process.getTransactionDescription());
            _logger.log(Log.ERROR, _tag, ex);
            returnValue = null;
        } finally {
            database.endTransaction();
            database.close();
        }
        return returnValue;
       }
    }

    /**
     * Same flow as RetrieveItem, but failure is signalled by null rather than an empty list.
     */
    public List<T> RetrieveList(IDatabaseRetrieveTransaction<T> process) {
        synchronized (_lockObject) {
            List<T> returnValue = null;
            long threadId = Thread.currentThread().getId();
            SQLiteDatabase database = _ntvStore.getReadableDatabase();
            if (database == null) {
                _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Retrieved database from native store, it was null.");
                return returnValue;
            }
            database.beginTransaction();
            try {
                returnValue = process.retrieveList(database);
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " couldn't complete transaction to " +
                        process.getTransactionDescription());
                _logger.log(Log.ERROR, _tag, ex);
                returnValue = null;
            } finally {
                database.endTransaction();
                database.close();
            }
            return returnValue;
        }
    }

    /**
     * The dispensor is built while the transaction is open and handed back after the database is
     * closed, so it must hold its own data rather than a live cursor.
     */
    public IItemDispensor<T> RetrieveDispensor(IDatabaseRetrieveTransaction<T> process) {
       synchronized (_lockObject) {
        IItemDispensor<T> returnValue = null;
        long threadId = Thread.currentThread().getId();

        SQLiteDatabase database = _ntvStore.getReadableDatabase();
        if (database == null) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " Retrieved database from native store, it was null.");
            return returnValue;
        }
        database.beginTransaction();
        try {
            returnValue = process.retrieveDispensor(database);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "ThreadId " + threadId + " couldn't complete transaction to " + process.getTransactionDescription());
            _logger.log(Log.ERROR, _tag, ex);
            returnValue = null;
        } finally {
            database.endTransaction();
            database.close();
        }
        return returnValue;
       }
    }

}
