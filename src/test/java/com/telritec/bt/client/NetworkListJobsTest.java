/*
 * Drives the network list screen and the scan service through Robolectric. It checks the row order
 * and the connected-network card, the message shown when Wi-Fi is off, when a row shows its
 * frequency, the location prompt after a denial, the exit menu item, and the service's
 * notification. setUp empties the shared AccessPointCollection and grants location, so no networks
 * or permission state carry over from an earlier test; tearDown destroys the services that
 * Host.settle started. Rows are read through the adapter's getView, and the title helper reads a
 * row's title text.
 */
package com.telritec.bt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.bt.Host;
import com.telritec.bt.R;
import com.telritec.library.wifi.SecurityMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkListJobsTest
{
	@Before
	public void setUp()
	{
		// The collection is a singleton that survives from one test to the next.
		AccessPointCollection.getInstance().clear();
		Host.grantLocation();
	}

	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String title(View row)
	{
		return ((TextView) row.findViewById(R.id.display_scan_item_title)).getText().toString();
	}

	@Test
	public void listShowsTheOthersStrongestFirstTheConnectedCardAndWifiOff() throws Exception
	{
		ScanResult home = Host.network("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -65, 2412);
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(
				Host.network("Weak", "00:00:00:00:00:02", "[ESS]", -85, 2437),
				home,
				Host.network("Strong", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -45, 5180),
				Host.network("Middle", "00:00:00:00:00:04", "[ESS]", -60, 2462)));
		Host.connect(home);

		ActivityController<NetworkList> screen = Robolectric.buildActivity(NetworkList.class).setup();
		Host.settle();

		NetworkList list = screen.get();
		ListView rows = list.findViewById(R.id.display_scan_listview_networks);
		// Home is connected, so it sits on the card and not in the list; the other three are
		// sorted by level: Strong -45, Middle -60, Weak -85.
		assertEquals(3, rows.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row.
		assertEquals("Strong", title(rows.getAdapter().getView(0, null, rows)));
		assertEquals("Middle", title(rows.getAdapter().getView(1, null, rows)));
		assertEquals("Weak", title(rows.getAdapter().getView(2, null, rows)));
		View card = list.findViewById(R.id.display_scan_connected_item);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Home", title(card));

		Host.wifi().setWifiEnabled(false);
		// Pausing and resuming makes the screen read the Wi-Fi state again.
		screen.pause().resume();
		Host.settle();
		TextView message = list.findViewById(R.id.display_scan_error_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Wi-Fi is not enabled", message.getText().toString());
		assertEquals(View.GONE, rows.getVisibility());
	}

	@Test
	public void aRowShowsTheFrequencyAgainOnceItsNetworkIsBackInRange()
	{
		// Inflated with no parent, so the item is tested outside any list.
		View row = LayoutInflater.from(Host.app()).inflate(R.layout.display_scan_list_item, null);
		TextView frequency = row.findViewById(R.id.display_scan_item_property_4);
		AccessPoint network = new AccessPoint("00:00:00:00:00:05", "Far", SecurityMode.OPEN);
		network.setFrequency(2412);
		NetworkListItem item = new NetworkListItem(false);
		item.setAccessPoint(network);
		item.loadView(row);
		// With no RSSI recorded, the network counts as out of range and the frequency is hidden.
		assertEquals(View.GONE, frequency.getVisibility());

		// One RSSI sample brings it back in range, and the frequency then shows as "MHz: 2412".
		network.addRssi(-50);
		item.loadView(row);
		assertEquals(View.VISIBLE, frequency.getVisibility());
		assertEquals("MHz: 2412", frequency.getText().toString());
	}

	@Test
	public void aDeniedLocationPermissionIsNotAskedForAgainWhenTheListResumes()
	{
		shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<NetworkList> screen = Robolectric.buildActivity(NetworkList.class).setup();
		// With the permission denied, setup asked for coarse location.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);

		screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		screen.pause().resume();
		// The same request object means that no new request was made after the denial and the
		// resume.
		assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
	}

	@Test
	public void stopMenuItemStopsTheScanServiceCancelsItsNotificationAndClosesTheList() throws Exception
	{
		ActivityController<NetworkList> screen = Robolectric.buildActivity(NetworkList.class).setup();
		Host.settle();
		// The one notification present after setup belongs to the scan service the list started.
		assertEquals(1, shadowOf(notifications()).size());

		// The exit item stops the scan service and finishes the list.
		shadowOf(screen.get()).clickMenuItem(FusedActivityBase.MENU_ITEM_EXIT);

		assertEquals(ScanService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
		Host.stopServices(); // Android destroys the stopped service
		// Once the service is destroyed, no notification remains.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void scanServicePostsItsNotificationWhichOpensTheList() throws Exception
	{
		Host.app().startService(new Intent(Host.app(), ScanService.class));
		Host.settle();

		assertEquals(1, shadowOf(notifications()).size());
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(Host.app().getString(R.string.scan_service_notification_label), shadowOf(shown).getContentTitle().toString());
		assertEquals(Host.app().getString(R.string.scan_service_notification_running), shadowOf(shown).getContentText().toString());
		// The notification's content intent opens the network list.
		shown.contentIntent.send();
		assertEquals(NetworkList.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
