package com.telritec.bt.client;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.R;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

/**
 * A view that represents an AccessPoint
 */
public class AccessPointView extends LinearLayout
{
	private static String _tag = "AccessPointView";
	AccessPoint _ap = null;
	boolean _isExpanded = false;

	TextView _tvTitle = null;
	TextView _tvProperty1 = null;
	TextView _tvProperty2 = null;
	TextView _tvProperty3 = null;
	TextView _tvProperty4 = null;
	TextView _tvProperty5 = null;
	ImageView _ivStatusIcon = null;
	ImageView _ivSignalBars = null;
	LinearLayout _dropDown = null;
	private MessageLogger _logger;

	ToggleButton _buttonExpand = null;
	/**
	 * The toggle's checked state alone decides whether the drop-down shows. GONE also removes its
	 * space from the layout.
	 */
	private OnClickListener _buttonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			ToggleButton butt = (ToggleButton) v;
			_isExpanded = butt.isChecked();
			_dropDown.setVisibility(_isExpanded ? View.VISIBLE : View.GONE);
			invalidate();
		}
	};

	/**
	 * Initializes a new instance of the AccessPointView class
	 * 
	 * @param context The view context
	 */
	public AccessPointView(Context context) 
	{
		super(context);
		initialize();
	}

	/**
	 * Initializes a new instance of the AccessPointView class
	 * 
	 * @param context The view context
	 * @param attrs The view's attribute set
	 */
	public AccessPointView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	/**
	 * Initialize the View
	 */
	private void initialize()
	{
		_logger = new MessageLogger(getContext());
		// Inflating into this view makes the lookups below find the children inside it.
		LayoutInflater.from(getContext()).inflate(R.layout.display_scan_list_item, this);

		_tvTitle = (TextView) findViewById(R.id.display_scan_item_title);
		_tvProperty1 = (TextView) findViewById(R.id.display_scan_item_property_1);
		_tvProperty2 = (TextView) findViewById(R.id.display_scan_item_property_2);
		_tvProperty3 = (TextView) findViewById(R.id.display_scan_item_property_3);
		_tvProperty4 = (TextView) findViewById(R.id.display_scan_item_property_4);
		_tvProperty5 = (TextView) findViewById(R.id.display_scan_item_property_5);
		_ivStatusIcon = (ImageView)findViewById(R.id.display_scan_item_image_lock);
		_ivSignalBars = (ImageView)findViewById(R.id.display_scan_item_image_bars);

		_dropDown = (LinearLayout)findViewById(R.id.display_scan_item_dropdown);
		_dropDown.setVisibility(View.GONE);

		_buttonExpand = (ToggleButton)findViewById(R.id.display_scan_zoom_button);
		_buttonExpand.setOnClickListener(_buttonClickListener);
		_buttonExpand.setChecked(false);
	}

	/**
	 * Set the DBM for the view
	 * @param rssi The signal strength
	 */
	public void setConnectedRssi(int rssi)
	{
		setDBM(_tvProperty3, rssi);
	}

	/**
	 * Sets the access point associated with this view
	 * @param ap The access point
	 * @param isConnected Whether the access point is the connected one
	 */
	public void setAccessPoint(AccessPoint ap, boolean isConnected)
	{
		_ap = ap;

		// Collapse the view
		_buttonExpand.setChecked(false);
		_dropDown.setVisibility(View.GONE);

		// Set the fields based on the current mode
		setSSID(_tvTitle, _ivStatusIcon);
		setBSSID(_tvProperty1);
		setSecurity(_tvProperty2);
		setDBM(_tvProperty3, _ap.getRssi());

		if (isConnected)
		{
			setMacAddress(_tvProperty4);
			setIPAddress(_tvProperty5);
		}
		else 
		{
			// -100 dBm or below counts as out of range, the same threshold setDBM uses. A
			// frequency is shown only when the access point is in range.
			if (ap.getRssi() > -100)
			{
				setMHZ(_tvProperty4);
			}
			else
			{
				setHidden(_tvProperty4);
			}

			// The fifth property is used only for the connected access point.
			setHidden(_tvProperty5);
		}
	}

	/**
	 * Returns the access point associated with this view
	 * @return The access point
	 */
	public AccessPoint getAccessPoint()
	{
		return _ap;
	}

	private void setSSID(TextView tv, ImageView statusIcon)
	{
		try
		{
			// Set the SSID
			tv.setText(_ap.getSSID());
			tv.setTextColor(Color.WHITE);
			// The colour and alpha are reset because a reused view may still carry the dimmed look
			// of an ignored network.
			statusIcon.setAlpha(255);
			

			// If this access point is blacklisted
			// if not in preferred mode, then the user wants to see every network
			// in preferred mode we only want to see preferred networks
			if (_ap.getIsIgnored() || (PreferenceHandler.getInstance().getPreferredMode() && !_ap.getIsPreferred()))
			{
				tv.setTextColor(Color.GRAY);
				statusIcon.setImageResource(R.drawable.ic_ignored_network);
				statusIcon.setVisibility(View.VISIBLE);
				statusIcon.setAlpha(200);
			}
			// If this network is a captive portal, show the icon
			else if (_ap.getIsCaptivePortal() == BEnum.True)
			{
				statusIcon.setImageResource(R.drawable.ic_captive_portal);
				statusIcon.setVisibility(View.VISIBLE);
				// A captive portal that is not enabled is dimmed but keeps its icon.
				if (!_ap.getIsCaptivePortalEnabled())
				{
					tv.setTextColor(Color.GRAY);
					statusIcon.setAlpha(200);
				}

			}
			// If no password is required for this network, no icon
			else if (_ap.getSecurity() == SecurityMode.OPEN)
			{
				// INVISIBLE keeps the icon's space in the layout, unlike GONE.
				statusIcon.setVisibility(View.INVISIBLE);
			}
			// If we have a saved password for this network
			else if (_ap.getIsConfigured())
			{
				statusIcon.setImageResource(R.drawable.ic_key);
				statusIcon.setVisibility(View.VISIBLE);
			}
			// If this is a secured network we do not have a password for
			else
			{
				statusIcon.setImageResource(android.R.drawable.ic_lock_lock);
				statusIcon.setVisibility(View.VISIBLE);
			}			
		}
		catch (Exception ex)
		{
			_logger.log(Log.ERROR, _tag, "Exception while processing SSID for View");
			_logger.log(Log.ERROR, _tag, ex);
		}
	}

	private void setBSSID(TextView tv)
	{
		tv.setText("BSSID: " + _ap.getBSSID());
	}

	private void setMacAddress(TextView tv)
	{
		tv.setText("MAC: " + _ap.getMACAddress());
		tv.setVisibility(View.VISIBLE);
	}

	private void setIPAddress(TextView tv)
	{
		tv.setText("IPAddress: " + Util.IntegerToIPAddress(_ap.getIPAddress()));
		tv.setVisibility(View.VISIBLE);
	}

	private void setDBM(TextView tv, int dbm)
	{
		// Any reading of -100 dBm or lower is shown as out of range instead of a number.
		if (dbm <= -100)
		{
			tv.setText("Network Out of Range ");
		}
		else
		{
			tv.setText("dBM: " + Integer.toString(dbm));
		}

		// The alpha is reset because a reused view may still be dimmed from an earlier
		// out-of-range reading.
		_ivSignalBars.setAlpha(255);
		// With 5 levels the result is 0 to 4, and level 0 falls to the default case.
		switch (WifiManager.calculateSignalLevel(dbm, 5))
		{
		case 4:
			_ivSignalBars.setImageResource(R.drawable.icon_signal_bars_4);
			break;
		case 3:
			_ivSignalBars.setImageResource(R.drawable.icon_signal_bars_3);
			break;
		case 2:
			_ivSignalBars.setImageResource(R.drawable.icon_signal_bars_2);
			break;
		case 1:
			_ivSignalBars.setImageResource(R.drawable.icon_signal_bars_1);
			break;
		default:
			_ivSignalBars.setImageResource(R.drawable.icon_signal_bars_0);
			// Only out-of-range readings dim the empty-bars icon. A weak but in-range signal shows
			// it at full alpha.
			if (dbm <= -100)
			{
				_ivSignalBars.setAlpha(100);
			}
		}
	}


	private void setMHZ(TextView tv)
	{
		tv.setText("MHz: " + Integer.toString(_ap.getFrequency()));
		tv.setVisibility(View.VISIBLE);
	}

	private void setSecurity(TextView tv)
	{
		if (_ap.getSecurity() == SecurityMode.OPEN)
		{
			tv.setVisibility(View.GONE);
		}
		else
		{
			String value = "Secured with: ";
			switch (_ap.getSecurity())
			{
			case PSK:
				value += "WPA/WPA2 PSK";
				break;
			case WEP:
				value += "WEP";
				break;
			case EAP:
				value += "EAP";
				break;
			case ADHOC:
				// Ad-hoc replaces the whole text instead of adding to the prefix.
				value = "Network is Ad-Hoc";
				break;
			case OPEN:
				// for the switch, we have checked this above and should never get here
				throw new IllegalStateException("Since we have already checked if security mode is open above we will never get here");
				
			}
			tv.setText(value);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	private void setHidden(TextView tv)
	{
		tv.setVisibility(View.GONE);
	}

	public String toString()
	{
		// Reads the title view, so it needs initialize to have run.
		String accessPointViewString = String.format("Title: %s, ", _tvTitle.getText());
		accessPointViewString += String.format("Expanded: %s, ", _isExpanded);
		
		return accessPointViewString;
	}
}
