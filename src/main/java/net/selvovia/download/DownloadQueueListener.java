/*
 * Receives per-download state changes from a queue and its finished notice.
 */
package net.selvovia.download;

import java.util.EventListener;

public interface DownloadQueueListener extends EventListener
{
	public void downloadStateChanged(DownloadQueueEvent evt);
	
	public void downloadQueueFinished(DownloadQueueEvent evt);
}
