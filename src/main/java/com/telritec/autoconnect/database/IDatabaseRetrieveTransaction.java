package com.telritec.autoconnect.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Read-only counterpart of IDatabaseTransaction. Implementations in this package return null,
 * rather than throwing, when given a null database, and may return null from retrieveDispensor.
 */
public interface IDatabaseRetrieveTransaction<T>
{
    /**
     * Retrieve a list of items T from the database.
     * @param database a pointer to an opened database
     * @return a list of items T from the database matching the transaction
     */
    List<T> retrieveList(SQLiteDatabase database);

    /**
     * Retrieve a list of items T from the database in a hashmap cross reference object
     */
    IItemDispensor<T> retrieveDispensor(SQLiteDatabase database);
        
    /**
     * Description of the transaction used in exception information, logging or debugging
     * @return a description of the task
     */
    String getTransactionDescription();
    
}
