/*
 * No-op listener so subclasses override only the download callbacks they need.
 */
package net.selvovia.download;

public class DownloadAdapter implements DownloadListener
{

	public void downloadStateChanged(DownloadEvent evt)
	{
	}

	public void downloadProgressUpdated(DownloadEvent evt)
	{
	}

}
