/*
 * Implements every RemoteServiceListener callback as an empty method, so a subclass overrides only
 * the events it needs.
 */
package com.fenvetor.service;

import com.fenvetor.service.events.RemoteServiceEvent;

public class RemoteServiceAdapter implements RemoteServiceListener {

	public void onConfigLoaded(RemoteServiceEvent evt) {
		return;
		
	}

	public void onAfterLogin(RemoteServiceEvent evt) {
	return;
	}

	public void onDataReceived(RemoteServiceEvent evt) {
		return;
	}

	public void onError(RemoteServiceEvent evt) {
		return;
	}

}
