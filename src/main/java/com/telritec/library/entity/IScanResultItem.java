package com.telritec.library.entity;

/**
 * Read/write contract for one scanned access point's BSSID, SSID, capabilities, frequency and
 * RSSI, linked to an event detail record by its id.
 */
public interface IScanResultItem {

    public String getBSSId();
    public void setBSSID(String bssid);

    public String getSSId();
    public void setSSID(String ssid);

    public String getCapabilities();
    public void setCapabilities(String capabilities);

    public int getFrequency();
    public void setFrequency(int frequency);

    public int getRSSI();
    public void setRSSI(int rssi);

    public long getEventDetailId();
    public void setEventDetailId(long eventDetailId);
}
