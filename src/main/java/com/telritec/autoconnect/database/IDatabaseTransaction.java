package com.telritec.autoconnect.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Implementations in this package do their reads in getItem and may leave run empty, so check
 * which method a given transaction actually implements.
 */
public interface IDatabaseTransaction<T>
{
    /**
     * A transaction described by the user that is intended to be executed 
     * with access to an opened database.
     * @param database a pointer to an opened database
     */
    void run(SQLiteDatabase database);
    
    /**
     * Description of the transaction used in exception information, logging or debugging
     * @return a description of the task
     */
    String getTransactionDescription();
    
    /**
     * retrieve an item from the database
     */
    T getItem(SQLiteDatabase database);
}
