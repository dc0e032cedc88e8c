package com.telritec.bt.client;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telritec.autoconnect.client.ICallBackContext;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.bt.R;
import com.telritec.library.log.MessageLogger;

/**
 * An ArrayAdapter that uses the AccessPoint object to display information about a wireless access point in a list
 */
public class AccessPointAdapter extends ArrayAdapter<AccessPoint>
{
	private static final String _tag = "WifiAdapter";
	
    private MessageLogger _logger = null;
    private ICallBackContext _callBackContext;

	/**
	 * Initializes a new instance of the AccessPointAdapter class
	 * 
	 * @param context The view context
	 */
	public AccessPointAdapter(Context context)
	{
		super(context, R.layout.display_scan_list_item);
		_logger = new MessageLogger(context);
	}

	public AccessPointAdapter(ICallBackContext callBackContext)
	{
		super(callBackContext.getContext(), R.layout.display_scan_list_item);
		_logger = new MessageLogger(callBackContext.getContext());
		_callBackContext = callBackContext;
	}
	
	/**
	 * The callback runs after the item has left the adapter, so it sees the shortened list.
	 * Adapters built from a plain Context have no callback and skip it.
	 */
	@Override
	public void remove(AccessPoint object) {
		super.remove(object);
		
		if (_callBackContext != null)
		{
		    _callBackContext.doCallBack();
		}
	}

	/**
	 * Gets a view that displays the data at the specified position in the data set
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewgroup)
	{
		try
		{
			// A recycled view may be the TextView built on error below, which cannot be cast, so
			// any other type is replaced with a new AccessPointView.
			if (view == null || !(view instanceof AccessPointView))
			{
				view = new AccessPointView(getContext());
			}

			((AccessPointView)view).setAccessPoint(getItem(position), false);
		}
		catch (Exception ex)
		{
			String msg = String.format("Error displaying list item %d", position);
			_logger.log(Log.ERROR, _tag, msg);
			_logger.log(Log.ERROR, _tag, ex);
			
			// On any failure the row shows the error text instead, so one bad item does not break
			// the whole list.
			view = new TextView(getContext());
			((TextView)view).setText(msg);
		}
		
		return view;
	}
}
