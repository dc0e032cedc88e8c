/*
 * Tests that MessageLogger writes to logcat and to Log.txt, filters by level, and adds the thread
 * id when asked. It also tests that file and util timestamps are in GMT under another default
 * zone, and that Util reads the RSSI extra. Finally, it checks that each LoggerMarshal source,
 * whether built from a real value or from null, gives an entry with as many tabs as its header,
 * and that ListItem and ListTab chains keep this count.
 */
package com.telritec.library.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.telritec.bt.Host;
import com.telritec.library.entity.AccessPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** MessageLogger -> logcat and MessageWriter -> Log.txt; the log builders' rows. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest
{
	/**
	 * The pattern matches "yyyy/MM/dd HH:mm:ss.SSS", which is 23 characters long. The tab after it
	 * is what substring(24) later skips.
	 */
	private static final String TIME = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	@Test
	public void messageLoggerWritesLogcatAndOneTabSeparatedLineInLogTxt() throws Exception
	{
		// Storage is marked mounted before logging, so the file part of MessageLogger has
		// somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new MessageLogger(Host.app()).log(Log.WARN, "LoggingTest", "first");
		// The app's level is DEBUG (ClientApplication), so this one goes nowhere.
		new MessageLogger(Host.app()).log(Log.VERBOSE, "LoggingTest", "too chatty");
		// With the second argument true, the message gets "ThreadId <id> " in front of it, in both
		// logcat and the file.
		new MessageLogger(Host.app(), true).log(Log.ERROR, "LoggingTest", "second");
		Host.settle();

		List<String> logcat = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoggingTest"))
			logcat.add(item.type + " " + item.msg);
		// The id is the test thread's own, so the logged message must carry the id of the thread
		// that called log.
		String thread = "ThreadId " + Thread.currentThread().getId() + " ";
		assertEquals(List.of(Log.WARN + " first", Log.ERROR + " " + thread + "second"), logcat);

		String file = logTxt();
		// MessageWriter's header is empty: the file starts with a message.
		assertTrue(file.matches("(?s)" + TIME + "\t[A-Z]+\t.*\r\n"));
		List<String> ours = new ArrayList<>();
		// Lines are split on CRLF and kept only when LoggingTest is their tag column, which skips
		// lines logged by the app itself.
		for (String line : file.split("\r\n"))
			if (line.contains("\tLoggingTest\t"))
			{
				assertTrue(line, line.matches(TIME + "\t.*"));
				// Dropping the 23-character timestamp and its tab leaves "LEVEL\tTAG\tmessage".
				ours.add(line.substring(24));
			}
		// The VERBOSE line appears in neither output, which matches the DEBUG level named above.
		assertEquals(List.of("WARN\tLoggingTest\tfirst", "ERROR\tLoggingTest\t" + thread + "second"), ours);
	}

	@Test
	public void timesAreGmtOnADeviceInAnotherZoneAndTheRssiExtraIsRead() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// The default zone is five hours off GMT, so a timestamp written in local time would be
		// about 18,000,000 ms away and fail the 60,000 ms check.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try
		{
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new MessageLogger(Host.app()).log(Log.WARN, "LoggingTest", "when");
			Host.settle();
			assertTrue(offset("yyyy/MM/dd HH:mm:ss.SSS", logTxt().substring(0, 23)) < 60000);
			assertTrue(offset("HH:mm:ss", Util.getGMTTime()) < 60000);
		}
		finally
		{
			// Restoring the zone in finally keeps the change from leaking into other tests, even
			// when an assertion fails.
			TimeZone.setDefault(zone);
		}
		// The extra -61 comes back as the string "-61".
		assertEquals("-61", Util.getRSSIIFFConnected(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -61)));
	}

	private static String logTxt() throws Exception
	{
		return new String(Files.readAllBytes(new File(Host.app().getExternalFilesDir(null), "Log.txt").toPath()),
				StandardCharsets.UTF_8);
	}

	/** How far a GMT time printed in this pattern lies from now, in milliseconds. */
	private static long offset(String pattern, String printed) throws Exception
	{
		SimpleDateFormat gmt = new SimpleDateFormat(pattern);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The current time is formatted and then parsed back in the same pattern, so both sides
		// lose the same precision. For example, "HH:mm:ss" drops the date on both sides.
		return Math.abs(gmt.parse(gmt.format(new Date())).getTime() - gmt.parse(printed).getTime());
	}

	@Test
	public void eachLogBuilderGivesRowsWithTheTabsOfItsHeaderAndTheListsJoinThem() throws Exception
	{
		Host.connect(Host.network("Alpha", "00:00:00:00:00:0a", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		Location location = new Location("gps");
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		// There are four source types, each built from a real value and again from null at the
		// next index. Even the null versions must give a full row of columns.
		LoggerMarshal[] sources = {
				new LoggerMarshal(cm.getActiveNetworkInfo()), new LoggerMarshal((NetworkInfo) null),
				new LoggerMarshal(Host.wifi().getConnectionInfo(), Host.wifi()), new LoggerMarshal(null, Host.wifi()),
				new LoggerMarshal(location), new LoggerMarshal((Location) null),
				new LoggerMarshal(new AccessPoint(Host.wifi().getConnectionInfo(), Host.wifi())), new LoggerMarshal((AccessPoint) null)};
		for (LoggerMarshal source : sources)
		{
			String entry = source.getLogEntry();
			// An entry's tab count must equal its header's tab count, so rows line up under the
			// columns.
			assertEquals(entry, tabs(source.getHeader()), tabs(entry));
			// getTabs() is as long as the header's tab count, one character per column gap. It
			// serves as the blank run for a source's columns.
			assertEquals(tabs(source.getHeader()), source.getTabs().length());
		}
		// The prefixes tie the connected Wi-Fi entry, the network entry and the location entry to
		// the values set up above.
		assertTrue(sources[2].getLogEntry().startsWith("Wifi State Enabled\tAlpha\t00:00:00:00:00:0a\t"));
		assertTrue(sources[0].getLogEntry().startsWith("Connected\tConnected to Network\t"));
		assertTrue(sources[4].getLogEntry().startsWith("51.5\t-0.12\t"));

		// A row of several sources: one entry, a blank run of the second source's columns, one entry.
		IListItem row = new ListItem(sources[0], new ListTab(sources[2], new ListItem(sources[4], null)));
		// The joined header puts one tab between the three sources' headers, and the chained row
		// must match its total tab count.
		String header = sources[0].getHeader() + "\t" + sources[2].getHeader() + "\t" + sources[4].getHeader();
		String entry = row.getEntry();
		assertEquals(tabs(header), tabs(entry));
		// The middle source's columns appear as its getTabs() run between tabs, followed by the
		// location's first column.
		assertTrue(entry.contains("\t" + sources[2].getTabs() + "\t51.5\t"));
	}

	private static int tabs(String s)
	{
		// Counts tabs by how much the string shrinks when they are removed.
		return s.length() - s.replace("\t", "").length();
	}
}
