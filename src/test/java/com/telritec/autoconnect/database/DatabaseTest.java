/*
 * Checks the app's SQLite store through DatabaseRunner commands and list managers, then reads the
 * raw tables back with plain SQL. setUp clears the store's singleton by reflection, so each test
 * opens the database of its own Robolectric application, and it builds the connection context that
 * many commands and managers take. Writes go through Run, single reads through RetrieveItem and
 * lists through RetrieveList. describe and describeBatches flatten the results into strings, so
 * one assertEquals can compare a whole table. query opens a readable database, collects the first
 * column of each row and then closes it.
 */
package com.telritec.autoconnect.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.bt.Host;
import com.telritec.library.entity.BEnum;
import com.telritec.library.entity.IScanResultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Swarm.db, its tables and the transactions the app runs through DatabaseRunner. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	/**
	 * The expected strings below spell these exact BSSIDs, because describe prints them as they
	 * were stored.
	 */
	private static final String A = "00:00:00:00:00:0a", B = "00:00:00:00:00:0b", C = "00:00:00:00:00:0c";
	/**
	 * The user tables, sorted by name as tables() returns them; its query filters out Android's
	 * metadata table and SQLite's internal tables.
	 */
	private static final List<String> TABLES = Arrays.asList("connectionDetail", "connectionEventTable", "eventDetail",
			"locationDetail", "networks", "scanDetail");

	/**
	 * Built fresh in setUp from the test's application; the commands and managers that take a
	 * connection context instead of the application get this one.
	 */
	private IConnectionContext context;

	@Before
	public void setUp() throws Exception
	{
		// A singleton: this test's application gets its own.
		Field instance = LiFiNativeStore.class.getDeclaredField("_instance");
		// _instance is a private static field, so it has to be made accessible and is set with a
		// null target object.
		instance.setAccessible(true);
		instance.set(null, null);
		context = new ConnectivityResource(Host.app());
	}

	@Test
	public void freshDatabaseHasItsTablesAndKeepsTheFlagsOfEachNetwork()
	{
		// A fresh database holds a single location row: id 1, provider "No Location".
		assertEquals(TABLES, tables());
		assertEquals(Collections.singletonList("1 No Location"), locations());

		// This runner is reused for every write; reads use runners typed to what they return.
		DatabaseRunner<Void> runner = new DatabaseRunner<>(Host.app());
		runner.Run(new SetIgnoredNetwork(Host.app(), A, "Alpha", true));
		runner.Run(new SetPreferredNetwork(Host.app(), B, "Beta", true));
		runner.Run(new SetPortalAllowedCommand(context, C, "Cafe", true));
		// Setting ignored or preferred writes both of that pair, so the other one reads False.
		// Setting portal-allowed leaves the pair at Unknown, and the pair leaves portal-allowed at
		// Unknown.
		assertFlags(A, "Alpha", BEnum.True, BEnum.False, BEnum.Unknown);
		assertFlags(B, "Beta", BEnum.False, BEnum.True, BEnum.Unknown);
		assertFlags(C, "Cafe", BEnum.Unknown, BEnum.Unknown, BEnum.True);

		// Preferring an ignored network un-ignores it, and ignoring a preferred one un-prefers it.
		runner.Run(new SetPreferredNetwork(Host.app(), A, "Alpha", true));
		runner.Run(new SetIgnoredNetwork(Host.app(), B, "Beta", true));
		assertFlags(A, "Alpha", BEnum.False, BEnum.True, BEnum.Unknown);
		assertFlags(B, "Beta", BEnum.True, BEnum.False, BEnum.Unknown);
	}

	@Test
	public void eventsAndScanBatchesAreStoredReadBackAndPrunedKeepingTheNewestAndRowOne() throws Exception
	{
		DatabaseRunner<Void> runner = new DatabaseRunner<>(Host.app());
		saveConnection(A, "Alpha");
		runner.Run(new WriteToScanDetailTable(context, scan(A, "Alpha", B, "Beta")));
		// The pause gives the second connection a later timestamp than the first, so the oldest
		// one can be told apart.
		Thread.sleep(5);
		saveConnection(B, "Beta");
		runner.Run(new WriteToScanDetailTable(context, scan(C, "Cafe")));

		List<IConnectionDetail> connections = connections();
		// Each connection is followed by the location id of each of its events; both show 1
		// because saveConnection sets no location.
		assertEquals("[00:00:00:00:00:0a Alpha 1, 00:00:00:00:00:0b Beta 1]", describe(connections));
		List<IScanResultEvent> batches = batches();
		// Each WriteToScanDetailTable call comes back as one batch that keeps the order of its
		// results; -50, 2412 and "[ESS]" come from scan().
		assertEquals("[[00:00:00:00:00:0a Alpha -50 2412 [ESS], 00:00:00:00:00:0b Beta -50 2412 [ESS]], "
				+ "[00:00:00:00:00:0c Cafe -50 2412 [ESS]]]", describeBatches(batches));

		// Both events sit on the "No Location" row 1; pruning the older keeps the newer and row 1.
		List<IConnectionDetail> oldest = ConnectionDetailManager.getOldestConnectionDetails(connections, 1, context.getMessageLogger());
		assertEquals("[00:00:00:00:00:0a Alpha 1]", describe(oldest));
		runner.Run(new RemoveListOfConnectionDetails(context, oldest));
		// subList(0, 1) is the first batch, holding A and B, so only the C batch remains.
		runner.Run(new RemoveListOfScanResults(context, batches.subList(0, 1)));
		assertEquals("[00:00:00:00:00:0b Beta 1]", describe(connections()));
		assertEquals("[[00:00:00:00:00:0c Cafe -50 2412 [ESS]]]", describeBatches(batches()));
		assertEquals(Collections.singletonList("1 No Location"), locations());

		// A later event without a location is still stored on row 1.
		runner.Run(new RemoveListOfConnectionDetails(context, connections()));
		saveConnection(C, "Cafe");
		assertEquals("[00:00:00:00:00:0c Cafe 1]", describe(connections()));
	}

	@Test
	public void aHiddenNetworksScanRowIsReadBackAndSettingsAreStampedToTheSecond()
	{
		// An empty SSID writes the scan row of a hidden network.
		new DatabaseRunner<Void>(Host.app()).Run(new WriteToScanDetailTable(context, scan(A, "")));
		// retrieve looks a row up by its event id, BSSID and SSID, so the id is taken from the
		// stored batch and the SSID is again empty.
		long event = batches().get(0).getScanResults().get(0).getEventDetailId();
		SQLiteDatabase db = LiFiNativeStore.getInstance(Host.app()).getReadableDatabase();
		assertEquals(A, new ScanDetailTable(Host.app()).retrieve(db, event, A, "").getBSSId());

		new DatabaseRunner<Void>(Host.app()).Run(new SetIgnoredNetwork(Host.app(), B, "Beta", true));
		// updatetimespan is stored as text; the pattern accepts only a "yyyy-MM-dd HH:mm:ss" form
		// with whole seconds and nothing after them.
		String stamp = query("select updatetimespan from networks").get(0);
		assertTrue(stamp, stamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aVersion3DatabaseUpgradesKeepingItsNetworkSettings()
	{
		// Builds the older schema by hand: a networks table without the preferred column, and an
		// eventDetail table.
		Host.app().deleteDatabase("Swarm.db");
		File file = Host.app().getDatabasePath("Swarm.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase v3 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v3.execSQL("create table networks(bssid text not null, ssid text not null, isignored integer, "
				+ "isportalallowed integer, updatetimespan text, primary key (bssid, ssid))");
		// The row is ignored (1) and not portal-allowed (0), and it is stamped in the store's own
		// date format.
		v3.execSQL("insert into networks values (?, ?, 1, 0, ?)", new Object[]{A, "Alpha", LiFiNativeStore.getDateTime()});
		v3.execSQL("create table eventDetail(eventID integer primary key, dateTime integer)");
		v3.setVersion(LiFiNativeStore.DB_VERSION_DEFAULT);
		// The file is closed, so the store's first read below opens it itself and upgrades it from
		// the stamped version.
		v3.close();

		// After the upgrade the stored 1 reads True and 0 reads False, and the preferred column,
		// which the old table lacked, reads Unknown.
		assertFlags(A, "Alpha", BEnum.True, BEnum.Unknown, BEnum.False);
		// The upgrade also adds the missing tables and seeds location row 1.
		assertEquals(TABLES, tables());
		assertEquals(Collections.singletonList("1 No Location"), locations());
		// Preferring the migrated row clears its ignored flag, as on a fresh database, and leaves
		// portal-allowed at False.
		new DatabaseRunner<Void>(Host.app()).Run(new SetPreferredNetwork(Host.app(), A, "Alpha", true));
		assertFlags(A, "Alpha", BEnum.False, BEnum.True, BEnum.False);
		saveConnection(B, "Beta");
		assertEquals("[00:00:00:00:00:0b Beta 1]", describe(connections()));
	}

	private void assertFlags(String bssid, String ssid, BEnum ignored, BEnum preferred, BEnum portalAllowed)
	{
		// The row is looked up by BSSID and SSID; the SSID doubles as the assertion message, so a
		// failure shows which network it was.
		NetworkItem item = new DatabaseRunner<NetworkItem>(Host.app()).RetrieveItem(new GetNetworkListItem(Host.app(), bssid, ssid));
		assertEquals(ssid, Arrays.asList(ignored, preferred, portalAllowed),
				Arrays.asList(item.IsIgnored, item.IsPreferred, item.IsPortalAllowed));
	}

	/** What ConnectIntentService saves when a connection comes up. */
	private void saveConnection(String bssid, String ssid)
	{
		// No location is set, so the event is stored on location row 1.
		ConnectionDetail detail = new ConnectionDetail();
		detail.setBSSID(bssid);
		detail.setSSID(ssid);
		detail.setIsCaptivePortal(BEnum.Unknown);
		new DatabaseRunner<Void>(Host.app()).Run(new SaveConnectionEvent(context, detail));
	}

	private static List<IScanResultItem> scan(String... bssidAndSsid)
	{
		List<ScanResult> results = new ArrayList<>();
		// Arguments are read in pairs, BSSID then SSID; scan(A, "Alpha", B, "Beta") gives two
		// results, both at -50 and 2412 with "[ESS]".
		for (int i = 0; i < bssidAndSsid.length; i += 2)
			results.add(Host.network(bssidAndSsid[i + 1], bssidAndSsid[i], "[ESS]", -50, 2412));
		return ScanResultItem.convertScanResultsToItems(results);
	}

	private List<IConnectionDetail> connections()
	{
		// Yields the stored connections, each with its event details.
		return new DatabaseRunner<IConnectionDetail>(Host.app()).RetrieveList(new ConnectionDetailManager(context));
	}

	private List<IScanResultEvent> batches()
	{
		return new DatabaseRunner<IScanResultEvent>(Host.app()).RetrieveList(new ScanResultDatabaseListManager(context));
	}

	/** Each connection with the location rows of its events. */
	private static String describe(List<IConnectionDetail> connections)
	{
		List<String> out = new ArrayList<>();
		for (IConnectionDetail connection : connections)
		{
			StringBuilder s = new StringBuilder(connection.getBSSID() + " " + connection.getSSID());
			for (IEventDetail event : connection.getEventDetails())
				s.append(" ").append(event.getLocationDetail().getLocationId());
			out.add(s.toString());
		}
		// List.toString gives the "[a, b]" form that the assertions spell out.
		return out.toString();
	}

	private static String describeBatches(List<IScanResultEvent> batches)
	{
		List<List<String>> out = new ArrayList<>();
		for (IScanResultEvent batch : batches)
		{
			List<String> items = new ArrayList<>();
			for (IScanResultItem item : batch.getScanResults())
				items.add(item.getBSSId() + " " + item.getSSId() + " " + item.getRSSI() + " " + item.getFrequency() + " "
						+ item.getCapabilities());
			out.add(items);
		}
		return out.toString();
	}

	private static List<String> tables()
	{
		return query("select name from sqlite_master where type = 'table' and name not like 'android%' "
				+ "and name not like 'sqlite%' order by name");
	}

	private static List<String> locations()
	{
		// One "id provider" string per row, for example "1 No Location".
		return query("select id || ' ' || provider from locationDetail");
	}

	private static List<String> query(String sql)
	{
		// Uses the store's singleton, which setUp reset, and closes the database after reading it.
		SQLiteDatabase db = LiFiNativeStore.getInstance(Host.app()).getReadableDatabase();
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, null))
		{
			while (cursor.moveToNext())
				rows.add(cursor.getString(0));
		}
		db.close();
		return rows;
	}
}
