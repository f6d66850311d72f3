package com.fenvetor.webcache;

import java.util.LinkedList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache subdirectory with its own limit on executing requests; keeps unfinished requests in
 * arrival order.
 */
class WebCacheRegion
{
	private static final Log log = LogFactory.getLog(WebCacheRegion.class);
	
	private String subdir, fileExt;
	private String cacheRoot="";
	private int maxRemoteRequestsCount=4;	
	//list of the requests within the region that have not finished yet
	private LinkedList<WebCacheRequest> requestList;
	private WebCache webCache=null;
	private boolean findingNextToExecute=false;
	private String regionID="[not set]";
	private boolean useKeepAliveConnection=false;
	
	private volatile int remoteRequestCount=0;
	private volatile boolean aborting=false;
	
	public WebCacheRegion(WebCache parent,String cacheRoot,String regionID,String subdir,String fileExt){
		// An empty or null ID is rejected. fileExt must not be null.
		if ((regionID==null)||(regionID.length()==0))	 throw new RuntimeException("Empty cache region name.");		
		webCache=parent;
		requestList=new LinkedList<WebCacheRequest>();
		this.subdir=subdir;
		// The extension gets a leading dot: "jpg" becomes ".jpg", and an empty extension stays
		// empty.
		if (fileExt.length()>0)
			if (fileExt.charAt(0)!='.')			
				fileExt="."+fileExt;		
		this.fileExt=fileExt;
		this.regionID=regionID;
		this.cacheRoot = cacheRoot;
	}
	
	protected synchronized int addRequest(String url,Object key,WebCacheListener listener){		
		WebCacheRequest request=new WebCacheRequest(this, url, key, listener);		
		requestList.addLast(request);
		executeNextAndCleanup();
		return request.getID();		
	}
	
	/*
	 * Executes requests in DEFAULT state while the number of active requests is less than max,
	 * then removes finished requests from the list
	 */
	private synchronized void executeNextAndCleanup(){
		// req.execute() can finish on the same thread (cache hit or null URL) and call back into
		// requestCompleted or requestError. That re-enters this method under the same lock, and
		// the flag makes the inner call return. A listener may add requests from its callback, so
		// the list is walked by index and the added ones are executed in this pass too.
		if (findingNextToExecute) return;					
		findingNextToExecute=true;						
		try {
			//execute the requests if possible
			for (int i=0;i<requestList.size();i++){
				WebCacheRequest req=requestList.get(i);
				// The active count is recomputed for each request. With a limit of 4 and 2 executing,
				// at most 2 more DEFAULT requests start in this pass.
				if ((req.getState()==WebCacheRequest.DEFAULT)&&(getActiveRequestCount()<getMaxRemoteRequestsCount())){				
					req.execute();
				}									
			}
				
			//clean up all requests which had completed, stopped or failed
			int i=0;
			// Index loop, because removing inside a for-each would throw
			// ConcurrentModificationException.
			while(i<requestList.size()){			
				WebCacheRequest req=requestList.get(i);
				int state=req.getState();
				if ((state==WebCacheRequest.COMPLETED)||(state==WebCacheRequest.STOPPED)||(state==WebCacheRequest.ERROR))		
					requestList.remove(i);
				else
					i++;
			}		
		} finally {
			// Cleared even when a listener throws, so later calls still run the queue.
			findingNextToExecute=false;
		}
	}
	
	/**
	 * Returns concatenated absolute filename for the cached data.
	 * @param url URL of the cached data
	 * @return Full filename with path and extension
	 */
	public String getFullFileName(String url){		
		// The file name is the MD5 hex of the URL, so the same URL always maps to
		// cacheRoot/subdir/<md5><fileExt>.
		String fileName=DigestUtils.md5Hex(url);
		
		if (subdir!=null)
		if (!subdir.isEmpty())
			fileName=FilenameUtils.concat(subdir, fileName);
		
		return FilenameUtils.concat(cacheRoot, fileName)+fileExt;		
	}
	
