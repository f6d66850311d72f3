/*
 * Receives download events for state changes and for progress updates.
 */
package net.selvovia.download;

import java.util.EventListener;

public interface DownloadListener extends EventListener
{
	public void downloadStateChanged(DownloadEvent evt);
	
	public void downloadProgressUpdated(DownloadEvent evt);
}
