package com.telritec.autoconnect.client;

import android.content.Context;

import com.telritec.autoconnect.connect.IConnectionContext;

/**
 * An interface that allows AutoConnect to present information to the user in Android Activities, Dialogs, etc. 
 * Regardless of how this data is presented, and through what mechanism, a user must at minimum acknowledge 
 * the display event in order for some workflow operations to proceed.  
 * 
 * A CallBackContext handles passing the callback, and how to call the callback.
 *
 */
public interface ICallBackContext {

    Context getContext();
    
	/**
	 * Must return non-null. IgnoredListUpdated reads the connection context from here in its
	 * constructor and uses it throughout its background work.
	 */
	IConnectionContext getSwarmContext();
	
	/**
	 * Executed when a user acknowledges a request from Swarm used to dynamically present information to the user. 
	 */
	void doCallBack();
	
}
