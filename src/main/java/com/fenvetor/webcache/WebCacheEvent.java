package com.fenvetor.webcache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import net.selvovia.download.Download;

import org.apache.commons.io.FileUtils;

/**
 * Event object fired by the WebCache class. Contains all major information about the event.
 */
public class WebCacheEvent extends EventObject
{
	// event types
	/** WebCache event type: completion of request response */
	public static final int EVENT_COMPLETED=1;
	/** WebCache event type: error of the request fulfillment */
	public static final int EVENT_FAILED=2;
	/**
	 * Progress event; only getProgress carries data for it.
	 */
	public static final int EVENT_PROGRESS_UPDATE=3;
	/**
	 * Fired when a download starts; carries only the key.
	 */
	public static final int EVENT_DOWNLOADING=4;

		
	private int eventType;	
	private Object key=null;	
	private File dataFile=null;	
	private float progress=0.0f;
	private Download download=null;
	
	
	/**
	 * Used for completed events. dlObject is null when the data came from an existing cache file.
	 */
	public WebCacheEvent(Object source,int eventType, Object key,Download dlObject,File cacheFile){
		this(source, eventType, key);
		this.dataFile=cacheFile;
		this.download=dlObject;
	}
	
	/**
	 * progress is in percent, as computed by WebCacheRequest.
	 */
	public WebCacheEvent(Object source,Object key,float progress){
		this(source,EVENT_PROGRESS_UPDATE, key);
		this.progress=progress;
	}
	
	public WebCacheEvent(Object source,int eventType,Object key){
		super(source);		
		this.eventType=eventType;
		this.key=key;
	}
	
	/**
	 * Returns the type of the event: EVENT_COMPLETED, EVENT_FAILED, EVENT_PROGRESS_UPDATE or EVENT_DOWNLOADING
	 * @return Integer value representing the event type
	 */
	public int getEventType(){
		return eventType;
	}
		
	/**
	 * Returns the key to the previously cached data.
	 * @return Key which is used to refer to the cached data
	 */
	public Object getKey(){
		return key;
	}	
	
	/**
	 * Returns downloaded data. The data is available only for EVENT_COMPLETED events.
	 * @return the data downloaded from web
	 */
	public InputStream getData(){
		// Cache hits have no download object, so their data comes from the cache file.
		if (download==null){
			byte[] data=getDataBytes();
			return (data!=null) ? new ByteArrayInputStream(data) : null;
		}
		return download.getContent();
	}
	
	/**
	 * Returns downloaded data.
	 * @return Downloaded data as a byte array.
	 */
	public byte[] getDataBytes(){
		// Prefers the bytes held by the download and otherwise reads the cache file. Returns null
		// when there is no file or the read fails.
		if (download!=null)
			return download.getContentBytes();
		
		try
		{
			if (dataFile==null) return null;
			return FileUtils.readFileToByteArray(dataFile);
		} 
		catch (IOException e)
		{			
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * Returns file to the downloaded data. Null is returned for events of EVENT_FAILED type.
	 * @return File on a disk containing cached data.
	 */
	public File getDataFile(){		
		return dataFile;
	}
	
	/**
	 * Returns current progress of the file download
	 * @return Progress of the file download
	 */
	public float getProgress(){
		return progress;
	}
	
}
