/*
 * Opens the network list under the app's own Application class, with two networks in the Wi-Fi
 * scan results and location permission granted, and checks that the list's adapter holds both,
 * Alpha then Beta. Host.settle runs the services the activity starts, and tearDown destroys them.
 */
package com.telritec.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.bt.client.ClientApplication;
import com.telritec.bt.client.NetworkList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	@Test
	public void networkListOpensUnderClientApplicationAndListsTheScanResults() throws Exception
	{
		// Robolectric builds the application class named in the manifest.
		assertTrue(Host.app() instanceof ClientApplication);
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(
				Host.network("Alpha", "00:00:00:00:00:0a", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				Host.network("Beta", "00:00:00:00:00:0b", "[ESS]", -70, 2437)));
		Host.grantLocation();

		NetworkList list = Robolectric.buildActivity(NetworkList.class).setup().get();
		// Runs the started services before the adapter is read.
		Host.settle();

		ListView rows = list.findViewById(R.id.display_scan_listview_networks);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Alpha", ((AccessPoint) rows.getAdapter().getItem(0)).getSSID());
		assertEquals("Beta", ((AccessPoint) rows.getAdapter().getItem(1)).getSSID());
	}
}
