/*
 * Drives the connection engine end to end under Robolectric by handing broadcasts straight to
 * ConnectionReceiver.onReceive and then checking the Wi-Fi shadow, the Robolectric log, the
 * broadcasts sent and rows in LiFiNativeStore's database. Every test first puts networks in range
 * through inRange, so the shadow's scan results and the shared AccessPointCollection agree, and
 * connectTo clears the log and the broadcast list. As a result, disconnectRan and sent report only
 * what happened after the last connection. The singleton collection, the aggression level and
 * StrongestNetworkCommand.INSTANCE outlive a single test, so setUp and a finally block reset them.
 */
package com.telritec.autoconnect.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.LiFiNativeStore;
import com.telritec.autoconnect.database.ScanResultItem;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.Host;
import com.telritec.library.entity.BEnum;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The broadcasts ConnectionReceiver forwards to ConnectIntentService. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionEngineTest
{
	@Before
	public void setUp()
	{
		// The collection is a singleton, so access points and flags from an earlier test would
		// otherwise still be there.
		AccessPointCollection.getInstance().clear();
		// Every test here runs at aggression 0.5, which sets the threshold and hysteresis that the
		// candidate test depends on.
		PreferenceHandler.getInstance().setAggressionLevel(0.5f);
	}

	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	@Test
	public void preferredCandidateIsConnectedOnlyWhenClearlyBetterThanTheConnection() throws Exception
	{
		// Signal gaps this test uses: fast is 18 dB above good; near is only 10 dB above slow,
		// while fast is 40 dB above slow.
		ScanResult good = Host.network("Good", "00:00:00:00:02:01", "[ESS]", -58, 2412);
		ScanResult slow = Host.network("Slow", "00:00:00:00:02:02", "[ESS]", -80, 2412);
		ScanResult near = Host.network("Near", "00:00:00:00:02:03", "[ESS]", -70, 2437);
		ScanResult fast = Host.network("Fast", "00:00:00:00:02:04", "[ESS]", -40, 2462);
		inRange(good, slow, near, fast);
		// Only preferred networks are offered as candidates here, so all four are marked
		// preferred.
		for (ScanResult each : Arrays.asList(good, slow, near, fast))
			find(each).setIsPreferred(true);

		// Above the threshold the connection stays; below it only a candidate past the hysteresis wins.
		connectTo(good);
		deliver(candidate(fast));
		connectTo(slow);
		deliver(candidate(near));
		// Only good and slow have configurations, both made by connectTo, so neither candidate
		// added a network.
		assertEquals(2, Host.wifi().getConfiguredNetworks().size());
		// No network was enabled and no configuration was saved, so neither rejected candidate got
		// a partial attempt.
		assertNull(shadowOf(Host.wifi()).getLastEnabledNetwork());
		assertFalse(shadowOf(Host.wifi()).wasConfigurationSaved());

		// With slow still connected at -80, the candidate 40 dB stronger passes where near did
		// not.
		deliver(candidate(fast));
		// Index 2 is the third configuration, the one made for fast after those for good and slow.
		WifiConfiguration added = Host.wifi().getConfiguredNetworks().get(2);
		assertEquals("\"Fast\"", added.SSID);
		assertEquals(fast.BSSID, added.BSSID);
		// The network enabled last has to be the one just added, and enabling it has to be
		// exclusive (the pair's second value).
		assertEquals(added.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
		assertTrue(shadowOf(Host.wifi()).getLastEnabledNetwork().second);
		assertTrue(shadowOf(Host.wifi()).wasConfigurationSaved());
		assertEquals(fast.BSSID, Host.wifi().getConnectionInfo().getBSSID());
	}

	@Test
	public void connectedNetworkIsDisconnectedWhenIgnoredOrNotPreferredAndRecordedWhenPreferred() throws Exception
	{
		ScanResult ignored = Host.network("Blocked", "00:00:00:00:01:01", "[ESS]", -50, 2412);
		ScanResult stranger = Host.network("Stranger", "00:00:00:00:01:02", "[ESS]", -55, 2437);
		ScanResult home = Host.network("Home", "00:00:00:00:01:03", "[WPA2-PSK-CCMP][ESS]", -60, 2462);
		inRange(ignored, home);
		// Stranger is added to the Wi-Fi scan results but not to the collection, so the engine has
		// no stored settings for it.
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(ignored, stranger, home));
		// Ignored wins over preferred: Blocked is dropped even though it is also marked preferred.
		find(ignored).setIsIgnored(true);
		find(ignored).setIsPreferred(true);
		find(home).setIsPreferred(true);

		for (ScanResult dropped : Arrays.asList(ignored, stranger))
		{
			// connectTo clears the log and broadcasts, so each pass checks only the effects of its
			// own delivery.
			int id = connectTo(dropped);
			deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			// The assertion message is the SSID, so a failure shows which of the two networks was
			// kept.
			assertNull(dropped.SSID, shadowOf(Host.wifi()).getWifiConfiguration(id));
			assertTrue(dropped.SSID, disconnectRan());
			// A dropped network does not lead to a scan-if-we-haven't request; only the kept
			// preferred network below does.
			assertFalse(sent(ScanService.SCAN_IF_WE_HAVENT_ACTION));
		}

		int id = connectTo(home);
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertNotNull(shadowOf(Host.wifi()).getWifiConfiguration(id));
		assertFalse(disconnectRan());
		// Keeping Home has to record exactly one connectionDetail row and one connection event
		// with its event detail, both keyed by BSSID.
		assertEquals(1, count("select count(*) from connectionDetail where bssID = ?", home));
		assertEquals(1, count("select count(*) from connectionEventTable c join eventDetail e on c.eventID = e.eventID where c.bssid = ?", home));
		assertTrue(sent(ScanService.SCAN_IF_WE_HAVENT_ACTION));
	}

	@Test
	public void openNetworkIsProbedForACaptivePortalAndAPortalNotAllowedIsDropped() throws Exception
	{
		ScanResult open = Host.network("Lobby", "00:00:00:00:03:01", "[ESS]", -50, 2412);
		ScanResult portal = Host.network("Airport", "00:00:00:00:03:02", "[ESS]", -50, 2437);
		ScanResult allowed = Host.network("Hotel", "00:00:00:00:03:03", "[ESS]", -50, 2462);
		inRange(open, portal, allowed);
		for (ScanResult each : Arrays.asList(open, portal, allowed))
			find(each).setIsPreferred(true);
		// Only Hotel may stay behind a captive portal, so the two 200 answers are handled
		// differently.
		find(allowed).setIsCaptivePortalEnabled(true);

		// Each row: network, probe status, the isCaptivePortal value expected in connectionDetail,
		// and whether its configuration survives. A 204 means no portal; a 200 with a body counts
		// as a portal.
		Object[][] cases = {{open, 204, BEnum.False, true}, {portal, 200, BEnum.True, false}, {allowed, 200, BEnum.True, true}};
		for (Object[] c : cases)
		{
			ScanResult network = (ScanResult) c[0];
			int id = connectTo(network);
			deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			// Exactly one probe request has to reach the local server per connection.
			assertEquals(1, probe((Integer) c[1]));
			// count reads the first column of the first row, here the stored isCaptivePortal
			// value, compared with the BEnum ordinal.
			assertEquals(network.SSID, ((BEnum) c[2]).ordinal(), count("select isCaptivePortal from connectionDetail where bssID = ?", network));
			assertEquals(network.SSID, c[3], shadowOf(Host.wifi()).getWifiConfiguration(id) != null);
		}
	}

	@Test
	public void droppingANetworkRemovesItsOpenConfigurationsAndDisconnectsItWhenConnected() throws Exception
	{
		ScanResult hotelA = Host.network("Hotel", "00:00:00:00:04:01", "[ESS]", -50, 2412);
		// hotelB shares the SSID but has a different BSSID and band, so the drop request matches
		// by SSID and not only by the BSSID it names.
		ScanResult hotelB = Host.network("Hotel", "00:00:00:00:04:02", "[ESS]", -60, 5180);
		// The secured Hotel configuration has a pre-shared key and has to survive; only the open
		// configurations are removed.
		ScanResult hotelSecure = Host.network("Hotel", "00:00:00:00:04:03", "[WPA2-PSK-CCMP][ESS]", -60, 2437);
		ScanResult other = Host.network("Other", "00:00:00:00:04:04", "[ESS]", -70, 2462);
		inRange(hotelA, hotelB, hotelSecure, other);
		int otherId = connectTo(other);
		int a = configure(hotelA);
		int b = configure(hotelB);
		WifiConfiguration secure = new WifiConfiguration();
		secure.SSID = "\"Hotel\"";
		secure.BSSID = hotelSecure.BSSID;
		secure.preSharedKey = "\"secret\"";
		int secureId = Host.wifi().addNetwork(secure);
		// The candidate names hotelA's BSSID with SSID Hotel, and both open Hotel configurations
		// are removed.
		Intent drop = new Intent(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION)
				.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, new StrongestCandidateParcelable(hotelA.BSSID, "Hotel"));
		assertFalse(drop.hasFileDescriptors()); // Android refuses to send an intent that has one

		// A copy is delivered each time so the same drop intent can be reused after the second
		// connection.
		deliver(new Intent(drop));
		assertNull(shadowOf(Host.wifi()).getWifiConfiguration(a));
		assertNull(shadowOf(Host.wifi()).getWifiConfiguration(b));
		assertNotNull(shadowOf(Host.wifi()).getWifiConfiguration(secureId));
		assertNotNull(shadowOf(Host.wifi()).getWifiConfiguration(otherId));
		// Other is the connected network and is not Hotel, so dropping Hotel must not disconnect.
		assertFalse(disconnectRan());
		assertTrue(sent(ScanService.SCAN_BECAUSE_WE_SAID_TO));

		// Now connected to the dropped network, the same request also disconnects it, and a scan
		// is requested in both cases.
		a = connectTo(hotelA);
		deliver(new Intent(drop));
		assertNull(shadowOf(Host.wifi()).getWifiConfiguration(a));
		assertTrue(disconnectRan());
		assertTrue(sent(ScanService.SCAN_BECAUSE_WE_SAID_TO));
	}

	@Test
	public void wifiDroppingAfterAConnectionAsksOnceForAFreshCandidate() throws Exception
	{
		ScanResult home = Host.network("Home", "00:00:00:00:05:01", "[WPA2-PSK-CCMP][ESS]", -60, 2412);
		inRange(home);
		find(home).setIsPreferred(true);
		connectTo(home);
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network now reports Wi-Fi as DISCONNECTED, and deliver attaches this state to
		// the next state-change broadcast.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// Only one fresh-candidate scan request is expected across everything sent since
		// connecting.
		assertEquals(1, Host.broadcasts(ScanService.SCAN_BECAUSE_WE_SAID_TO).size());
		assertTrue(sent(ScanService.SCAN_IF_WE_HAVENT_ACTION));
		// The broadcast list is cleared so the second disconnected delivery is judged by itself.
		shadowOf(Host.app()).clearBroadcastIntents();
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertFalse(sent(ScanService.SCAN_BECAUSE_WE_SAID_TO));
	}

	@Test
	public void aConnectionOnTheCandidatesBssidUnderAnotherNameIsNotTheCandidateAndAddedCommandsRunOnce() throws Exception
	{
		ScanResult home = Host.network("Home", "00:00:00:00:06:01", "[ESS]", -50, 2412);
		inRange(home);
		// The connection is on Home's BSSID but under the SSID Renamed, so a match by BSSID alone
		// would wrongly count it as the candidate.
		connectTo(Host.network("Renamed", home.BSSID, "[ESS]", -50, 2412));
		IConnectionContext context = new ConnectivityResource(Host.app());
		DetermineConnectedSame same = new DetermineConnectedSame(context);
		same.setOptimalCandidate(find(home));
		ICommandResult result = new ConnectionRunner(context).Run(same);
		assertEquals(CommandStatus.TERMINATED, result.getCommandStatus());
		// The result names the optimal candidate, and the termination text names the network
		// actually connected.
		assertEquals(find(home), result.getAccessPoint());
		assertTrue(result.getTerminationDescription(), result.getTerminationDescription().contains("Renamed"));

		// INSTANCE is shared, so a finally block removes the commands added here for later tests.
		StrongestNetworkCommand.INSTANCE.bulkCommand(new ArrayList<IConnectionCommand>(Arrays.asList(same)));
		StrongestNetworkCommand.INSTANCE.addCommand(new Disconnect(context));
		try
		{
			// getCommands is called twice on purpose: the added Disconnect must not be appended
			// again on the second call, which leaves one bulk plus one added command.
			StrongestNetworkCommand.INSTANCE.getCommands();
			assertEquals(2, StrongestNetworkCommand.INSTANCE.getCommands().size());
		}
		finally
		{
			StrongestNetworkCommand.INSTANCE.clearAddCommands();
		}
	}

	/** The scan results in range, as propagation leaves them in the collection. */
	private static void inRange(ScanResult... results)
	{
		// The same results go both to the Wi-Fi shadow and straight into the collection, so find
		// works without running ScanService.
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(results));
		AccessPointCollection.getInstance().update(ScanResultItem.convertScanResultsToItems(Arrays.asList(results)));
	}

	private static AccessPoint find(ScanResult result)
	{
		// Lookup needs both BSSID and SSID, so a network with the same BSSID and another name is
		// not found.
		return AccessPointCollection.getInstance().findAP(result.BSSID, result.SSID);
	}

	/** An open configuration for the network, as a user who joined it before leaves it. */
	private static int configure(ScanResult result)
	{
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID in double quotes, which is why the assertions compare
		// against quoted names.
		config.SSID = "\"" + result.SSID + "\"";
		config.BSSID = result.BSSID;
		// NONE key management makes this an open configuration, which the drop test tells apart
		// from the PSK one.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return Host.wifi().addNetwork(config);
	}

	/** Connected to the network through its configuration. */
	private static int connectTo(ScanResult result) throws Exception
	{
		int id = configure(result);
		Host.connect(result);
		// The connection info has to point at the configuration's id so the engine can find and
		// remove the configuration of the current network.
		shadowOf(Host.wifi().getConnectionInfo()).setNetworkId(id);
		// Clearing here lets disconnectRan, logged and sent see only what follows this connection.
		ShadowLog.clear();
		shadowOf(Host.app()).clearBroadcastIntents();
		return id;
	}

	/** Android delivers the broadcast to ScanService's ConnectionReceiver, which starts ConnectIntentService. */
	private static void deliver(Intent broadcast) throws Exception
	{
		// For state changes, the current active network info is attached as the network-info extra
		// so the receiver sees the state the test set up.
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(broadcast.getAction()))
			broadcast.putExtra(WifiManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
		// The receiver is called directly, and Host.settle waits before the caller checks results.
		new ConnectionReceiver().onReceive(Host.app(), broadcast);
		Host.settle();
	}

	private static Intent candidate(ScanResult result)
	{
		// The candidate carries only BSSID and SSID; the engine looks up the rest in the
		// collection.
		return new Intent(ScanService.LIFI_RESULTS_AVAILABLE_ACTION).putExtra(ScanService.EXTRA_STRONGEST_NETWORK,
				new StrongestCandidateParcelable(result.BSSID, result.SSID));
	}

	/**
	 * Answers the probe from a server on 127.0.0.1 that the JVM's proxy settings lead it to, once
	 * ConnectivityManager offers the Wi-Fi network it requested. Returns the requests served.
	 */
	private static int probe(int status) throws Exception
	{
		AtomicInteger served = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is then written into the proxy
		// properties.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The first three requests get the test's status and later ones get 503, so a probe
			// that repeats still finishes.
			if (served.incrementAndGet() <= 3)
				exchange.sendResponseHeaders(status, status == 204 ? -1 : 4);
			else
				exchange.sendResponseHeaders(503, -1);
			if (status != 204)
				exchange.getResponseBody().write("page".getBytes());
			exchange.close();
		});
		server.start();
		// The old proxy settings are saved so finally can put them back even when the probe
		// throws.
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try
		{
			ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// The callbacks are copied first so a callback that unregisters during onAvailable
			// can't change the collection being iterated.
			for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
				callback.onAvailable(cm.getActiveNetwork());
			Host.settle();
		}
		finally
		{
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			server.stop(0);
		}
		return served.get();
	}

	private static void restore(String key, String value)
	{
		// A property that was not set before is cleared rather than set to null, which
		// System.setProperty would reject.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private static boolean disconnectRan()
	{
		// A disconnect is detected only through this exact log text under the ConnectIntentService
		// tag.
		return logged("ConnectIntentService", "Disconnect was TERMINATED, termination description is error disconnecting");
	}

	private static boolean sent(String action)
	{
		return !Host.broadcasts(action).isEmpty();
	}

	private static boolean logged(String tag, String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	private static long count(String sql, ScanResult network)
	{
		SQLiteDatabase db = LiFiNativeStore.getInstance(Host.app()).getReadableDatabase();
		// longForQuery returns the first column of the first row, so one helper serves both counts
		// and single stored values.
		return DatabaseUtils.longForQuery(db, sql, new String[] {network.BSSID});
	}
}
