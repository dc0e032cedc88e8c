package com.telritec.autoconnect.database;

import com.telritec.library.entity.BEnum;

import java.util.List;

/**
 * Connection state for one access point, identified by BSSID and SSID, together with the events
 * recorded against it.
 */
public interface IConnectionDetail
{
    /**
     * @return BEnum indicating connection requires alternate authentication.
     */
    public BEnum getIsCaptivePortal();

    /**
     * @param newIsBrowseRequired BEnum indicating connection requires alternate authentication.
     */
    public void setIsCaptivePortal(BEnum newIsBrowseRequired);
    
    /**
     * Events recorded for this connection, each with its own time and location.
     */
    public List<IEventDetail> getEventDetails();
    
    public void setEventDetails(List<IEventDetail> listEventDetail);
    
    public String getBSSID();
    
    public void setBSSID(String nullableString);
    
    public String getSSID();
    
    public void setSSID(String nullableString);
    
    /**
     * Address values are held as plain ints. A setter must be called for a value to be anything
     * other than the implementation's default.
     */
    public int getIPAddress();
    
    public void setIPAddress(int nullableInt);
    
    public int getLinkSpeed();
    
    public void setLinkSpeed(int nullableInt);
    
    public int getDNS1();
    
    public void setDNS1(int nullableInt);
    
    public int getDNS2();
    
    public void setDNS2(int nullableInt);
    
    public int getGateway();
    
    public void setGateway(int nullableInt);
    
    public int getNetmask();
    
    public void setNetmask(int nullableInt);
    
    public int getServerAddress();
    
    public void setServerAddress(int nullableInt);
}
