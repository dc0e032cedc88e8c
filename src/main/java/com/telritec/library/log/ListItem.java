/*
 * Joins one marshaler's freshly built data entry to the rest of a chain with a tab. A null next
 * item ends the chain, so the output is just this entry.
 */
package com.telritec.library.log;

public class ListItem implements IListItem{

	private LoggerMarshal _marshaler;
	private IListItem _listItem;
	
	public ListItem(LoggerMarshal marshaler, IListItem item) {
		
		this._marshaler = marshaler;
		this._listItem = item;		
	}
	
	public String getEntry() throws LogBuilderException {		
		
		return (_listItem != null ?
					   _marshaler.getLogEntry() + "\t" + _listItem.getEntry() :
				       _marshaler.getLogEntry());
	}
}
