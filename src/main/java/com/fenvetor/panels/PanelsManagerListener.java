/*
 * Callbacks for panel visibility changes, busy-flag changes and activation requests, each given an
 * event carrying the panel's state.
 */
package com.fenvetor.panels;

import java.util.EventListener;

public interface PanelsManagerListener extends EventListener {
	
	public void visibilityChanged(PanelsManagerEvent event);

	public void busyFlagChanged(PanelsManagerEvent event);
	
	/**
	 * запрос на активацию панели.
	 */
	public void activationRequest(PanelsManagerEvent event);
	
	
}
