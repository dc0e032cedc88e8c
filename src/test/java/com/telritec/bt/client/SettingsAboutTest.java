/*
 * Tests the Settings and About screens, each reached through openFromMenu, which builds the
 * network list, clicks an options item and starts the activity from the intent the list recorded.
 * The settings test drags the slider to both ends with synthetic touches and checks the stored
 * aggression level, the label's text and colour, the broadcast carrying the level and, on leaving,
 * one scan request. The about test checks the name text and the feedback mail intent, first
 * without Log.txt and then with it, after a logged message has created the file.
 */
package com.telritec.bt.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.Host;
import com.telritec.bt.R;
import com.telritec.library.log.MessageLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** The Settings and About screens, opened from the network list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest
{
	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	@Test
	public void settingsSliderAtEachEndStoresAggressionShowsItAndBroadcastsIt() throws Exception
	{
		// Level .5 shows as progress 2, and the ends below map 0 to progress 0 and 1 to progress
		// 4, which fits progress = level × 4 on this bar.
		PreferenceHandler.getInstance().setAggressionLevel(.5f);
		ActivityController<DialogSettings> screen = openFromMenu(FusedActivityBase.MENU_ITEM_SETTINGS, DialogSettings.class);
		DialogSettings settings = screen.get();
		SeekBar bar = settings.findViewById(R.id.display_scan_settings_interval_rate);
		TextView label = settings.findViewById(R.id.display_scan_settings_interval_ratetext);
		assertEquals(2, bar.getProgress());
		assertEquals("Moderate", label.getText().toString());

		// Fraction 0 puts the finger at the left edge of the track, the lowest step.
		release(bar, 0);
		assertEquals(0, bar.getProgress());
		assertEquals(0f, PreferenceHandler.getInstance().getAggressionLevel(), 0);
		assertEquals("Conservative", label.getText().toString());
		assertEquals(Color.GREEN, label.getCurrentTextColor());
		// The default -1 makes the check fail if the extra is missing. Reading the newest matching
		// broadcast means an older one from the first release cannot satisfy the second check.
		assertEquals(0f, lastAggressionBroadcast().getFloatExtra(PreferenceHandler.AGGRESSION_CHANGED_EXTRA, -1), 0);

		release(bar, 1);
		assertEquals(4, bar.getProgress());
		assertEquals(1f, PreferenceHandler.getInstance().getAggressionLevel(), 0);
		assertEquals("Aggressive", label.getText().toString());
		assertEquals(Color.RED, label.getCurrentTextColor());
		assertEquals(1f, lastAggressionBroadcast().getFloatExtra(PreferenceHandler.AGGRESSION_CHANGED_EXTRA, -1), 0);

		// Leaving the screen with a new level asks for a fresh candidate.
		shadowOf(Host.app()).clearBroadcastIntents();
		// The broadcasts were cleared just before, so the count of 1 covers only what pause and
		// stop sent.
		screen.pause().stop();
		assertEquals(1, Host.broadcasts(ScanService.SCAN_BECAUSE_WE_SAID_TO).size());
	}

	@Test
	public void aboutShowsNameAndVersionAndFeedbackOffersMailWithTheLogWhenThereIsOne() throws Exception
	{
		// The manifest's target. Robolectric, not reading it from the apk, reports 24, one of the
		// targets (24 to 27) that Android 9 and later still let start an activity from the
		// application context without FLAG_ACTIVITY_NEW_TASK.
		Host.app().getApplicationInfo().targetSdkVersion = 23;
		// This goes through the list's options menu, as a user would, rather than starting the
		// activity directly.
		DialogAbout about = openFromMenu(FusedActivityBase.MENU_ITEM_ABOUT, DialogAbout.class).get();
		assertEquals("About AutoConnect", about.getTitle().toString());
		assertEquals("AutoConnect v1.0",
				((TextView) about.findViewById(R.id.client_dialog_info_textview_appname)).getText().toString());
		// The file is asserted absent first, so the first feedback tap shows the case with no log
		// to attach.
		File log = new File(Host.app().getExternalFilesDir(null), "Log.txt");
		assertFalse(log.exists());

		Intent mail = tapFeedback(about);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"feedback@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// With no log file, the mail carries no attachment.
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Storage is set to mounted before logging, as in LoggingTest. Host.settle() then runs
		// before the file is checked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new MessageLogger(Host.app()).log(Log.INFO, "SettingsAboutTest", "something to report");
		Host.settle();
		assertTrue(log.exists());
		// Once the file exists, a second tap attaches it as a file Uri.
		assertEquals(Uri.fromFile(log), tapFeedback(about).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The list on its host, then the user's tap on a menu item; returns the screen it opened. */
	private static <T extends Activity> ActivityController<T> openFromMenu(int item, Class<T> screen) throws Exception
	{
		// Location is granted before the list is built, as in UserActionsTest.open.
		Host.grantLocation();
		NetworkList list = Robolectric.buildActivity(NetworkList.class).setup().get();
		Host.settle();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(list).clickMenuItem(item));
		// Taking the intent the list actually started, and building the screen from it, passes
		// along whatever extras the list set.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A finger put down on the bar at the given fraction of its track and lifted there. */
	private static void release(SeekBar bar, float fraction)
	{
		// The x position is the left padding plus the fraction of the track between the paddings.
		// For example, fraction 0 gives paddingLeft and fraction 1 gives width − paddingRight, the
		// two ends of the bar.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		// Both events share one down time. The up event is stamped 50 ms later, so the bar sees a
		// press and a release at the same spot.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static Intent lastAggressionBroadcast()
	{
		// The loop walks backwards, so the first match is the most recent broadcast.
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (PreferenceHandler.AGGRESSION_CHANGED_ACTION.equals(sent.get(i).getAction()))
				return sent.get(i);
		// Throwing here gives a clear failure instead of a NullPointerException in the caller.
		throw new AssertionError("no AGGRESSION_CHANGED_ACTION sent");
	}

	/** Taps the feedback text; returns the mail offered through the chooser. */
	private static Intent tapFeedback(DialogAbout about)
	{
		about.findViewById(R.id.client_dialog_info_textview_feedback).performClick();
		// The feedback tap starts a chooser, and the mail itself rides inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
