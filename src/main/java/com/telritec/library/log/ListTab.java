/*
 * Works like ListItem, but contributes only the marshaler's header-derived run of tabs, an empty
 * placeholder with the same column count, before the rest of the chain.
 */
package com.telritec.library.log;

public class ListTab implements IListItem{

	private LoggerMarshal _marshaler;
	private IListItem _listItem;
	
	public ListTab(LoggerMarshal marshaler, IListItem item) {
		
		this._marshaler = marshaler;
		this._listItem = item;		
	}
	
	public String getEntry() throws LogBuilderException {		
		
		return (_listItem == null ?
				        _marshaler.getTabs() :
					    _marshaler.getTabs() + "\t" + _listItem.getEntry());
	}
}
