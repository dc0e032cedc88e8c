/*
 * Opens WifiFormActivity for the network Alpha with a chosen security mode, types a password and
 * taps Connect, then checks the configuration added to the Wi-Fi shadow. Separate tests check a
 * PSK network, how a WEP key is stored, and the retry dialog shown when adding the network fails.
 */
package com.telritec.autoconnect.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.telritec.autoconnect.R;
import com.telritec.bt.Host;
import com.telritec.library.wifi.SecurityMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The password form. */
@RunWith(RobolectricTestRunner.class)
public class WifiFormActivityTest
{
	/** The form as NetworkList opens it for a secured network, with the password typed and Connect tapped. */
	private static WifiFormActivity connect(SecurityMode security, String password)
	{
		// The intent carries the same BSSID, SSID and security extras that the form reads, and its
		// header has to show the SSID.
		Intent intent = new Intent(Host.app(), WifiFormActivity.class)
				.putExtra(WifiFormActivity.BSSID, "00:00:00:00:00:0a")
				.putExtra(WifiFormActivity.SSID, "Alpha")
				.putExtra(WifiFormActivity.SECURITY, security);
		// setup runs the whole start lifecycle, so the views exist before the password is typed.
		WifiFormActivity form = Robolectric.buildActivity(WifiFormActivity.class, intent).setup().get();
		assertEquals("Connect to : Alpha", ((TextView) form.findViewById(R.id.header_text)).getText().toString());
		((EditText) form.findViewById(R.id.wifi_password)).setText(password);
		form.findViewById(R.id.button_connect).performClick();
		return form;
	}

	@Test
	public void connectAddsTheNetworkWithItsPasswordEnablesItAndCloses()
	{
		WifiFormActivity form = connect(SecurityMode.PSK, "secret");

		WifiConfiguration added = Host.wifi().getConfiguredNetworks().get(0);
		assertEquals("\"Alpha\"", added.SSID);
		// The PSK is stored in double quotes, and WPA_PSK key management is set for it.
		assertEquals("\"secret\"", added.preSharedKey);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(added.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
		assertTrue(form.isFinishing());
		// After a successful connect the form sends a LIFI results broadcast, and it is the first
		// broadcast sent.
		assertEquals("com.forageworks.swarm.scan.LIFI_RESULTS_AVAILABLE_ACTION",
				shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aWepKeyIsTakenAsHexOnlyWhenItHasAHexKeysLength()
	{
		// 26 hex characters are kept raw as a hex key, while the 5-character "cafe1" is quoted as
		// a text key even though it is hex.
		connect(SecurityMode.WEP, "0123456789abcdef0123456789");
		assertEquals("0123456789abcdef0123456789", Host.wifi().getConfiguredNetworks().get(0).wepKeys[0]);
		connect(SecurityMode.WEP, "cafe1");
		assertEquals("\"cafe1\"", Host.wifi().getConfiguredNetworks().get(0).wepKeys[0]);
	}

	@Test
	public void aRefusedNetworkOffersARetry()
	{
		// addNetwork is made to fail, so the form has to stay open and offer a retry.
		shadowOf(Host.wifi()).setAddNetworkFailure();
		WifiFormActivity form = connect(SecurityMode.PSK, "secret");

		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals("Could not connect to network - would you like to try again?", shadowOf(retry).getMessage().toString());
		assertFalse(form.isFinishing());
	}
}
