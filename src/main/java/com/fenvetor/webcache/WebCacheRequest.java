package com.fenvetor.webcache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.selvovia.download.Download;
import net.selvovia.download.DownloadEvent;
import net.selvovia.download.DownloadListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One cache lookup or download. State goes from DEFAULT to EXECUTING and ends in COMPLETED, ERROR
 * or STOPPED, after which the region drops it.
 */
class WebCacheRequest implements DownloadListener
{
	private static final Log log = LogFactory.getLog(WebCacheRequest.class);
	public static final int DEFAULT=0;
	public static final int EXECUTING=1;
	public static final int STOPPED=2;
	public static final int ERROR=3;
	public static final int COMPLETED=4;
	
	private WebCacheRegion region;
	private Object key;
	private WebCacheListener listener;
	private String url;
	
	private Download download=null;
	
	private int requestID=0;
	private static int requestIDCounter=0;
	private volatile int state;
	
	private File cacheFile = null;
	
	public WebCacheRequest(WebCacheRegion region,String url,Object key,WebCacheListener listener){
		state=DEFAULT;
		this.key=key;
		this.listener=listener;
		this.url=url;
		this.region=region;
			
		// IDs start at 1 and come from a static counter shared by all regions.
		requestID=++requestIDCounter;
	}
	
	/**
	 * Called from WebCacheRegion.
	 * If the file is not cached, starts the download
	 */
	public void execute(){
		// Set first, so the region counts this request as active even if it finishes inside this
		// call.
		state=EXECUTING;
		
		if (url==null){
			setError();
			return;
		}
		
		final String cacheFileName = region.getFullFileName(url);
		final File   cacheFile = new File(cacheFileName);
		// An existing file is a cache hit: it completes with no download, so the completed event
		// carries no download object.
		if (cacheFile.exists()){
			state=COMPLETED;
			region.requestCompleted(this);
			return;
		}		
		
		startDownload();
	}	
	
	private void startDownload(){
		download=new Download();
		download.setConnectionKeepAlive(region.isUseKeepAliveConnection());
		download.addDownloadListener(this);
		download.setSourceURL(url);
		download.start();
	
		region.requestDownloading(this);
	}
	
	/**
	 * Aborts this request.
	 * Removes listeners and sets state to STOPPED
	 */
	public void abort(){
		// The listener is removed before aborting, so this request gets no further callbacks from
		// the download.
		state=STOPPED;
		if (download!=null){
			download.removeDownloadListener(this);
			download.abort();
		}
	}
	
	private void setError(){
		state=ERROR;		
		region.requestError(this);
	}
	
	/**
	 * When the download is completed, writes completed content to a file
	 */
	private void processDownloadedContent(Download dl){
		InputStream is=dl.getContent();
		
		//empty content is treated as an error and is not cached
		if (dl.getContentBytes().length==0)
		{
			setError();
			return;
		}		
		
		
		try
		{
			// Missing parent directories are created; if that fails, the request ends in an error.
			final String parentDir = getCacheFile().getParent();
			if (parentDir != null)
			{
				final File cacheDir = new File(parentDir);
				if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.isDirectory())					
					throw new IOException("Failed to create cache directory: " + cacheDir.getPath()); 
			}

			final FileOutputStream output = new FileOutputStream(getCacheFile());
			try {
				IOUtils.copy(is, output);
			} finally {
				output.close();
			}
			state=COMPLETED;
			region.requestCompleted(this);
		} 
		catch (FileNotFoundException e)
		{	
			setError();
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			//TODO: more meaningful error reporting
			// A partly written file would be taken for a cache hit later, so it goes.
			getCacheFile().delete();
			setError();
			e.printStackTrace();
		}
	}
	
	/****************************************************************
	 * DownloadListener implementation.
	 * Used to receive information from the Download object 
	 ****************************************************************/
	@Override
	public void downloadStateChanged(DownloadEvent evt)
	{
		Download dl=evt.getDownload();
		
		switch (dl.getState()){
			// ERROR ends the request with an error and COMPLETED writes the content to the cache;
			// other states are ignored.
			case Download.ERROR:
				setError();
				break;
			case Download.COMPLETED:				
				processDownloadedContent(dl);				
				break;
			default:
				break;
		}		
	}
	
	@Override
	public void downloadProgressUpdated(DownloadEvent evt){
		if (listener!=null){
			Download dl=evt.getDownload();
			// Percentage of bytes received: 512 of 2048 gives 25.0. A file size of 0 yields
			// infinity or NaN, not an exception.
			float percent=(float)dl.getDownloadedSize()/dl.getFileSize()*100.0f;
			region.requestProgressed(this, percent);
		}		
	}
	
	/*******************************************
	 * GETTERS/SETTERS
	 *********************************/
	
	public int getID(){
		return requestID;
	}
	
	public WebCacheRegion getRegion(){
		return region;
	}
	
	public int getState(){
		return state;
	}
	
	public Object getKey(){
		return key;
	}
	
	public String getCacheFileName()
	{
		return region.getFullFileName(url);		
	}
	
	public File getCacheFile()
	{
		// The file is built from the URL on first use and reused afterwards.
		if(cacheFile == null)
			cacheFile = new File(getCacheFileName());
		return cacheFile;
	}
	
	public WebCacheListener getListener(){
		return listener;
	}
	
	public Download getDownloadObject(){
		return download;
	}
}
