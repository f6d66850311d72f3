package net.selvovia.download;

import javax.swing.event.EventListenerList;

/**
 * Keeps the listeners of a download and delivers its events synchronously on the caller's
 * thread. Each delivery walks the listener array as it was when the event fired, so a listener
 * may remove itself from inside an event.
 */
public class DownloadSupport
{
	protected EventListenerList listenerList = new EventListenerList();

	public void addDownloadListener(DownloadListener l)
	{
		listenerList.add(DownloadListener.class, l);
	}

	public void removeDownloadListener(DownloadListener l)
	{
		listenerList.remove(DownloadListener.class, l);
	}

	protected void fireDownloadStateChangedEvent(DownloadEvent evt)
	{
		for (DownloadListener l : listenerList.getListeners(DownloadListener.class))
			l.downloadStateChanged(evt);
	}

	protected void fireDownloadProgressUpdatedEvent(DownloadEvent evt)
	{
		for (DownloadListener l : listenerList.getListeners(DownloadListener.class))
			l.downloadProgressUpdated(evt);
	}
}
