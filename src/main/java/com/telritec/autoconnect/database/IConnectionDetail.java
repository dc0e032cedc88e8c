/*
 * Describes a stored network connection: its BSSID and SSID, a captive-portal flag, the events
 * recorded for it, and its IP settings, each with a getter and setter.
 */
package com.telritec.autoconnect.database;

import com.telritec.library.entity.BEnum;

import java.util.List;

public interface IConnectionDetail
{
    /**
     * @return BEnum indicating connection requires alternate authentication.
     */
    public BEnum getIsCaptivePortal();

    /**
     * @param isCaptivePortal BEnum indicating connection requires alternate authentication.
     */
    public void setIsCaptivePortal(BEnum isCaptivePortal);
    
    /**
     * Holds the events recorded for this connection; how the list is filled is left to the
     * implementing class.
     */
    public List<IEventDetail> getEventDetails();
    
    public void setEventDetails(List<IEventDetail> listEventDetail);
    
    public String getBSSID();
    
    public void setBSSID(String BSSID);
    
    public String getSSID();
    
    public void setSSID(String SSID);
    
    /**
     * The IP address, DNS servers, gateway, netmask and server address are all plain ints, and
     * this interface fixes no byte order or format for them.
     */
    public int getIPAddress();
    
    public void setIPAddress(int IPAddress);
    
    public int getLinkSpeed();
    
    public void setLinkSpeed(int LinkSpeed);
    
    public int getDNS1();
    
    public void setDNS1(int DNS1);
    
    public int getDNS2();
    
    public void setDNS2(int DNS2);
    
    public int getGateway();
    
    public void setGateway(int Gateway);
    
    public int getNetmask();
    
    public void setNetmask(int Netmask);
    
    public int getServerAddress();
    
    public void setServerAddress(int serverAddress);
}
