/*
 * Runs queued URL downloads on a fixed pool of reusable Download objects and reports each
 * download's state changes with the caller's key, then a final queue-finished event. A map from
 * each Download to its current job serves as the pool, with a null value marking it idle. After
 * start, a background starter thread moves jobs from the FIFO queue onto idle downloads. The
 * handler listening on every download frees one when it reaches a terminal state. Pool size and
 * keep-alive take effect only if set before start, and abortAll stops dispatch and aborts the
 * pool.
 */
package net.selvovia.download;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

public class DownloadQueue
{
    /** event listener list */
    protected EventListenerList listenerList = new EventListenerList();

	private static final int MAX_THREADS_COUNT = 50;

	/** pairs source URL, user-supplied key */
	private class DownloadInfo
	{
		public String url = "";
		public Object key = null;
		
		public DownloadInfo(String url, Object key)
		{
			this.url = url;
			this.key = key;
		}
	}
	
	private LinkedList<DownloadInfo> queue = new LinkedList<DownloadInfo>();
	private DownloadStarterThread starterThread = null;
	
	/**
	 * Pool of downloads mapped to the job each is running, where null means idle. It is filled
	 * only by initDownloadObjects, which only the first start call reaches, so its key set stays
	 * fixed afterwards.
	 */
	private Map<Download, DownloadInfo> downloadThreads = new HashMap<Download, DownloadInfo>();

	private int threadsCount = 4;
	private DownloadHandler downloadHandler = new DownloadHandler(this);
	
	/**
	 * Never cleared once abortAll sets it, so startNextDownload refuses to dispatch and the
	 * starter loop exits.
	 */
	private boolean aborting = false;
	private boolean connectionKeepAlive = false;
	
	
	public void setConnectionKeepAlive(boolean value)
	{
		connectionKeepAlive = value;
	}
	
	public boolean getConnectionKeepAlive()
	{
		return connectionKeepAlive;
	}
	
	public synchronized void addToQueue(String url, Object key)
	{
		queue.addLast(new DownloadInfo(url, key));
	}
	
	/**
	 * Only the first call has effect: it builds the pool with the current size and keep-alive
	 * setting, then launches the starter thread.
	 */
	public void start()
	{
		if (starterThread != null)
			return;
		
		initDownloadObjects();
		
		starterThread = new DownloadStarterThread(this);
		starterThread.start();
	}
	
	private void initDownloadObjects()
	{
		for (int i=0; i<threadsCount; ++i)
		{
			Download dl = new Download();
			dl.setConnectionKeepAlive(connectionKeepAlive);
			dl.addDownloadListener(downloadHandler);
			
			downloadThreads.put(dl, null);
		}
	}
	
	/**
	 * The flag is set before the starter is woken, so the loop and startNextDownload both see it
	 * when they next run.
	 */
	public synchronized void abortAll()
	{
		aborting = true;
		
		Set<Download> keys = downloadThreads.keySet();
		for (Download dl : keys)
		{
			dl.abort();
		}
		
		if (starterThread != null)
			starterThread.thread.interrupt();	// to free controlled thread from Thread.sleep()
	}

	private synchronized DownloadInfo getDownloadInfo(Download dl)
	{
		return downloadThreads.get(dl);
	}
	
	/**
	 * Returns the first download whose job is null, in HashMap iteration order, or null when all
	 * are busy.
	 */
	private synchronized Download getIdleDownload()
	{
		Set<Download> keys = downloadThreads.keySet();
		for (Download dl : keys)
		{
			DownloadInfo info = downloadThreads.get(dl);
			if (info == null)
			{
				return dl;
			}
		}
		return null;
	}
	
	private synchronized void freeDownload(Download dl)
	{
		downloadThreads.put(dl, null);
	}
	
	private synchronized DownloadInfo pollNextDownloadInfo()
	{
		return queue.poll();
	}
	
	public int getThreadsCount()
	{
		return threadsCount;
	}

