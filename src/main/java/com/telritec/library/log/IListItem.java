package com.telritec.library.log;

/**
 * Supplies one text entry, or throws LogBuilderException when it cannot.
 */
public interface IListItem {
    public String getEntry() throws LogBuilderException;
}
