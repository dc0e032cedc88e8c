/*
 * Settings screen whose only active control is a five-step seek bar that sets the scan aggression
 * level. Positions 0 to 4 map to 0, .25, .5, .75 and 1. Each value is stored through
 * PreferenceHandler and shown as a conservative, moderate or aggressive label. onStart records the
 * level read at that moment, and onStop broadcasts a scan request only if the level has changed
 * since then. The VPN and preferred-mode controls are hidden and left unchecked.
 */
package com.telritec.bt.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.R;

public class DialogSettings extends FusedActivityBase 
{
	public static final String SETTINGS_DIALOG_OPENED_ACTION = "com.telritec.swarm.client.SETTINGS_DIALOG_OPENED_ACTION";
	public static final String SETTINGS_DIALOG_CLOSED_ACTION = "com.telritec.swarm.client.SETTINGS_DIALOG_CLOSED_ACTION";
	public static final String AGGRESSION_CHANGED_ACTION = "com.telritec.swarm.client.AGGRESSION_CHANGED_ACTION";
	
	private static String TAG = "SWARM_DialogSettings";
	
	private TextView _scanIntervalRateText = null;
	
	/**
	 * _currentAggression holds the latest choice on the bar, and _startAggression holds the level
	 * read in onStart; onStop compares the two.
	 */
	float _currentAggression = 0;
	float _startAggression = 0;
	

	CheckBox _vpnCheckBox = null;
	CheckBox _vpnOpenNetwork = null;
	CheckBox _preferredMode = null;
	Button _purchasePreferredMode;
	
	private SeekBar.OnSeekBarChangeListener _scanIntervalSeekBarListener =  new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// The level is handled only when the thumb is released, not on every progress step.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			_connectionContext.log(Log.DEBUG, TAG, "OnStopTrackingTouch Called");
			int progress = seekBar.getProgress();
			// The default of 1 covers position 4 and any position above 3. For example, position 2
			// gives .5 and position 4 keeps 1.
			float normalizedValue = 1;
			
			if(progress == 0) 
			{
				normalizedValue = 0;
			}
			else if(progress == 1)
			{
				normalizedValue = .25f;
			}
			else if(progress == 2)
			{
				normalizedValue = .5f;
			}			
			else if(progress == 3)
			{
				normalizedValue = .75f;
			}
			
			_currentAggression = normalizedValue;
			// Stored at once. onStop compares _currentAggression with the level read in onStart.
			PreferenceHandler.getInstance().setAggressionLevel(_currentAggression);
			
			updateAggressionBarText(_currentAggression);
		}
	};
	
    /**
     * Values above .5 (that is, .75 and 1) show aggressive in red, exactly .5 shows moderate in
     * yellow, and anything lower (0 and .25) shows conservative in green.
     */
    private void updateAggressionBarText(double aggressionFactor)
    {
		if(aggressionFactor > .5)
		{
			_scanIntervalRateText.setText(R.string.display_scan_interval_aggressive);
			_scanIntervalRateText.setTextColor(Color.RED);
		}
		else if(aggressionFactor == .5)
		{
			_scanIntervalRateText.setText(R.string.display_scan_interval_moderate);
			_scanIntervalRateText.setTextColor(Color.YELLOW);
		}
		else
		{
			_scanIntervalRateText.setText(R.string.display_scan_interval_conservative);
			_scanIntervalRateText.setTextColor(Color.GREEN);
		}
    	
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_dialog_settings);
        String dialogTitle = getString(R.string.app_name) + " Settings";
        setTitle(dialogTitle);
        
	    SeekBar scanIntervalSeekBar = (SeekBar) findViewById(R.id.display_scan_settings_interval_rate);
	    scanIntervalSeekBar.setOnSeekBarChangeListener(_scanIntervalSeekBarListener);
	    _scanIntervalRateText = (TextView) findViewById(R.id.display_scan_settings_interval_ratetext);
		// The stored level is matched by exact equality. The values .25, .5 and .75 convert
		// between float and double without loss, so the matches hold. Any other stored value, such
		// as 1 or 0.6, puts the bar at position 4.
		double scanrate = PreferenceHandler.getInstance().getAggressionLevel();
		if(scanrate == 0)
		{
			scanIntervalSeekBar.setProgress(0);
		}
		else if (scanrate == .25)
		{
			scanIntervalSeekBar.setProgress(1);
		}
		else if (scanrate == .5)
		{
			scanIntervalSeekBar.setProgress(2);
		}
		else if (scanrate == .75)
		{
			scanIntervalSeekBar.setProgress(3);
		}
		else
		{
			scanIntervalSeekBar.setProgress(4);
		}
		// The label is computed from the stored value rather than the bar position, so a stored
		// 0.6 shows aggressive with the bar at 4.
		updateAggressionBarText(scanrate);
		_vpnCheckBox = (CheckBox)findViewById(R.id.vpnCheckBox); 
		// The VPN and preferred-mode controls are found and configured but never made visible
		// here.
		_vpnCheckBox.setVisibility(View.INVISIBLE);
		
		_vpnOpenNetwork = (CheckBox)findViewById(R.id.vpnOpenNetwork); 
		_vpnOpenNetwork.setVisibility(View.INVISIBLE);
		
		_preferredMode = (CheckBox)findViewById(R.id.preferredMode); 
		_preferredMode.setVisibility(View.INVISIBLE);		
			
		_purchasePreferredMode = (Button)findViewById(R.id.purchasePreferredMode);
		_purchasePreferredMode.setVisibility(View.INVISIBLE);
		
		_vpnCheckBox.setChecked(false);
		_vpnOpenNetwork.setChecked(false);
		_preferredMode.setChecked(false);
		_vpnOpenNetwork.setEnabled(false);
    }
		
    @Override
    public void onStart() {
    	super.onStart();
    	_currentAggression = PreferenceHandler.getInstance().getAggressionLevel();
    	_startAggression = _currentAggression;
    }

    @Override
    public void onStop() {
    	super.onStop();
    	
    	// Only when the level chosen differs from the one read in onStart is it written back and a
    	// refresh broadcast sent.
    	if(_currentAggression != _startAggression)
    	{
    		PreferenceHandler.getInstance().setAggressionLevel(_currentAggression);
			// The broadcast asks the scan service to rescan with the new level.
			Intent intent = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
			_connectionContext.getContext().sendBroadcast(intent);
    	}
    }

}
