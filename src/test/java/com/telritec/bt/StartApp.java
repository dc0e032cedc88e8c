/*
 * Starts whichever activity the package manager gives as the launch intent, then sends the
 * connection broadcast and settles twice, with a pause between, so that work started late is run
 * as well. It walks the decor view tree and prints its texts, and then lays the tree out at 480 by
 * 800 pixels and draws it into a bitmap. NATIVE graphics mode is what makes that drawing produce
 * real pixels for the PNG.
 */
package com.telritec.bt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the app and its launcher activity on its host, with the networks around read from -Dnetworks (default
 * stubs/networks.txt); prints what the list screen shows and saves it as -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The networks are loaded before the activity starts, so its first look at the scan
		// results already finds them.
		Host.loadNetworks(System.getProperty("networks", "stubs/networks.txt"));
		Host.grantLocation();
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Activity list = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Sent once the activity is set up; it is skipped if the file starred no network.
		Host.announceConnection();
		Host.settle();
		// The second settle picks up services that were requested by work running during the
		// pause.
		Thread.sleep(500);
		Host.settle();

		View root = list.getWindow().getDecorView();
		System.out.println("== " + list.getTitle());
		print(root, "");

		// Measured and laid out at exactly the bitmap's size, so the drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/network-list.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + file);
	}

	/** Each visible text; a row's details (its closed drop-down) indented below its title. */
	private static void print(View view, String indent)
	{
		// A drop-down is printed even when GONE, so that a row's closed details still appear.
		boolean details = view.getId() == R.id.display_scan_item_dropdown;
		if (view.getVisibility() == View.GONE && !details)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				if (view instanceof ListView)
					System.out.println(indent + "-");
				// Children of a drop-down or of a ListView are indented two more spaces; each
				// ListView child is preceded by a "-" line.
				print(group.getChildAt(i), details || view instanceof ListView ? indent + "  " : indent);
			}
		}
	}
}
