/*
 * Event carrying the download that raised it, kept as the event source, and an integer state code.
 */
package net.selvovia.download;

import java.util.EventObject;

public class DownloadEvent extends EventObject
{
	private int state;
	
	public DownloadEvent(Download source, int newState)
	{
		super(source);
		this.state = newState;
	}

	public int getState()
	{
		return state;
	}
	
	public Download getDownload()
	{
		return (Download)this.getSource();
	}
}
