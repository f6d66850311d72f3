package com.fenvetor.webcache;

import java.util.EventListener;

/**
 * Interface of a class which receives events from the WebCache. 
 */
public interface WebCacheListener extends EventListener
{
	/**
	 * Called from synchronized WebCacheRegion methods, so the region stays locked for the whole
	 * call.
	 */
	public void onCacheEvent(WebCacheEvent evt);
}
