package net.selvovia.manager;

import java.util.EventListener;

/**
 * Download Manager events listener interface.
 * 
 * @see DownloadManager
 * @see DownloadEntity
 */
public interface DownloadManagerListener extends EventListener {
	/**
	 * Event when downloads were added to the download manager, removed, or
	 * grouped
	 * 
	 * @param event - Download Manager event class.
	 * 
	 * @see DownloadManagerEvent
	 */
	public void downloadListChanged(DownloadManagerEvent event);

	/**
	 * Event when new item was added to download manager.
	 * 
	 * @param event - Download Manager event class.
	 * 
	 * @see DownloadManagerEvent
	 */
	public void downloadAdded(DownloadManagerEvent event);

	/**
	 * Event when an item was removed from download manager.
	 * 
	 * @param event - Download Manager event class.
	 * 
	 * @see DownloadManagerEvent
	 */
	public void downloadRemoved(DownloadManagerEvent event);

	/**
	 * Event when an item was changed in download manager. An item changed when
	 * status, pecentage, script executing changed.
	 * 
	 * @param event - Download Manager event class.
	 * 
	 * @see DownloadManagerEvent
	 */
	public void downloadChanged(DownloadManagerEvent event);

	/**
	 * Event when the download list was loaded from the download list file.
	 * 
	 * @param event - Download Manager event class.
	 */
	public void downloadListLoaded(DownloadManagerEvent event);
}
