/*
 * Shows a connect form for the network named in the launching Intent. When Connect is pressed, it
 * passes the BSSID, SSID and security mode from the Intent, plus the typed password, to the shared
 * ConfigurationSet to add and connect. A failed attempt raises a dialog that either recreates the
 * form for another try or closes it. Success or "No" finishes the activity and broadcasts the
 * scan-results action so the network list is rebuilt.
 */
package com.telritec.autoconnect.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telritec.autoconnect.R;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.library.wifi.SecurityMode;

/**
 * Activity to handle the details form for connecting to a WiFi network
 */
public class WifiFormActivity extends Activity {
	private static final String _tag = "WifiFormActivity";
	// String item id's on scan results form
	public static final String MENU_WIFI_CONNECT_RETRY = "Retry connecting to this network";
	public static final String MENU_WIFI_CONNECT = "Connect to this network";
	/**
	 * Intent extra keys; a caller must put BSSID and SSID as strings and SECURITY as a serialized
	 * SecurityMode.
	 */
	public static final String BSSID = "WifiFormActivity.bssid";
	public static final String SSID = "WifiFormActivity.sssid";
	public static final String SECURITY = "WifiFormActivity.security";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_form);
		EditText et = (EditText) findViewById(R.id.wifi_password);
		Button btn = (Button) findViewById(R.id.button_connect);
		TextView tv1 = (TextView) findViewById(R.id.header_text);
		// An Intent without the SSID extra shows the header as "Connect to : null".
		tv1.setText("Connect to : " + getIntent().getStringExtra(SSID)); 
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connectToWifi();	
			}
		});
		
	}
	
	// force refresh of form list
	public void refresh(){
		this.finish();
		Intent refreshWifiList = new Intent(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
		sendBroadcast(refreshWifiList);
	}
	
	public void connect(View v){
		EditText etPasswordField = (EditText) findViewById(R.id.wifi_password);
		String sPassword = etPasswordField.getText().toString();
	}
	

	private void connectToWifi() {
		EditText et = (EditText) findViewById(R.id.wifi_password);
		String password = et.getText().toString();
		String bssid = getIntent().getStringExtra(BSSID);
		String ssid = getIntent().getStringExtra(SSID);
		// A null is returned when the extra is absent; a value of any other type makes the cast
		// throw ClassCastException.
		SecurityMode security = (SecurityMode)getIntent().getSerializableExtra(SECURITY);
		ConfigurationSet configurationSet = ConfigurationSet.INSTANCE;
		final ConfigurationSet.ConfigConnectResult ret = configurationSet.addAndConnect(bssid, ssid, password, security);
		
		if (ret.ConfigOutcome != ConfigurationSet.Outcome.SUCCESS){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Could not connect to network - would you like to try again?")
					.setCancelable(false)
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,final int id) {
									// recreate() rebuilds the activity with the same Intent, so
									// the extras are still there for the next attempt.
									recreate();
								}
							})
		
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,final int id) {
							refresh();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			refresh();
		}

	}
	
	/**
	 * True when the whole string parses as a signed base-16 long: "1A2b" gives true, "12G" gives
	 * false. Values beyond 64 bits, such as 17 hex digits above the long range, are rejected. An
	 * empty or null string throws NumberFormatException and gives false.
	 */
	private static boolean isHexNumber(String cadena) {

		  boolean resultado;

		  try {
			  Long.parseLong(cadena, 16);
			  resultado = true;
		  } catch (NumberFormatException excepcion) {
			  resultado = false;
		  }

		  return resultado;
	}

}