	/**
	 * Ignored once started, and otherwise clamped to 1..MAX_THREADS_COUNT, so 0 becomes 1 and 80
	 * becomes 50.
	 */
	public void setThreadsCount(int threadsCount)
	{
		if (starterThread != null)
			return;
		
		if (threadsCount < 1)
			threadsCount = 1;
		if (threadsCount > MAX_THREADS_COUNT)
			threadsCount = MAX_THREADS_COUNT;
		
		this.threadsCount = threadsCount;
	}

	/**
	 * An idle download is found before polling, so a job leaves the queue only when something can
	 * take it. Returns true only when a download was started.
	 */
	private synchronized boolean startNextDownload()
	{
		if (aborting)
			return false;
		
		Download dl = getIdleDownload();
		if (dl == null)
			return false;

		DownloadInfo info = pollNextDownloadInfo();
		if (info == null)
			return false;
		
		// Marking the download busy before starting it keeps getIdleDownload from handing it out
		// again and lets the handler find the key for the events it raises.
		downloadThreads.put(dl, info);

		dl.setSourceURL(info.url);
		dl.start();
		
		return true;
	}
	
	public synchronized int getQueueSize()
	{
		return queue.size();
	}
	
	private class DownloadHandler extends DownloadAdapter
	{
		private DownloadQueue parent = null;
		
		public DownloadHandler(DownloadQueue parent)
		{
			this.parent = parent;
		}
		
		/**
		 * Forwards the event with the caller's key before freeDownload runs, so the job is still
		 * mapped while it is looked up and while listeners run. An event from a download with no
		 * job throws.
		 */
		@Override
		public void downloadStateChanged(DownloadEvent evt)
		{
			Download dl = evt.getDownload();
			DownloadInfo info = getDownloadInfo(dl);
			
			if (info == null)
			{
				throw new RuntimeException("There's no associated info object for download event.");
			}
			
			DownloadQueueEvent dlEvt = new DownloadQueueEvent(parent, dl, info.key, evt.getState());
			fireDownloadStateChangedEvent(dlEvt);
			
			// terminal download states release the download object for reuse
			switch (evt.getState())
			{
			case Download.ERROR:
			case Download.COMPLETED:
			case Download.STOPPED:
				freeDownload(dl);
			}
		}

	}
	
	private class DownloadStarterThread implements Runnable
	{
		private Thread thread;
		private volatile boolean finished = false;
		private DownloadQueue parent;
		
		public DownloadStarterThread(DownloadQueue parent)
		{
			this.parent = parent;
			thread = new Thread(this);
		}
		
		public void start()
		{
			thread.start();
		}
		
		@Override
		public void run()
		{
			// The loop ends as soon as the queue is empty or on abort, even though dispatched
			// downloads may still be running; join is then called on every pooled download before
			// the finished event fires.
			while (!finished && !aborting)
			{
				try
				{
					if (getQueueSize() == 0)
						finished = true;
					else
					{
						if (!startNextDownload())	// meaning, no free downloads were found
							Thread.sleep(50);
					}
				}
				catch (InterruptedException e)
				{
					// eat abort exception
				}
			}
			
			Set<Download> keys = downloadThreads.keySet();
			for (Download dl : keys)
			{
				dl.join();
			}
			
			fireDownloadQueueFinishedEvent(new DownloadQueueEvent(parent));
		}
	}

	public void addDownloadQueueListener(DownloadQueueListener l)
	{
		listenerList.add(DownloadQueueListener.class, l);
	}
	
	public void removeDownloadQueueListener(DownloadQueueListener l)
	{
		listenerList.remove(DownloadQueueListener.class, l);
	}
	
	protected void fireDownloadStateChangedEvent(DownloadQueueEvent evt)
	{
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList keeps class/listener pairs in one flat array, so stepping back by two
		// from the last pair notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == DownloadQueueListener.class)
				((DownloadQueueListener) listeners[i + 1]).downloadStateChanged(evt);
		}
	}
	
	protected void fireDownloadQueueFinishedEvent(DownloadQueueEvent evt)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == DownloadQueueListener.class)
				((DownloadQueueListener) listeners[i + 1]).downloadQueueFinished(evt);
		}
	}
	
}
