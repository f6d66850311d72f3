/*
 * Holds the panels manager's listeners in a Swing EventListenerList and passes each of three
 * events (busy flag, visibility, activation request) to the registered listeners through the
 * matching callback. Delivery runs synchronously on the calling thread.
 */
package com.fenvetor.panels;

import javax.swing.event.EventListenerList;

/**
 * Keeps the panels manager's listeners and delivers its events to them.
 */
public class PanelsManagerEventSupport {
	protected EventListenerList listenerList = new EventListenerList();

	public void addPanelsManagerListener(PanelsManagerListener listener) {
		listenerList.add(PanelsManagerListener.class, listener);
	}

	public void removePanelsManagerListener(PanelsManagerListener listener) {
		listenerList.remove(PanelsManagerListener.class, listener);
	}

	public void fireBusyFlagChanged(PanelsManagerEvent event) {
		// getListeners returns a fresh array, so a listener added or removed during delivery
		// affects only later events. An exception from one listener ends the loop, and the rest
		// miss the event.
		for (PanelsManagerListener listener : listenerList.getListeners(PanelsManagerListener.class)) {
			listener.busyFlagChanged(event);
		}
	}

	public void fireVisibilityChanged(PanelsManagerEvent event) {
		for (PanelsManagerListener listener : listenerList.getListeners(PanelsManagerListener.class)) {
			listener.visibilityChanged(event);
		}
	}

	public void fireActivationRequest(PanelsManagerEvent event) {
		for (PanelsManagerListener listener : listenerList.getListeners(PanelsManagerListener.class)) {
			listener.activationRequest(event);
		}
	}
}
