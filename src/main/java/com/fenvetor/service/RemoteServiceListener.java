/*
 * Declares the callbacks RemoteService fires, last-added listener first.
 */
package com.fenvetor.service;

import com.fenvetor.service.events.RemoteServiceEvent;

import java.util.EventListener;

/**Listener interface for remote service event handlers*/
public interface RemoteServiceListener extends EventListener {

	public abstract void onConfigLoaded(RemoteServiceEvent evt);

	/**
	 * Also fires when the server reports no error but no positive user ID; check isLoggedIn.
	 */
	public abstract void onAfterLogin(RemoteServiceEvent evt);

	public abstract void onDataReceived(RemoteServiceEvent evt);

	public abstract void onError(RemoteServiceEvent evt);


}
