/*
 * Plays the device's part for the tests on Robolectric. It fills the shadow Wi-Fi manager's scan
 * results, sets up a connected Wi-Fi network, grants location, and runs the services the app asks
 * to start, since Robolectric only records those requests. settle drains the recorded start
 * requests. An IntentService is built anew and run once for each intent, while any other service
 * is created once and kept in running, so later intents reach the same instance. stopServices
 * destroys the kept services and empties the map, which is why the test classes call it in
 * tearDown. broadcasts reads sent broadcasts back by action.
 */
package com.telritec.bt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part on Robolectric: Wi-Fi on with the networks around, location granted, and the
 * services the app starts run (Robolectric only records them).
 */
public final class Host
{
	/**
	 * Keyed by service class. Being static, it outlives a test unless stopServices clears it.
	 */
	private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static WifiManager wifi()
	{
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	public static void grantLocation()
	{
		// Only coarse location is granted.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static ScanResult network(String ssid, String bssid, String capabilities, int level, int frequency)
	{
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.capabilities = capabilities;
		result.level = level;
		result.frequency = frequency;
		return result;
	}

	/** Lines "BSSID level frequency capabilities SSID"; a leading "*" marks the connected one. */
	public static void loadNetworks(String file) throws IOException
	{
		List<ScanResult> results = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			boolean connected = line.startsWith("*");
			// Strips the leading star and any whitespace after it before splitting.
			String[] f = line.replaceFirst("^\\*\\s*", "").split("\\s+", 5);
			ScanResult result = network(f[4], f[0], f[3], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			results.add(result);
			if (connected)
				connect(result);
		}
		shadowOf(wifi()).setScanResults(results);
	}

	public static void connect(ScanResult result) throws IOException
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo reports an SSID in double quotes, so the name is wrapped the way Android wraps
		// it.
		shadowOf(info).setSSID("\"" + result.SSID + "\"");
		shadowOf(info).setBSSID(result.BSSID);
		shadowOf(info).setRssi(result.level);
		shadowOf(info).setFrequency(result.frequency);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(wifi()).setConnectionInfo(info);
		// A COMPLETED supplicant state together with a CONNECTED Wi-Fi NetworkInfo presents the
		// connection as up, both through WifiManager and through ConnectivityManager.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/** What Android broadcasts when the connection's state changes. */
	public static void announceConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sends nothing when no active network was set, for instance when no line was starred.
		if (cm.getActiveNetworkInfo() != null)
			app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
	}

	/** Runs each service the app started until none is left, letting the loopers and tasks settle. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void settle() throws InterruptedException
	{
		// The loop ends after five passes in a row with no start request, 50 ms apart, so there is
		// at least 250 ms of quiet; any request resets the count, which gives background threads
		// time to ask for more starts.
		for (int quiet = 0; quiet < 5; )
		{
			// Runs the main looper's pending work first, since it may start services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null)
			{
				quiet++;
				Thread.sleep(50);
				continue;
			}
			quiet = 0;
			Class c;
			try
			{
				c = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				// A component class that cannot be loaded fails the caller at once.
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(c))
			{
				// A new IntentService for each intent, handled synchronously and not kept.
				Robolectric.buildIntentService(c, intent).create().handleIntent();
			}
			else
			{
				ServiceController<? extends Service> controller = running.get(c);
				if (controller == null)
				{
					controller = Robolectric.buildService(c, intent).create();
					running.put(c, controller);
				}
				// Each intent is delivered with flags 0 and start id 1.
				controller.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/** The broadcasts of this action the app has sent, oldest first. */
	public static List<Intent> broadcasts(String action)
	{
		List<Intent> found = new ArrayList<>();
		// Kept in the order they were sent.
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	/** Destroys the services still running, so that the next test starts with none. */
	public static void stopServices()
	{
		for (ServiceController<?> controller : running.values())
			controller.destroy();
		// Cleared so that the next test builds its services anew.
		running.clear();
	}
}
