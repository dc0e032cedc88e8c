/*
 * Tests the network list's options menu and its long-press menus for blacklisting, preferring,
 * captive-portal toggling and connecting. Each test stores flags, opens the list with chosen scan
 * results, long-presses a row or the connected card, then checks the stored NetworkItem, the row's
 * look, and the last broadcast or started activity. The static helpers and the ALPHA and BETA
 * networks are shared with ScreensTest. longPress clears the recorded broadcasts before acting, so
 * sent and assertSent see only what that one press caused.
 */
package com.telritec.bt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telritec.autoconnect.client.IgnoredListUpdated;
import com.telritec.autoconnect.connect.WifiFormActivity;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.GetNetworkListItem;
import com.telritec.autoconnect.database.LiFiNativeStore;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.database.SetPreferredNetwork;
import com.telritec.bt.Host;
import com.telritec.bt.R;
import com.telritec.library.entity.BEnum;
import com.telritec.library.wifi.SecurityMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The options menu and the long-press menu of the network list. */
@RunWith(RobolectricTestRunner.class)
public class UserActionsTest
{
	/**
	 * Action and extra names are written as literal strings and matched against the actions of the
	 * broadcasts the app sends.
	 */
	static final String CANDIDATE = "com.telritec.autoconnect.connect.ConnectionManager.CONNECTION_CANDIDATE_ACTION";
	static final String DISCONNECT = "com.telritec.autoconnect.connect.ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION";
	static final String EXTRA = "com.telritec.autoconnect.connect.ConnectionManager.CANDIDATE_EXTRA";
	/**
	 * ALPHA is WPA2-secured and stronger than BETA, which is open. That difference decides which
	 * path preferring and connecting take in the tests below.
	 */
	static final ScanResult ALPHA = Host.network("Alpha", "00:00:00:00:00:0a", "[WPA2-PSK-CCMP][ESS]", -50, 2412);
	static final ScanResult BETA = Host.network("Beta", "00:00:00:00:00:0b", "[ESS]", -60, 2437);

	@Before
	public void setUp() throws Exception
	{
		reset();
	}

	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	/** A fresh database for this test's application, and no access points from an earlier test. */
	static void reset() throws Exception
	{
		// Nulls the private static _instance field through reflection, because a singleton set in
		// an earlier test would outlive that test's application.
		Field store = LiFiNativeStore.class.getDeclaredField("_instance");
		store.setAccessible(true);
		store.set(null, null);
		// The collection is a process-wide singleton, so access points found in an earlier test
		// would otherwise stay listed.
		AccessPointCollection.getInstance().clear();
	}

