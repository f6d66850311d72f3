/*
 * Keeps a list of remote requests, each pairing a Download with the in-memory buffer it writes
 * into, and finds them by the download's ID. addRequest registers a request and returns its ID,
 * which callers then pass to getDownload and freeRequest. All public methods are synchronized on
 * the instance.
 */
package com.fenvetor.service;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;

import net.selvovia.download.Download;

public class RemoteRequestsList
{

	private class Request
	{
		public ByteArrayOutputStream response = null;
		public Download downloadThread = null;
		public Request(Download downloadObj, ByteArrayOutputStream buffer)
		{
			this.response = buffer;
			this.downloadThread = downloadObj;
		}
	}

	private LinkedList<Request> requestList = new LinkedList<Request>();
	
	public RemoteRequestsList()
	{
	}

	public synchronized int addRequest(String url) throws MalformedURLException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Download dl = new Download(url, buffer);
		Request req = new Request(dl, buffer); 
		requestList.add(req);
		return dl.getID();
	}
	
	/**
	 * Linear scan that returns the first match or null. It is called only from synchronized
	 * methods, so it runs under their lock.
	 */
	private Request findRequest(int downloadID)
	{
		Request req;
		Iterator<Request> i =  this.requestList.iterator();
		while (i.hasNext()) {
			req = i.next();
			if (req.downloadThread.getID() == downloadID)
			{	
				return req;
			}
		}
		return null;
	}

	public synchronized Download getDownload(int id)
	{
		Request req = findRequest(id);
		return (req != null) ? req.downloadThread : null;
	}
	
	public synchronized void freeRequest(int id)
	{
		Request req = findRequest(id);
		// An unknown or already freed ID is ignored.
		if (req != null)
		{
			this.requestList.remove(req);
		}
	}
	
}
