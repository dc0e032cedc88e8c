/*
 * Binds one access point's data into a list row view and keeps whether that row's detail dropdown
 * is open. A caller sets the access point, then passes a row view to loadView, which fills the
 * title, status icon, signal bars and property lines and wires the zoom toggle to a shared click
 * listener. The listener writes the toggle state back into the expansion flag, so a later loadView
 * shows the same open or closed state. Connected rows show a separately supplied RSSI plus MAC and
 * IP, while scan rows show frequency instead.
 */
package com.telritec.bt.client;

import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.bt.R;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

public class NetworkListItem
{
	private AccessPoint _ap = null;
	private boolean _isExpanded = false;
	/**
	 * Signal strength in dBm used only for connected rows, in place of the access point's own
	 * RSSI; stays 0 until setConnectedRssi is called.
	 */
	private int _connectedRssi;

	/**
	 * Fixed at construction; decides which property lines loadView fills and shows.
	 */
	private boolean _isConnectedItem = false;

	public NetworkListItem(boolean isConnectedItem)
	{
		_ap = null;
		_isExpanded = false;
		_isConnectedItem = isConnectedItem;
		_connectedRssi = 0;
	}

	/**
	 * Rejects null so that loadView and toString, which read the access point without a null
	 * check, always have one once this has run.
	 */
	public void setAccessPoint(AccessPoint ap)
	{
		if (ap == null)
		{
			throw new IllegalArgumentException("item should not be null");
		}
		_ap = ap;
	}

	public AccessPoint getAccessPoint()
	{
		return _ap;
	}

	public boolean isExpanded()
	{
		return _isExpanded;
	}

	public void setExpanded(boolean value)
	{
		_isExpanded = value;
	}

	public void setConnectedRssi(int rssi)
	{
		_connectedRssi = rssi;
	}

	/**
	 * Items match only when both hold access points and those are equal; an item with no access
	 * point equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;

		if (o instanceof NetworkListItem)
		{
			NetworkListItem item = (NetworkListItem) o;

			if (this._ap != null && item._ap != null)
			{
				ret = this._ap.equals(item._ap);
			}
		}

		return ret;
	}

	/**
	 * Reads fields of the access point, so it expects setAccessPoint to have run first.
	 */
	@Override
	public String toString()
	{
		String format = "Connected: %s, ";
		String text = String.format(format, this._isConnectedItem);
		format = "Expanded: %s, ";
		text += String.format(format, this._isExpanded);
		format = "BSSID: %s, ";
		text += String.format(format, this._ap.getBSSID());
		format = "SSID: %s, ";
		text += String.format(format, this._ap.getSSID());
		format = "Security: %s, ";
		text += String.format(format, this._ap.getSecurity());
		return text;

	}

	/**
	 * Shared by every row view this item loads; the dropdown comes from the button tag that
	 * loadView stores, so a button never passed through loadView makes the click throw.
	 */
	public View.OnClickListener _buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ToggleButton button = (ToggleButton) v;

			LinearLayout dropDown = (LinearLayout) button.getTag(R.id.ButtonTagView);

			if (dropDown == null)
				throw new IllegalStateException("critical error dropdown is null");

