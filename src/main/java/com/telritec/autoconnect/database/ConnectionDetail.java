/*
 * Holds what is known about one wifi connection: BSSID, SSID, IP address, link speed, DHCP
 * addresses, captive-portal state and a list of event details. Instances are filled through
 * setters, either from live WifiInfo and DhcpInfo by convertInfoToConnectionDetail or from stored
 * rows. They are identified by the BSSID and SSID pair that getKeyBuilder and toString both
 * combine.
 */
package com.telritec.autoconnect.database;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;

import java.util.List;

public class ConnectionDetail implements IConnectionDetail {

	/**
	 * Gives a KeyBuilder for a BSSID and SSID pair, the same pair used as the lookup key when
	 * details are grouped or fetched.
	 */
	public static IKeyBuilder getKeyBuilder(String BSSID, String SSID) {
		return new KeyBuilder(BSSID, SSID);
	}

	private String _BSSID;
	private String _SSID;
	/**
	 * Address fields keep the int form that WifiInfo and DhcpInfo return, and stay 0 when no
	 * DhcpInfo was supplied.
	 */
	private int _IPAddress;
	private int _LinkSpeed;
	private int _DNS1;
	private int _DNS2;
	private int _Gateway;
	private int _Netmask;
	private int _ServerAddress;
	private BEnum _IsCaptivePortal;
	/**
	 * Null until setEventDetails is called, because the constructor does not create a list.
	 */
	private List<IEventDetail> _eventDetails;

	/**
	 * Creates an empty ConnectionDetail item
	 */
	public ConnectionDetail() {
		// The captive-portal state starts as Unknown rather than null, so a fresh object already
		// reports a value.
		this.setIsCaptivePortal(BEnum.Unknown);
	}

	@Override
	public List<IEventDetail> getEventDetails() {
		return _eventDetails;
	}

	@Override
	public String getBSSID() {
		return _BSSID;
	}

	@Override
	public String getSSID() {
		return _SSID;
	}

	@Override
	public int getIPAddress() {
		return _IPAddress;
	}

	@Override
	public int getLinkSpeed() {
		return _LinkSpeed;
	}

	@Override
	public int getDNS1() {
		return _DNS1;
	}

	@Override
	public int getDNS2() {
		return _DNS2;
	}

	@Override
	public int getGateway() {
		return _Gateway;
	}

	@Override
	public int getNetmask() {
		return _Netmask;
	}

	@Override
	public int getServerAddress() {
		return _ServerAddress;
	}

	@Override
	public BEnum getIsCaptivePortal() {
		return _IsCaptivePortal;
	}

	@Override
	public void setEventDetails(List<IEventDetail> eventDetails) {
		_eventDetails = eventDetails;
	}

	@Override
	public void setBSSID(String BSSID) {
		_BSSID = BSSID;
	}

	@Override
	public void setSSID(String SSID) {
		_SSID = SSID;
	}

	@Override
	public void setIPAddress(int IPAddress) {
		_IPAddress = IPAddress;
	}

	@Override
	public void setLinkSpeed(int LinkSpeed) {
		_LinkSpeed = LinkSpeed;
	}

	@Override
	public void setDNS1(int DNS1) {
		_DNS1 = DNS1;
	}

	@Override
	public void setDNS2(int DNS2) {
		_DNS2 = DNS2;
	}

	@Override
	public void setGateway(int Gateway) {
		_Gateway = Gateway;
	}

	@Override
	public void setNetmask(int Netmask) {
		_Netmask = Netmask;
	}

	@Override
	public void setServerAddress(int serverAddress) {
		_ServerAddress = serverAddress;
	}

	@Override
	public void setIsCaptivePortal(BEnum isCaptivePortal) {
		_IsCaptivePortal = isCaptivePortal;

	}

	@Override
	public String toString() {
		// Joins BSSID and SSID with a dot; a null field shows as the text null.
		return this._BSSID + "." + this._SSID;
	}

	/**
	 * Returns null when wInfo is null. When dhcp is null, the DNS, gateway, netmask and server
	 * fields keep their default of 0.
	 */
	public static IConnectionDetail convertInfoToConnectionDetail(WifiInfo wInfo, DhcpInfo dhcp, BEnum isCaptivePortal) {
		ConnectionDetail item = null;
		if (wInfo != null) {
			item = new ConnectionDetail();
			item.setBSSID(wInfo.getBSSID());
			item.setIsCaptivePortal(isCaptivePortal);
			String inboundSSID = wInfo.getSSID();
			// A non-null SSID goes through Util.stripQuoteOffSSID before it is stored.
			if (inboundSSID == null)
				item.setSSID(""); // ensure that an empty string is set for a null SSID
			else
				item.setSSID(Util.stripQuoteOffSSID(wInfo.getSSID()));
			item.setIPAddress(wInfo.getIpAddress());
			item.setLinkSpeed(wInfo.getLinkSpeed());
			if (dhcp != null) {
				item.setDNS1(dhcp.dns1);
				item.setDNS2(dhcp.dns2);
				item.setGateway(dhcp.gateway);
				item.setNetmask(dhcp.netmask);
				item.setServerAddress(dhcp.serverAddress);
			}
		}
		return item;
	}
}
