package com.telritec.bt.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telritec.bt.R;
import com.telritec.library.log.MessageWriter;

import java.io.File;

/**
 * A FusedActivityBase that is used to display info about the application. Appears as a Dialog.
 */
public class DialogAbout extends FusedActivityBase
{
	/**
	 * The action that is broadcast when this Dialog opens
	 */
	public static final String ABOUT_DIALOG_OPENED_ACTION = "com.telritec.swarm.client.ABOUT_DIALOG_OPENED_ACTION";

	/**
	 * The action that is broadcast when this Dialog closes
	 */
	public static final String ABOUT_DIALOG_CLOSED_ACTION = "com.telritec.swarm.client.ABOUT_DIALOG_CLOSED_ACTION";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_dialog_about);

		// Display the app name and version in appropriate places
		String appTitle = "About " + getString(R.string.app_name);
		this.setTitle(appTitle);
		
		TextView version = (TextView) findViewById(R.id.client_dialog_info_textview_appname);
		// The branch name is added to the version text only for builds whose branch is not
		// "Release".
		if(!getString(R.string.branch_name).equals("Release"))
		{
			version.setText(String.format("%s v%s (%s)", getString(R.string.app_name), getString(R.string.app_version), getString(R.string.branch_name)));
		}
		else
		{
			version.setText(String.format("%s v%s", getString(R.string.app_name), getString(R.string.app_version)));
		}

		// Clicking the email address will bring up options to send feedback
		TextView feedback = (TextView) findViewById(R.id.client_dialog_info_textview_feedback);
		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The click sends feedback by email, attaching the log file when it exists. The
				// chooser starts from this activity: Android 9 and later refuse it from the
				// application context without FLAG_ACTIVITY_NEW_TASK.
				email(DialogAbout.this);
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Announces that the dialog is visible. onStop sends the matching closed broadcast.
		Intent i = new Intent(ABOUT_DIALOG_OPENED_ACTION);
		_connectionContext.getContext().sendBroadcast(i);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Every opened broadcast from onStart is paired with this closed broadcast.
		Intent i = new Intent(ABOUT_DIALOG_CLOSED_ACTION);
		_connectionContext.getContext().sendBroadcast(i);
	}
	
	 public void email(Context context)
     {
          final Intent emailIntent = new Intent(Intent.ACTION_SEND);
          emailIntent.setType("text/plain");
          emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@company.example"});
          emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Swarm Feedback");
          // The log file is looked up in the app's external files directory.
          File file = new File(context.getExternalFilesDir(null), MessageWriter.FILE_NAME);
          // The log is attached only if the file exists. Otherwise the email is sent without an
          // attachment.
          if (file.exists())
          {
               Uri u = Uri.fromFile(file);
               emailIntent.putExtra(Intent.EXTRA_STREAM, u);
          }
          // The chooser lets the user pick a mail app each time instead of using a default.
          context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
     }
	
}
