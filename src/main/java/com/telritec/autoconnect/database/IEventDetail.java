/*
 * Describes one recorded event: its row id, a time value and the location where it was captured,
 * each with a getter and setter.
 */
package com.telritec.autoconnect.database;

import com.telritec.autoconnect.location.LocationDetail;

public interface IEventDetail
{
    public long getEventDetailId();
    public void setEventDetailId(long nullableEventDetailId);
    public long getTime();
    public void setTime(long newTime);
    public LocationDetail getLocationDetail();
    public void setLocationDetail(LocationDetail locationDetail);
}
