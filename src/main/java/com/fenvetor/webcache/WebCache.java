package com.fenvetor.webcache;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Front-end to access data cache in the file system.
 * Usage: 
 * <ul>
 * <li>Create the instance of WebCache, linking it to a base cache path<br></li>
 * <li>Register at least one WebCacheRegion (cache subdirectory)<br></li>
 * <li>Request the data from a certain region<br></li>
 * <li>When the data becomes available, WebCache fires an event to a WebCacheListener<br></li>
 * </ul>
 * If the data is already present in the cache, no download is performed.
 *
 */
public class WebCache
{
	private static final Log log = LogFactory.getLog(WebCache.class);
	
	private String cacheRoot="";			
	private HashMap<String,WebCacheRegion> regionList;
	private volatile boolean findingNextToExecute=false;
	
	public WebCache(String cacheRoot){
		regionList=new HashMap<String,WebCacheRegion>();
		this.cacheRoot=cacheRoot;
	}
	
	/**
	 * Adds a region to this cache.
	 * @param regionID ID of the region
	 * @param subdir the subdirectory of the cacheRoot
	 * @param fileExt the file extension for all files stored in this subdirectory
	 */
	public void addRegion(String regionID,String subdir,String fileExt){
		// put replaces any region with the same ID. Requests still pending in the old region can
		// then no longer be found or aborted through this cache.
		regionList.put(regionID, new WebCacheRegion(this, cacheRoot,regionID, subdir, fileExt));
	}
			
	/**
	 * Same as above, but keep-alive is set before the region is registered.
	 */
	public void addRegion(String regionID, String subDir, String fileExt, boolean useKeepAliveConnections) {
		WebCacheRegion region = new WebCacheRegion(this, cacheRoot, regionID, subDir, fileExt);
		region.setUseKeepAliveConnection(useKeepAliveConnections);
		regionList.put(regionID, region);
	}
	
	/**
	 * Requests data located at the specified URL. If the data is already cached, performs a "fast" access. The request's execution order
	 * is postponed according to the region's active request limit.
	 * @param regionID ID of the region from which data is requested
	 * @param url URL of the data
	 * @param key Key that can be later returned by event
	 * @param listener Listener to register
	 * @return ID of the newly created request
	 */
	public synchronized int requestData(String regionID,String url,Object key,WebCacheListener listener){	
		WebCacheRegion region=regionList.get(regionID);		
		// An unknown region throws here. abortRegionRequests and pendingRequestsCount ignore one
		// instead.
		if (region==null) throw new RuntimeException("Unknown cache region specified: "+regionID);
		
		return region.addRequest(url, key, listener);
	}
	
	/**
	 * Request IDs come from one counter shared by all regions, so the first match is the only one.
	 * Finished requests have been removed from their regions, so they are not found.
	 */
	private WebCacheRequest find(int requestID){
		Set<String> keys=regionList.keySet();
		for (String key:keys){
			WebCacheRequest req=regionList.get(key).find(requestID);
			if (req!=null) return req;
		}		
		return null;
	}
	
	/**
	 * Aborts the request from being completed
	 * @param requestID ID of the request to abort
	 */
	public synchronized void abortRequest(int requestID){
		WebCacheRequest request=find(requestID);
		if (request==null) return;
		
		request.abort();
	}
	
	public synchronized WebCacheRegion getRegion(String regionID){
		return regionList.get(regionID);
	}
	
	/**
	 * Cancels all requests within certain region
	 * @param regionID ID of the region
	 */
	public synchronized void abortRegionRequests(String regionID){
		WebCacheRegion region=regionList.get(regionID);
		if (region==null) return;
		
		region.abortAll();
	}
	
	public synchronized int pendingRequestsCount(String regionID){
		WebCacheRegion region=regionList.get(regionID);
		if (region==null) return 0;
		
		// Counts both executing and waiting requests.
		return region.getRequestsCount();
	}
}