	/** The list started with these networks around, after its first scan. */
	static NetworkList open(ScanResult... networks) throws Exception
	{
		// Scan results must be set before the activity is built, so that its first scan sees them.
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(networks));
		Host.grantLocation();
		NetworkList list = Robolectric.buildActivity(NetworkList.class).setup().get();
		// Host.settle() is called before returning, so callers read the list after its first scan.
		Host.settle();
		return list;
	}

	static void prefer(ScanResult network)
	{
		new DatabaseRunner<Void>(Host.app()).Run(new SetPreferredNetwork(Host.app(), network.BSSID, network.SSID, true));
	}

	static NetworkItem stored(ScanResult network)
	{
		// This returns null for a network that was never stored, as the open-network preferring
		// test relies on.
		return new DatabaseRunner<NetworkItem>(Host.app()).RetrieveItem(new GetNetworkListItem(Host.app(), network.BSSID, network.SSID));
	}

	static AccessPointView row(NetworkList list, ScanResult network)
	{
		ListView rows = list.findViewById(R.id.display_scan_listview_networks);
		// Only the row views the ListView currently holds are searched. A network with no row
		// fails with an AssertionError naming its SSID.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((AccessPointView) rows.getChildAt(i)).getAccessPoint().getBSSID().equals(network.BSSID))
				return (AccessPointView) rows.getChildAt(i);
		throw new AssertionError(network.SSID + " is not listed");
	}

	/** Long-presses the row and taps the item with this title in the menu that opens. */
	static void longPress(NetworkList list, ScanResult network, String title) throws Exception
	{
		longPress(row(list, network), title);
	}

	static void longPress(View view, String title) throws Exception
	{
		// Clearing here makes every later sent() call cover only broadcasts caused by this press.
		shadowOf(Host.app()).clearBroadcastIntents();
		assertTrue(view.performLongClick());
		// The long-press menu is taken to be the latest dialog shown. Its adapter items are
		// MenuItems, matched by title text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString()))
			{
				// Clicks position i with a null view and id 0, then lets the resulting work settle
				// before the caller checks.
				items.performItemClick(null, i, 0);
				Host.settle();
				return;
			}
		// A title that the menu does not offer fails the test instead of passing silently.
		fail(title + " is not offered");
	}

	/** The last broadcast of this action since the last long-press, or null. */
	static Intent sent(String action)
	{
		List<Intent> sent = Host.broadcasts(action);
		// Takes the newest of the matching broadcasts, or returns null when none was sent.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	static void assertSent(String action, ScanResult network)
	{
		// If no broadcast of this action was sent since the last long-press, sent returns null and
		// this line throws a NullPointerException.
		StrongestCandidateParcelable candidate = sent(action).getParcelableExtra(EXTRA);
		assertEquals(network.BSSID, candidate.getBssid());
		assertEquals(network.SSID, candidate.getSsid());
	}

	@Test
	public void optionsMenuOpensEachScreen() throws Exception
	{
		NetworkList list = open(ALPHA);
		Object[][] screens = {{R.string.settings, DialogSettings.class}, {R.string.blacklist, DialogIgnoredNetworks.class},
				{R.string.about, DialogAbout.class}, {R.string.preferred_list, PreferredNetworksActivity.class}};
		// Each pair links a menu title string to the activity class that tapping it must start.
		for (Object[] screen : screens)
		{
			MenuItem item = null;
			// Items are found by their shown title, not by id, and a missing title fails at
			// assertNotNull.
			for (int i = 0; i < list.settingsMenu.size(); i++)
				if (list.settingsMenu.getItem(i).getTitle().equals(list.getString((Integer) screen[0])))
					item = list.settingsMenu.getItem(i);
			assertNotNull(item);
			assertTrue(list.settingsMenu.performIdentifierAction(item.getItemId(), 0));
			// getNextStartedActivity takes each intent off the record, so every round checks only
			// the activity it just started.
			assertEquals(((Class<?>) screen[1]).getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void blacklistingStoresTheFlagGreysTheRowAndDropsTheNetwork() throws Exception
	{
		// ALPHA is preferred before blacklisting, to show that blacklisting clears the preferred
		// flag.
		prefer(ALPHA);
		NetworkList list = open(ALPHA, BETA);
		// The title starts white, which sets up the grey check after blacklisting.
		assertEquals(Color.WHITE, ((TextView) row(list, ALPHA).findViewById(R.id.display_scan_item_title)).getCurrentTextColor());

		longPress(list, ALPHA, "Add to Blacklist");
		assertEquals(BEnum.True, stored(ALPHA).IsIgnored);
		assertEquals(BEnum.False, stored(ALPHA).IsPreferred);
		// Blacklisting also sends a disconnect candidate for the network.
		assertSent(DISCONNECT, ALPHA);
		AccessPointView view = row(list, ALPHA);
		assertEquals(Color.GRAY, ((TextView) view.findViewById(R.id.display_scan_item_title)).getCurrentTextColor());
		ImageView icon = view.findViewById(R.id.display_scan_item_image_lock);
		// The row is redrawn with the ignored icon, checked through the resource id the drawable
		// was created from.
		assertEquals(R.drawable.ic_ignored_network, shadowOf(icon.getDrawable()).getCreatedFromResId());

		longPress(list, ALPHA, "Remove From Blacklist");
		assertEquals(BEnum.False, stored(ALPHA).IsIgnored);
		// Removing the network from the blacklist announces a change in available networks, and
		// sends no disconnect.
		assertNotNull(sent(IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION));
		assertNull(sent(DISCONNECT));
	}

	@Test
	public void preferringAsksFirstForAnOpenNetworkAndRemovingDropsIt() throws Exception
	{
		NetworkList list = open(ALPHA, BETA);
		// ALPHA is secured, so preferring it is stored at once and sends no connection candidate.
		longPress(list, ALPHA, "Add to Preferred Networks");
		assertEquals(BEnum.True, stored(ALPHA).IsPreferred);
		assertNull(sent(CANDIDATE));

		// BETA is open, so preferring it first shows a confirmation dialog titled with its SSID.
		longPress(list, BETA, "Add to Preferred Networks");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Connect to Beta", ((TextView) ask.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// Nothing is stored until the user confirms.
		assertNull(stored(BETA));
		((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, the flag is stored and BETA is sent as the candidate.
		Host.settle();
		assertEquals(BEnum.True, stored(BETA).IsPreferred);
		assertSent(CANDIDATE, BETA);

		longPress(list, ALPHA, "Remove From Preferred Networks");
		assertEquals(BEnum.False, stored(ALPHA).IsPreferred);
		// Removing ALPHA from the preferred networks sends it as a disconnect candidate.
		assertSent(DISCONNECT, ALPHA);
	}

	@Test
	public void captivePortalOnTheConnectedCardIsEnabledAndDisabled() throws Exception
	{
		prefer(BETA);
		// BETA is preferred and connected before the list opens, so the list shows the connected
		// card for it.
		Host.connect(BETA);
		NetworkList list = open(ALPHA, BETA);
		// The captive-portal mark is set after the scan, on the collection's entry, so the card's
		// menu offers the portal items.
		AccessPointCollection.getInstance().findAP(BETA.BSSID, BETA.SSID).setIsCaptivePortal(BEnum.True);
		View card = list.findViewById(R.id.display_scan_connected_item);

		// Enabling the portal stores the allowed flag and sends BETA as the candidate.
		longPress(card, NetworkList.MENU_ITEM_PORTAL_ENABLE);
		assertEquals(BEnum.True, stored(BETA).IsPortalAllowed);
		assertSent(CANDIDATE, BETA);

		// Disabling the portal clears the flag and sends BETA as a disconnect candidate.
		longPress(card, NetworkList.MENU_ITEM_PORTAL_DISABLE);
		assertEquals(BEnum.False, stored(BETA).IsPortalAllowed);
		assertSent(DISCONNECT, BETA);
	}

	@Test
	public void connectingSendsAKnownNetworkAsCandidateAndAsksForAPasswordOtherwise() throws Exception
	{
		// Gamma is secured, but it gets a saved configuration with a key, so it counts as a known
		// network.
		ScanResult gamma = Host.network("Gamma", "00:00:00:00:00:0c", "[WPA2-PSK-CCMP][ESS]", -70, 2462);
		WifiConfiguration known = new WifiConfiguration();
		known.SSID = "\"Gamma\"";
		known.preSharedKey = "\"secret\"";
		Host.wifi().addNetwork(known);
		// Connected to the strongest preferred network, the app hands over to none of the others.
		ScanResult delta = Host.network("Delta", "00:00:00:00:00:0d", "[ESS]", -30, 2412);
		// Delta, at -30, is the strongest network and is connected, and all four networks are
		// preferred below.
		Host.connect(delta);
		for (ScanResult network : new ScanResult[] {ALPHA, BETA, gamma, delta})
			prefer(network);
		NetworkList list = open(ALPHA, BETA, gamma, delta);

		// BETA is open and Gamma is known, so both go straight out as candidates and no activity
		// starts.
		longPress(list, BETA, "Connect to this network");
		assertSent(CANDIDATE, BETA);
		longPress(list, gamma, "Connect to this network");
		assertSent(CANDIDATE, gamma);
		assertNull(shadowOf(list).getNextStartedActivity());

		// ALPHA is secured and has no saved configuration, so no candidate is sent. Instead, the
		// Wi-Fi form opens with its BSSID, SSID and PSK security.
		longPress(list, ALPHA, "Connect to this network");
		assertNull(sent(CANDIDATE));
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(WifiFormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(ALPHA.BSSID, form.getStringExtra(WifiFormActivity.BSSID));
		assertEquals(ALPHA.SSID, form.getStringExtra(WifiFormActivity.SSID));
		assertEquals(SecurityMode.PSK, form.getSerializableExtra(WifiFormActivity.SECURITY));
	}
}
