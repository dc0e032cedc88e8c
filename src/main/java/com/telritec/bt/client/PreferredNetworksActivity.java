/*
 * Shows the stored preferred networks in a list and lets the user remove one through a long-press
 * context menu. Each onStart and onResume launches an ActivityPreferredNetworksUpdater, while
 * updateNetworksCallback replaces the adapter contents with a supplied list and hides any error
 * text. onPause and onStop empty the adapter so no stale list is kept while hidden. A chosen
 * removal hands the access point and adapter to DoNotPreferAccessPointAsyncTask; a failure while
 * handling the menu swaps the list for an error text until the next list arrives.
 */
package com.telritec.bt.client;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.bt.R;
import com.telritec.library.log.MessageLogger;

import java.util.List;

public class PreferredNetworksActivity extends FusedActivityBase
{
	private static final String _tag = "PreferredNetworksActivity";
	private ListView _listViewNetworks = null;
	private AccessPointAdapter _adapter = null;

	private TextView _errorMessage = null;

	private MessageLogger _logger = null;

	public static final String MENU_ITEM_ADD_PREFERRED = "Add to Preferred Networks";
	public static final String MENU_ITEM_REMOVE_PREFERRED = "Remove From Preferred Networks";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_logger = new MessageLogger(this);

		setContentView(R.layout.client_activity_preferred_networks);

		setTitle(getString(R.string.app_name));

		_listViewNetworks = (ListView) findViewById(R.id.preferred_networks_listview);

		_adapter = new AccessPointAdapter(this);

		_listViewNetworks.setAdapter(_adapter);
		_listViewNetworks.setOnCreateContextMenuListener(this);
		registerForContextMenu(_listViewNetworks);

		_errorMessage = (TextView) findViewById(R.id.preferred_networks_error_message);
		_errorMessage.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		_logger.log(Log.DEBUG, _tag, "onResume");
		// onPause drops the context menu registration, so it is made again here on every resume.
		registerForContextMenu(_listViewNetworks);

		ActivityPreferredNetworksUpdater updater = new ActivityPreferredNetworksUpdater(this);
		updater.execute();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_logger.log(Log.DEBUG, _tag, "onStart");
		ActivityPreferredNetworksUpdater updater = new ActivityPreferredNetworksUpdater(this);

		updater.execute();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		_logger.log(Log.DEBUG, _tag, "onPause");
		this._adapter.clear();
		unregisterForContextMenu(_listViewNetworks);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		this._adapter.clear();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.preferred_networks_listview)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// The menu position indexes straight into the adapter, so it relies on the adapter
			// still holding the row that was pressed.
			AccessPoint ap = this._adapter.getItem(info.position);

			if (ap == null)
				throw new IllegalStateException("ap should not be null");

			// A row no longer preferred still gets the removal entry; the mismatch is only logged.
			if (!ap.getIsPreferred())
			{
				_logger.log(Log.WARN, _tag, "Likely extra long press on UI element after the status was changed in the Database. " + ap);
			}

			menu.setHeaderTitle(ap.getSSID());

			// Sole entry; onContextItemSelected recognizes it by title rather than id, so both
			// depend on the same constant.
			menu.add(0, 0, 0, MENU_ITEM_REMOVE_PREFERRED);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = false;
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			AccessPoint ap = this._adapter.getItem(info.position);

			if (ap == null)
				throw new IllegalStateException("ap should not be null");

			// Any other title still falls through to return true, marking the selection as
			// handled.
			if (item.getTitle().equals(MENU_ITEM_REMOVE_PREFERRED))
			{
				new DoNotPreferAccessPointAsyncTask(this._adapter, this).execute(ap);
			}

			ret = true;
		} catch (Exception e)
		{
			_logger.log(Log.ERROR, _tag, e);
			this.setErrorMessage("Failed to complete menu selected operation");
		}

		return ret;
	}

	/**
	 * Clearing first makes each call replace the list rather than append; an empty list shows an
	 * empty view with no error text.
	 */
	public void updateNetworksCallback(List<AccessPoint> accessPoints)
	{
		this.clearErrorMessage();
		this._adapter.clear();

		for (AccessPoint ap : accessPoints)
		{
			this._adapter.add(ap);
		}
	}

	/**
	 * List and error text are shown one at a time; clearErrorMessage reverses this.
	 */
	private void setErrorMessage(String message)
	{
		this._listViewNetworks.setVisibility(View.GONE);
		this._errorMessage.setVisibility(View.VISIBLE);
		this._errorMessage.setText(message);
	}

	private void clearErrorMessage()
	{
		this._listViewNetworks.setVisibility(View.VISIBLE);
		this._errorMessage.setVisibility(View.GONE);
		this._errorMessage.setText("");
	}
}
