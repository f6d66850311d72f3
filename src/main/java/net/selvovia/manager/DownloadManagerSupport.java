/*
 * Holds DownloadManager listeners in a Swing EventListenerList and relays four kinds of change
 * (added, removed, changed and list loaded) to the callback of the same name on each listener.
 */
package net.selvovia.manager;

import javax.swing.event.EventListenerList;

/**
 * Keeps the download manager's listeners and delivers its events synchronously on the caller's
 * thread.
 */
public class DownloadManagerSupport {
	protected EventListenerList listenerList = new EventListenerList();

	public void addDownloadManagerListener(DownloadManagerListener listener) {
		listenerList.add(DownloadManagerListener.class, listener);
	}

	public void removeDownloadManagerListener(DownloadManagerListener listener) {
		listenerList.remove(DownloadManagerListener.class, listener);
	}

	public void fireDownloadAdded(DownloadManagerEvent event) {
		// Each loop walks a fresh array from getListeners, so listeners registered or removed
		// inside a callback take effect from the next event. A listener that throws stops delivery
		// to the listeners after it.
		for (DownloadManagerListener l : listenerList.getListeners(DownloadManagerListener.class))
			l.downloadAdded(event);
	}

	public void fireDownloadRemoved(DownloadManagerEvent event) {
		for (DownloadManagerListener l : listenerList.getListeners(DownloadManagerListener.class))
			l.downloadRemoved(event);
	}

	public void fireDownloadChanged(DownloadManagerEvent event) {
		for (DownloadManagerListener l : listenerList.getListeners(DownloadManagerListener.class))
			l.downloadChanged(event);
	}

	public void fireDownloadListLoaded(DownloadManagerEvent event) {
		for (DownloadManagerListener l : listenerList.getListeners(DownloadManagerListener.class))
			l.downloadListLoaded(event);
	}
}
