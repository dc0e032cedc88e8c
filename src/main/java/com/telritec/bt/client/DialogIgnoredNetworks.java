/*
 * Shows the access points the user has ignored in a list and lets them be taken off that list
 * through a long-press context menu. Each time the screen starts or resumes, a
 * DialogIgnoredNetworksUpdater loads the entries in the background and hands them back through
 * updateNetworksCallback, which refills the shared adapter. Choosing the menu entry starts a
 * DoNotIgnoreAccessPointAsyncTask on the same adapter, and that task removes the row itself when
 * it finishes. On a failure the list is hidden and an error text is shown in its place, until the
 * next successful load swaps them back.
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

import java.util.List;

public class DialogIgnoredNetworks extends FusedActivityBase {
	public static final String MENU_ITEM_ADD_BLACKLIST = "Add to Blacklist";
	public static final String MENU_ITEM_REMOVE_BLACKLIST = "Remove From Blacklist";
	
	private static final String _tag = "DialogIgnoredNetworks";
	
	private ListView _listViewNetworks = null;
	private AccessPointAdapter _adapter = null;
	private TextView _errorMessage = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_dialog_ignored_networks);
        
        setTitle(getString(R.string.app_name));
        
        _listViewNetworks = (ListView)findViewById(R.id.ignored_networks_listview);
        // The same adapter instance is handed to DoNotIgnoreAccessPointAsyncTask, which removes
        // rows from it directly.
        _adapter = new AccessPointAdapter(this);
    	_listViewNetworks.setAdapter(_adapter);
    	_listViewNetworks.setOnCreateContextMenuListener(this);
    	registerForContextMenu(_listViewNetworks);
    	_errorMessage = (TextView)findViewById(R.id.ignored_networks_error_message);
    	_errorMessage.setVisibility(TextView.GONE);
    }
	
	@Override
    public void onResume() {
    	super.onResume();

    	_connectionContext.log(Log.DEBUG, _tag, "onResume");
    	// The list is registered for the context menu here and unregistered in onPause, so
    	// long-presses only open a menu while the screen is in the foreground.
    	registerForContextMenu(_listViewNetworks);
    	// Both onStart and onResume start a load, so opening the screen runs two updaters. Each
    	// callback replaces the whole adapter content, so whichever finishes last decides what is
    	// shown.
    	new DialogIgnoredNetworksUpdater(this).execute();
    }
	
    @Override
    public void onStart() {
    	super.onStart();

    	_connectionContext.log(Log.DEBUG, _tag, "onStart");
    	new DialogIgnoredNetworksUpdater(this).execute();
    }

    @Override
    public void onPause() {
    	super.onPause();

    	_connectionContext.log(Log.DEBUG, _tag, "onPause");
    	// Clearing on pause leaves the list empty until the next updater callback refills it after
    	// resume.
    	_adapter.clear();
    	unregisterForContextMenu(_listViewNetworks);
    }

    @Override
    public void onStop() {
    	super.onStop();

    	_adapter.clear();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
        if(view.getId() == R.id.ignored_networks_listview) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        AccessPoint ap = _adapter.getItem(info.position);
	        // This check sits outside any try block, so a null entry raises the exception from
	        // menu creation instead of showing the error text.
	        if(ap == null) {
	        	throw new IllegalStateException("ap should not be null");
	        }
	        if(!ap.getIsIgnored()) {
	        	// A mismatch is only logged, and the menu is still built for that entry.
	        	_connectionContext.log(Log.ERROR, _tag, "ap should be ignored " + ap.toString());
	        }
	        menu.setHeaderTitle(ap.getSSID());
	        // The item is later matched by its title, so this text must stay equal to
	        // MENU_ITEM_REMOVE_BLACKLIST.
	        menu.add(0, 0, 0, MENU_ITEM_REMOVE_BLACKLIST);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;
    	
    	try {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	        AccessPoint ap = _adapter.getItem(info.position);
	        if(ap == null) {
	        	throw new IllegalStateException("ap should not be null");
	        }
	        // Any other title falls through without an action and still returns true.
	        if(item.getTitle().equals(MENU_ITEM_REMOVE_BLACKLIST)) {
	        	new DoNotIgnoreAccessPointAsyncTask(_adapter, this).execute(ap);
	        }
    	} catch (Exception ex) {
    		// Any exception here, including a failed cast of the menu info or a null entry, hides
    		// the list behind the error text and returns false.
    		_connectionContext.log(Log.ERROR, _tag, ex);
    		setErrorMessage("Failed to complete menu selected operation");
    		result = false;
    	}
    	
        return result;
    }
    
    public void updateNetworksCallback(List<AccessPoint> accessPoints) {
    	// A successful load always restores the list's visibility, even when the new list is
    	// empty.
    	clearErrorMessage();
    	_adapter.clear();
    	for(AccessPoint ap : accessPoints) {
    		_adapter.add(ap);
    	}
    }
    
    private void setErrorMessage(String message) {
    	_listViewNetworks.setVisibility(ListView.GONE);
    	_errorMessage.setVisibility(TextView.VISIBLE);
    	_errorMessage.setText(message);
    }

    private void clearErrorMessage() {
    	_listViewNetworks.setVisibility(ListView.VISIBLE);
    	_errorMessage.setVisibility(TextView.GONE);
    	_errorMessage.setText("");
    }
}
