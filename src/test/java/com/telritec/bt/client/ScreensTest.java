/*
 * Tests that the ignored-networks and preferred-networks screens list only flagged networks that
 * the latest scan found, and that removing one through the long-press menu clears its stored flag
 * and empties the list. Each test stores a flag for GONE and ALPHA, opens the network list with
 * ALPHA and BETA in range, then builds the screen and checks its rows with onlyAlpha. The shared
 * helpers and state resets come from UserActionsTest, and Host.stopServices runs after each test.
 */
package com.telritec.bt.client;

import static com.telritec.bt.client.UserActionsTest.ALPHA;
import static com.telritec.bt.client.UserActionsTest.BETA;
import static com.telritec.bt.client.UserActionsTest.longPress;
import static com.telritec.bt.client.UserActionsTest.open;
import static com.telritec.bt.client.UserActionsTest.stored;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.widget.ListView;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetIgnoredNetwork;
import com.telritec.autoconnect.database.SetPreferredNetwork;
import com.telritec.bt.Host;
import com.telritec.bt.R;
import com.telritec.library.entity.BEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The blacklist and preferred screens, opened after the list has scanned. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/** Ignored or preferred too, but out of range: neither screen lists it. */
	static final ScanResult GONE = Host.network("Gone", "00:00:00:00:00:0f", "[ESS]", -60, 2412);

	@Before
	public void setUp() throws Exception
	{
		// Drops the store singleton and the access point collection, so flags and networks from an
		// earlier test cannot show up here.
		UserActionsTest.reset();
	}

	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	/** The screen's rows once it has loaded; the only one must be Alpha. */
	private static ListView onlyAlpha(Activity screen, int listId) throws Exception
	{
		// A count of exactly 1 shows both filters at work: GONE is flagged but not scanned, and
		// BETA is scanned but not flagged.
		Host.settle();
		ListView rows = screen.findViewById(listId);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(ALPHA.BSSID, ((AccessPoint) rows.getAdapter().getItem(0)).getBSSID());
		return rows;
	}

	@Test
	public void blacklistScreenListsTheIgnoredNetworksInRangeAndRemovesOne() throws Exception
	{
		// Both networks are flagged, but only ALPHA will be in the scan, so the screen has to
		// filter by range as well as by flag.
		for (ScanResult network : new ScanResult[] {GONE, ALPHA})
			new DatabaseRunner<Void>(Host.app()).Run(new SetIgnoredNetwork(Host.app(), network.BSSID, network.SSID, true));
		// The list runs its first scan here, before the screen is built.
		open(ALPHA, BETA);
		ListView rows = onlyAlpha(Robolectric.buildActivity(DialogIgnoredNetworks.class).setup().get(), R.id.ignored_networks_listview);

		// Child 0 is the Alpha row that onlyAlpha checked.
		longPress(rows.getChildAt(0), DialogIgnoredNetworks.MENU_ITEM_REMOVE_BLACKLIST);
		assertEquals(BEnum.False, stored(ALPHA).IsIgnored);
		// The count is read from the same ListView, so the screen must update its open list after
		// the removal.
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void preferredScreenListsThePreferredNetworksInRangeAndRemovesOne() throws Exception
	{
		for (ScanResult network : new ScanResult[] {GONE, ALPHA})
			new DatabaseRunner<Void>(Host.app()).Run(new SetPreferredNetwork(Host.app(), network.BSSID, network.SSID, true));
		open(ALPHA, BETA);
		// Same shape as the blacklist test, but with the preferred flag, screen and list id.
		ListView rows = onlyAlpha(Robolectric.buildActivity(PreferredNetworksActivity.class).setup().get(), R.id.preferred_networks_listview);

		longPress(rows.getChildAt(0), PreferredNetworksActivity.MENU_ITEM_REMOVE_PREFERRED);
		assertEquals(BEnum.False, stored(ALPHA).IsPreferred);
		assertEquals(0, rows.getAdapter().getCount());
	}
}