	/**
	 * Returns the number of active requests in this region.
	 * @return Number of active requests in this region
	 */
	public synchronized int getActiveRequestCount(){
		int count=0;
		for (WebCacheRequest req:requestList)
			if (req.getState()==WebCacheRequest.EXECUTING) count++;
		
		return count;
	}
	
	public String getID(){
		return regionID;
	}
	
	public int getMaxRemoteRequestsCount(){
		return maxRemoteRequestsCount;
	}
	
	public void setMaxRemoteRequestsCount(int maxRemoteRequestsCount){
		//keep the max requests count within reasonable boundaries
		if (maxRemoteRequestsCount<1) maxRemoteRequestsCount=1; 
		// Clamped to 1..30: 0 becomes 1 and 50 becomes 30.
		if (maxRemoteRequestsCount>30) maxRemoteRequestsCount=30;
		
		this.maxRemoteRequestsCount=maxRemoteRequestsCount;
	}
	
	protected synchronized boolean isAborting(){
		return aborting;
	}
	
	protected synchronized void setAborting(boolean value){
		aborting=value;
	}
	
	/**
	 * Finds request by its ID
	 * @param requestID Request's ID
	 * @return Request if found. Otherwise, returns null.
	 */
	public synchronized WebCacheRequest find(int requestID){
		for (WebCacheRequest req:requestList)
			if (req.getID()==requestID) return req;
		
		return null;
	}
	
	/**
	 * Aborts all pending requests in this region
	 */
	public synchronized void abortAll(){
		// abort() fires no callback here, so stopped requests stay in the list until the next
		// executeNextAndCleanup.
		this.setAborting(true);
		for (WebCacheRequest req:requestList)
			req.abort();
		this.setAborting(false);
	}
	
	/**
	 * Returns number of all requests within region
	 * @return Number of all (active+pending) requests in this region
	 */
	public int getRequestsCount(){
		return requestList.size();
	}
	
	/***********************************************************************
	 * Methods called from WebCacheRequest
	 ***********************************************************************/
	/**
	 * Called from WebCacheRequest when the data has been downloaded    
	 * Tries to start the next request if possible.
	 */
	public synchronized void requestCompleted(WebCacheRequest request){
		// The listener is notified before cleanup, so the request is still listed and counted
		// during the callback.
		WebCacheListener listener=request.getListener();
		//fire an event to notify listener
		if (listener!=null)
			listener.onCacheEvent(new WebCacheEvent(webCache,WebCacheEvent.EVENT_COMPLETED,request.getKey(), request.getDownloadObject(), request.getCacheFile()));		
		
		executeNextAndCleanup();
	}
	
	/**
	 * No cleanup here; the request stays EXECUTING.
	 */
	public synchronized void requestDownloading(WebCacheRequest request){
		WebCacheListener listener=request.getListener();
		if (listener!=null)
			listener.onCacheEvent(new WebCacheEvent(webCache,WebCacheEvent.EVENT_DOWNLOADING,request.getKey()));
	}
	
	public synchronized void requestError(WebCacheRequest request){
		WebCacheListener listener=request.getListener();
		//fire an event to notify listener
		if (listener!=null)
			listener.onCacheEvent(new WebCacheEvent(webCache,WebCacheEvent.EVENT_FAILED,request.getKey()));		
		
		executeNextAndCleanup();
	}
	
	public synchronized void requestProgressed(WebCacheRequest request, float percent){
		WebCacheListener listener=request.getListener();
		if (listener!=null)			
			listener.onCacheEvent(new WebCacheEvent(webCache, request.getKey(),percent));		
	}
	
	/***********************************/
	/* Getters/setters                 */
	/***********************************/
	public boolean isUseKeepAliveConnection() {
		return useKeepAliveConnection;
	}

	public void setUseKeepAliveConnection(boolean useKeepAliveConnection) {
		this.useKeepAliveConnection = useKeepAliveConnection;
	}
}
