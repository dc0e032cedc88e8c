/*
 * Mutable holder for an event's id, time and location, filled through setters and read back
 * through the IEventDetail getters.
 */
package com.telritec.autoconnect.database;

import com.telritec.autoconnect.location.LocationDetail;

public class EventDetail implements IEventDetail {

    private LocationDetail _locationDetail;
    private long _time;
    private long _eventDetailId;

    @Override
    public void setEventDetailId(long eventId) {
        _eventDetailId = eventId;
    }

    @Override
    public void setLocationDetail(LocationDetail locationDetail) {
        _locationDetail = locationDetail;
    }

    @Override
    public void setTime(long time) {
        _time = time;
    }

    @Override
    public long getTime() {
        return _time;
    }

    @Override
    public long getEventDetailId() {
        return _eventDetailId;
    }

    @Override
    public LocationDetail getLocationDetail() {
        return _locationDetail;
    }

    /**
     * Prints only the event id, so an event with id 42 shows as 42, leaving out time and location.
     */
    @Override
    public String toString() {
        return Long.toString(_eventDetailId);
    }
}
