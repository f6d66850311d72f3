/*
 * Extends MusicPlayer to play a sample fetched by URL through the application's web cache.
 * playFromURL sets the title, aborts any earlier request and starts a new one. CacheHandler then
 * reports DOWNLOADING, progress events, or ERROR on failure, and on completion it opens the cached
 * file and starts playback.
 */
package org.calmeza.widgets.previewplayer;

import com.fenvetor.FenveTor;
import com.fenvetor.webcache.WebCache;
import com.fenvetor.webcache.WebCacheEvent;
import com.fenvetor.webcache.WebCacheListener;

import java.io.File;

import net.selvovia.download.Download;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calmeza.player.MusicPlayer;

public class PreviewPlayer	extends MusicPlayer
{
	private Log						log = LogFactory.getLog(PreviewPlayer.class);
	
	
	/**
	 * Chosen above the base codes so it does not clash with MusicPlayer states.
	 */
	public final static int 		DOWNLOADING				= 1000;
	
	
	private Download 				fileDownload			= null;
	private File 					cacheFile				= null;
	private float 					downloadedPercent		= 0;
	private int 					requestID				= -1;
	private WebCacheListener 		cacheListener 			= new CacheHandler();
	
	
	
	
	static
	{
		// Registers the "samples" region once, when the class loads, before any request uses it.
		FenveTor.getCore().getWebCache().addRegion("samples", "samples", ".dat");
	}
	
	
	
	public float getDownloadPercent()
	{
		return downloadedPercent;
	}
	
	
	
	public void playFromURL(String fileURL, String title)
	{
		setTitle(title);
		
		WebCache cache = FenveTor.getCore().getWebCache();
		// requestID starts at -1, so the first call aborts nothing; only a positive earlier ID is
		// aborted.
		if(requestID > 0)
			cache.abortRequest(requestID);
		
		requestID = cache.requestData("samples", fileURL, title, cacheListener);
	}
	
	

	private void downloadProgressChanged()
	{
		// Download progress goes out as a state event with its own type code, and listeners then
		// read getDownloadPercent.
		fireStateChangedEvent(new PreviewPlayerEvent(this, PreviewPlayerEvent.DOWNLOAD_PROGRESS_CHANGED));
	}
	
	
	
	
	private class CacheHandler implements WebCacheListener
	{

		@Override
		public void onCacheEvent(WebCacheEvent evt)
		{
			switch(evt.getEventType())
			{
				case WebCacheEvent.EVENT_COMPLETED: // data file available
					File f = evt.getDataFile();
					// Reuses the title set by playFromURL.
					openFile(f, getTitle());
					play();
					break;
					
				case WebCacheEvent.EVENT_FAILED: // request failed
					setState(MusicPlayer.ERROR);
					break;
					
				case WebCacheEvent.EVENT_PROGRESS_UPDATE: // download progress
					// Stored as a raw float; the panel rounds it for display.
					PreviewPlayer.this.downloadedPercent = evt.getProgress();
					PreviewPlayer.this.downloadProgressChanged();
					break;
					
				case WebCacheEvent.EVENT_DOWNLOADING: // download started
					setState(DOWNLOADING);
					break;
					
				
			}
		}
		
	}

	
	
}