			// Stores the toggle state on the item so the next loadView restores it.
			_isExpanded = button.isChecked();
			if (_isExpanded)
			{
				dropDown.setVisibility(View.VISIBLE);
			} else
			{
				dropDown.setVisibility(View.GONE);
			}
		}
	};

	public View loadView(View view)
	{
		TextView tv;

		if (this._ap == null)
		{
			throw new IllegalStateException("list item has not been set");
		}

		// Set SSID in Namebox
		tv = (TextView) view.findViewById(R.id.display_scan_item_title);
		// White is set first because setStatus, called next, may turn the title gray for ignored
		// or disabled captive-portal networks.
		tv.setTextColor(Color.WHITE);
		tv.setText(this._ap.getSSID());

		setStatus(view);

		setBSSID(view, R.id.display_scan_item_property_1);
		setSecurity(view, R.id.display_scan_item_property_2);

		if (this._isConnectedItem)
		{
			setDBM(view, R.id.display_scan_item_property_3, this._connectedRssi);
			setMacAddress(view, R.id.display_scan_item_property_4, this._ap.getMACAddress());
			setIPAddress(view, R.id.display_scan_item_property_5, this._ap.getIPAddress());
			setVisible(view, R.id.display_scan_item_property_4);
			setVisible(view, R.id.display_scan_item_property_5);

		} else
		{
			setDBM(view, R.id.display_scan_item_property_3, this._ap.getRssi());
			// At or below -100 counts as out of range, where setDBM shows a range message and the
			// frequency line is hidden; -100 hides it, -99 shows it.
			if (this._ap.getRssi() > -100)
			{
				setMHZ(view, R.id.display_scan_item_property_4, this._ap.getFrequency());
				setVisible(view, R.id.display_scan_item_property_4);
			} else
			{
				setHidden(view, R.id.display_scan_item_property_4);
			}
			setHidden(view, R.id.display_scan_item_property_5);
		}

		LinearLayout dropDown = (LinearLayout) view.findViewById(R.id.display_scan_item_dropdown);

		if (this._isExpanded)
		{
			dropDown.setVisibility(View.VISIBLE);
		} else
		{
			dropDown.setVisibility(View.GONE);
		}

		ToggleButton zoomButton = (ToggleButton) view.findViewById(R.id.display_scan_zoom_button);
		// The dropdown rides on the button tag so the shared listener can reach it from the
		// clicked view alone.
		zoomButton.setTag(R.id.ButtonTagView, dropDown);
		zoomButton.setOnClickListener(this._buttonClickListener);
		zoomButton.setChecked(this._isExpanded);

		return view;

	}

	/**
	 * Picks one icon by priority: ignored, captive portal, open (no icon), configured (key), then
	 * plain lock; the grayed cases also dim the title and set alpha 200.
	 */
	@SuppressWarnings("deprecation")
	private void setStatus(View view)
	{
		ImageView imageView = (ImageView) view.findViewById(R.id.display_scan_item_image_lock);
		// Alpha is reset first so a view dimmed by an earlier load returns to full opacity.
		imageView.setAlpha(0xFF);
		if (this._ap.getIsIgnored())
		{
			TextView tv = (TextView) view.findViewById(R.id.display_scan_item_title);
			tv.setTextColor(Color.GRAY);
			imageView.setImageResource(R.drawable.ic_ignored_network);
			imageView.setVisibility(View.VISIBLE);
			imageView.setAlpha(200);
		} else if (this._ap.getIsCaptivePortal() == BEnum.True)
		{
			imageView.setImageResource(R.drawable.ic_captive_portal);
			imageView.setVisibility(View.VISIBLE);
			if (!this._ap.getIsCaptivePortalEnabled())
			{
				TextView tv = (TextView) view.findViewById(R.id.display_scan_item_title);
				tv.setTextColor(Color.GRAY);
				imageView.setAlpha(200);
			}
		} else if (this._ap.getSecurity() == SecurityMode.OPEN)
		{
			imageView.setVisibility(View.INVISIBLE);
		} else if (this._ap.getIsConfigured())
		{
			imageView.setImageResource(R.drawable.ic_key);
			imageView.setVisibility(View.VISIBLE);
		} else
		{
			imageView.setImageResource(android.R.drawable.ic_lock_lock);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private void setBSSID(View view, int id)
	{
		TextView tv = (TextView) view.findViewById(id);
		tv.setText("BSSID: " + this._ap.getBSSID());
	}

	private static void setMacAddress(View view, int id, String value)
	{
		TextView tv = (TextView) view.findViewById(id);
		tv.setText("MAC: " + value);
	}

	private static void setIPAddress(View view, int id, int value)
	{
		TextView tv = (TextView) view.findViewById(id);
		String ipAddress = Util.IntegerToIPAddress(value);
		tv.setText("IPAddress: " + ipAddress);
	}

	@SuppressWarnings("deprecation")
	private static void setDBM(View view, int id, int value)
	{
		TextView tvDBM = (TextView) view.findViewById(id);
		if (value <= -100)
			tvDBM.setText("Network Out of Range ");
		else
			tvDBM.setText("dBM: " + Integer.toString(value));

		ImageView imageView = (ImageView) view.findViewById(R.id.display_scan_item_image_bars);
		imageView.setAlpha(0xFF);
		// Maps RSSI onto levels 0 to 4 after resetting alpha; -100 or lower yields 0, which takes
		// the default branch and dims the bars to alpha 100 to match the out-of-range text.
		switch (WifiManager.calculateSignalLevel(value, 5))
		{
			case 4:
				imageView.setImageResource(R.drawable.icon_signal_bars_4);
				break;
			case 3:
				imageView.setImageResource(R.drawable.icon_signal_bars_3);
				break;
			case 2:
				imageView.setImageResource(R.drawable.icon_signal_bars_2);
				break;
			case 1:
				imageView.setImageResource(R.drawable.icon_signal_bars_1);
				break;
			default:
				imageView.setImageResource(R.drawable.icon_signal_bars_0);
				if (value <= -100)
				{
					imageView.setAlpha(100);
				}
				break;
		}
	}

	private static void setMHZ(View view, int id, int value)
	{
		TextView tvMHZ = (TextView) view.findViewById(id);
		tvMHZ.setText("MHz: " + Integer.toString(value));
	}

	private void setSecurity(View view, int id)
	{
		TextView tvEncryption = (TextView) view.findViewById(id);

		// Null or open security hides the line instead of showing text.
		if (this._ap.getSecurity() == null || this._ap.getSecurity() == SecurityMode.OPEN)
		{
			tvEncryption.setVisibility(View.GONE);
		} else
		{

			String securityText = "Secured with: ";
			switch (this._ap.getSecurity())
			{
				case EAP:
					securityText += "EAP";
					break;
				case PSK:
					securityText += "WPA/WPA2 PSK";
					break;
				case WEP:
					securityText += "WEP";
					break;
				case ADHOC:
					// Ad-hoc replaces the whole text instead of appending; any mode not listed
					// leaves just "Secured with: ".
					securityText = "Network is Ad-Hoc";
					break;
				default:
					break;
			}
			tvEncryption.setText(securityText);
			tvEncryption.setVisibility(View.VISIBLE);
		}
	}

	private void setHidden(View view, int id)
	{
		TextView tv = (TextView) view.findViewById(id);
		tv.setVisibility(View.GONE);
	}

	private void setVisible(View view, int id)
	{
		TextView tv = (TextView) view.findViewById(id);
		tv.setVisibility(View.VISIBLE);
	}
}
