/*
 * An event detail that also carries the list of scan result items recorded with that event.
 */
package com.telritec.autoconnect.database;

import com.telritec.library.entity.IScanResultItem;

import java.util.List;

public interface IScanResultEvent extends IEventDetail
{
    public List<IScanResultItem> getScanResults();
    public void setScanResults(List<IScanResultItem> newList);
}
