/*
 * Event from a download queue carrying the download, the caller's key for its job and the state
 * code.
 */
package net.selvovia.download;

import java.util.EventObject;

public class DownloadQueueEvent extends EventObject
{
	private Object key = null;
	private int state = 0;
	private Download download = null;
	
	/**
	 * Queue-finished form, with no download, a null key and state -1.
	 */
	public DownloadQueueEvent(DownloadQueue source)
	{
		this(source, null, null, -1);
	}

	public DownloadQueueEvent(DownloadQueue source, Download dl, Object key, int state)
	{
		super(source);
		download = dl;
		this.key = key;
		this.state = state;
	}

	public Download getDownload()
	{
		return download;
	}
	
	public int getState()
	{
		return state;
	}
	
	public Object getKey()
	{
		return key;
	}
}
