package net.selvovia.manager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLUtils;
import net.n3.nanoxml.XMLWriter;
import net.selvovia.download.Download;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;
import net.selvovia.manager.model.DownloadInfo;

/**
 * Download Manager class
 * 
 * @see DownloadGroup
 * @see DownloadInfo
 */
public class DownloadManager {
	private String configFileName = ""; // download list file name
	/**
	 * Nesting counter for lockConfigSave/unlockConfigSave. saveDownloadList does nothing while it
	 * is above zero, and unlocking never takes it below zero.
	 */
	private int configSaveLock = 0; // can increment/decrement
	/**
	 * The setter keeps this between 1 and 20.
	 */
	private int maxActiveDownloads = 1; // maximum active downloads count

	/**
	 * Set by stopAll. While it is true, a download going inactive does not start queued entries.
	 * It is cleared once every entity is paused, completed or in error.
	 */
	private boolean stoppingAll = false; // Is stopping all downloads

	private DownloadManagerSupport dmSupport = new DownloadManagerSupport(); // Support
																				// class
																				// for
																				// download
																				// manager
																				// events

	private DMEventSupport eventSupport = new DMEventSupport(this); // Support
																	// class
																	// for
																	// download
																	// entity
																	// events

	private DownloadGroup rootGroup = new DownloadGroup(eventSupport); // Main
																		// container
																		// of
																		// all
																		// downloads.
																		// Every
																		// download
																		// entity
																		// is
																		// Owned
																		// by
																		// thie
																		// group

	private boolean batchOperation = false; // In batch operation such as
												// remove

	private static Class<? extends Download> downloadClass = null; // The class
																	// that
																	// extends
																	// Download
																	// class. It
																	// is used to
																	// create a
																	// new
																	// object
																	// using
																	// createDownload()
																	// static
																	// function.
																	// If this
																	// class
																	// variable
																	// is null,
																	// the normal
																	// Download
																	// is used

	static {
		// register default group and info entity classes
		try {
			// A failed registration is only printed, so class initialisation still completes.
			DownloadEntity.registerEntityType(DownloadGroup.class);
			DownloadEntity.registerEntityType(DownloadInfo.class);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the download class to create it using new. The class that
	 * extends the net.selvovia.download.Download class.
	 * 
	 * @param clazz
	 *            the class that is derived from Download
	 */
	public static void setDownloadClass(Class<? extends Download> clazz) {
		downloadClass = clazz;
	}

	/**
	 * Creates a new instance of default or derived Download class
	 * 
	 * @return new instance of a class.
	 */
	public static Download createDownload() {
		// Returns null when the registered class cannot be instantiated. Class.newInstance needs
		// an accessible no-argument constructor.
		if (downloadClass == null) {
			return new Download();

		} else {
			try {
				return downloadClass.newInstance();

			} catch (InstantiationException e) {
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected DownloadManagerSupport getDMSupport() {
		return dmSupport;
	}

	/**
	 * @return the maxActiveDownloads
	 */
	public int getMaxActiveDownloads() {
		return maxActiveDownloads;
	}

	public void setMaxActiveDownloads(int downloadsCount) {
		// Out-of-range values are clamped rather than rejected: 0 becomes 1 and 50 becomes 20.
		if (downloadsCount < 1)
			downloadsCount = 1;
		if (downloadsCount > 20)
			downloadsCount = 20;

		maxActiveDownloads = downloadsCount;
	}

	public synchronized int getDownloadingCount() {
		int count = 0;
		// Walks every entity in the flat listing of the root group, not just its direct children.
		for (int i = 0; i < rootGroup.getCountFlat(); i++) {
			DownloadEntity ent = rootGroup.getFlat(i);
			// queued entities are not counted as downloading
			if (ent.isActive() && ent.getState() != DownloadEntity.STATE_QUEUED) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Is all downloads in pause, finish or error state
	 * 
	 * @return true if downloads is in referenced state.
	 */
	private synchronized boolean isAllStopped() {
		int count = 0;

		for (int i = 0; i < rootGroup.getCountFlat(); i++) {
			DownloadEntity ent = rootGroup.getFlat(i);
			int state = ent.getState();
			if (state == DownloadEntity.STATE_COMPLETED
					|| state == DownloadEntity.STATE_ERROR
					|| state == DownloadEntity.STATE_PAUSED) {
				++count;
			}
		}

		// An empty list counts as all stopped, because 0 == 0.
		return count == rootGroup.getCountFlat();
	}

	/**
	 * Start all downloads in download list
	 * 
	 * @param startCompleted
	 *            Set true to start finished downloads also
	 */
	public synchronized void startAll(boolean startCompleted) {
		start(rootGroup, startCompleted);
	}

	/**
	 * Lock config save operation to prevent saving to download list.
	 */
	protected void lockConfigSave() {
		configSaveLock++;
	}

	/**
	 * Unlock config save operation.
	 */
	protected void unlockConfigSave() {
		if (configSaveLock > 0)
			configSaveLock--;
	}

	/**
	 * Starts queued DownloadInfo entries in flat order until the limit is reached. With a limit of
	 * 3 and 1 active, at most 2 are started.
	 */
	private synchronized void startNextQueued() {
		int activeCount = getDownloadingCount();
		if (activeCount >= maxActiveDownloads)
			return;

		for (int i = 0; i < rootGroup.getCountFlat(); i++) {
			DownloadEntity ent = rootGroup.getFlat(i);
			// Groups are never started from here, even when they are queued. activeCount is
			// incremented locally instead of being recounted after each start.
			if (activeCount < maxActiveDownloads
					&& ent.getState() == DownloadEntity.STATE_QUEUED
					&& (ent instanceof DownloadInfo)) {
				ent.start();
				++activeCount;
			}
		}
	}

	/**
	 * Stop all downloads
	 * 
	 * @see DownloadGroup#stop()
	 */
	public synchronized void stopAll() {
		stoppingAll = true;

		stop(rootGroup);
		// With nothing left running (or nothing running at all), no change event clears the flag.
		if (isAllStopped())
			stoppingAll = false;
	}

	/**
	 * Add listener to receive events from Download Manager
	 * 
	 * @param listener
	 *            - listener class that implements DownloadManagerListener.
	 * 
	 * @see DownloadManagerListener
	 */
	public void addDownloadManagerListener(DownloadManagerListener listener) {
		dmSupport.addDownloadManagerListener(listener);
	}

	/**
	 * Remove listener from Download Manager
	 * 
	 * @param listener
	 *            - listener class that implements DownloadManagerListener.
	 * 
	 * @see DownloadManagerListener
	 */
	public void removeDownloadManagerListener(DownloadManagerListener listener) {
		dmSupport.removeDownloadManagerListener(listener);
	}

	/**
	 * Add new download to download list
	 * 
	 * @param dlInfo
	 *            - download info entity
	 * @return Download ID
	 */
	public int addDownload(DownloadInfo dlInfo) {
		return addDownload(dlInfo, null);
	}

	/**
	 * Add new download to specified download group
	 * 
	 * @param ownerGroup
	 *            - download group to add dlInfo item
	 * @param dlInfo
	 *            - download info entity
	 * @return Download ID
	 */
	public int addDownload(DownloadInfo dlInfo, DownloadGroup ownerGroup) {
		if (ownerGroup == null) {
			rootGroup.add(dlInfo);
		} else {
			ownerGroup.add(dlInfo);
		}

		dmSupport.fireDownloadAdded(new DownloadManagerEvent(this, dlInfo));
		saveDownloadList();

		return dlInfo.getID();
	}

	/**
	 * Add new download to download list
	 * 
	 * @param url
	 *            Download location
	 * @param output
	 *            Output file name with path
	 * @param title
	 *            Title of the download
	 * @return Download ID
	 */
	public int addDownload(String url, File output, String title) {
		return addDownload(url, output, null, title);
	}

	/**
	 * Add new download to specified download group
	 * 
	 * @param url
	 *            Download location
	 * @param output
	 *            Output file name with path
	 * @param dlGrp
	 *            Download group to add new download
	 * @param title
	 *            Title of the downloads
	 * @return Download ID
	 */
	public int addDownload(String url, File output, DownloadGroup dlGrp, String title) {
		DownloadInfo dlInfo = new DownloadInfo(url, output, title);

		if (dlGrp == null) {
			rootGroup.add(dlInfo);
		} else {
			dlGrp.add(dlInfo);
		}

		dmSupport.fireDownloadAdded(new DownloadManagerEvent(this, dlInfo));
		saveDownloadList();

		return dlInfo.getID();
	}

	/**
	 * Add a group into root folder of DownloadManager
	 * 
	 * @param group
	 *            - download group entity to add into root group.
	 * @return The added download group
	 */
	public DownloadGroup addDownloadGroup(DownloadGroup group) {
		// Set same downloadmanager event support
		group.setEventSupport(eventSupport);

		rootGroup.add(group);

		dmSupport.fireDownloadAdded(new DownloadManagerEvent(this, group));
		saveDownloadList();

		return group;
	}

	/**
	 * Add a group into root folder of DownloadManager
	 * 
	 * @param title
	 *            - download group title
	 * @return New added download group
	 */
	public DownloadGroup addDownloadGroup(String title) {
		DownloadGroup dlGrp = new DownloadGroup(eventSupport, title);

		rootGroup.add(dlGrp);

		dmSupport.fireDownloadAdded(new DownloadManagerEvent(this, dlGrp));
		saveDownloadList();

		return dlGrp;
	}

	/**
	 * Remove a download entity
	 * 
	 * @param entity
	 *            - download entity to be removed
	 * 
	 * @see DownloadGroup#remove(DownloadEntity)
	 */
	public synchronized void remove(DownloadEntity entity) {
		// The root group can never be removed.
		if (entity == null || entity == rootGroup)
			return;
		// Parent and index are read before removal, so the removed event reports the position the
		// entity had. A negative index means no removed event is fired.
		DownloadGroup entityParent = entity.getVirtualParent();
		DownloadGroup entityOwner = entity.getOwner();
		int entityIndex = entity.indexOf();

		entityOwner.remove(entity);
		entity.stop();

		if (entityIndex >= 0)
			dmSupport.fireDownloadRemoved(new DownloadManagerEvent(this,
					entity, entityParent, entityIndex));

		// If entity group was added into root group and
		// there are no more items in it, remove the group too
		if (entityOwner.getCount() == 0 && entityOwner != rootGroup) {
			// Recurses, so a chain of groups emptied by this removal is removed bottom-up. It
			// stops at the root.
			remove(entityOwner);
		}

		// During a batch removal the save is deferred to the end of the batch.
		if (!batchOperation) {
			saveDownloadList();
		}

		// After removing a download, there is a place to run a new download
		startNextQueued();
	}

	public synchronized void remove(DownloadEntity[] entList) {
		// An empty array returns without saving or starting anything.
		if (entList.length == 0)
			return;

		// Suppresses per-item saves so the list file is written only once, after the loop.
		batchOperation = true;

		for (DownloadEntity ent : entList) {
			// Get last parent root group
			DownloadGroup ownerGrp = ent.getOwner();
			// Walks up the owner chain. An entity whose chain ends in null instead of the root is
			// skipped. This covers a listed entity that an earlier removal in this loop has
			// already detached, such as an emptied group.
			while (ownerGrp != rootGroup && ownerGrp != null) {
				ownerGrp = ownerGrp.getOwner();
			}

			// Remove
			if (ownerGrp != null) {
				remove(ent);
			}
		}

		batchOperation = false;
		saveDownloadList();

		// After removing a download, there is a place to run a new download
		startNextQueued();
	}

	/**
	 * Start a download entity. If entity is container,the children entities will
	 * be started. Active and finished downloads will be ignored.
	 * 
	 * @param ent
	 *            The download entity
	 * @param startCompleted
	 *            Also start a completed download
	 */
	public synchronized void start(DownloadEntity ent, boolean startCompleted) {
		if (ent == null)
			return;

		if (!ent.isContainer()) {
			// The count is taken again for each leaf. Starting a group therefore fills the free
			// slots and enqueues the rest once the count reaches the limit.
			int active = getDownloadingCount();
			if (!ent.isActive()) {
				// A completed download is skipped unless startCompleted is set.
				if (startCompleted || ent.getState() != DownloadEntity.STATE_COMPLETED) {
					if (active < maxActiveDownloads) {
						// no active objects - not active group too so start
						ent.start();
					} else {
						// Download queque
						ent.enqueue();
					}
				}
			}

		} else { // Group
			DownloadGroup grp = (DownloadGroup) ent;

			for (int i = 0; i < grp.getCount(); i++) {
				start(grp.get(i), startCompleted);
			}
		}
	}

	/**
	 * Stop a download entity. If entity is container,the children entities will
	 * be stopped. Paused, failed and finished downloads will be ignored.
	 * 
	 * @param ent
	 *            The download entity
	 */
	public synchronized void stop(DownloadEntity ent) {
		if (ent == null)
			return;

		if (!ent.isContainer()) {
			// Completed, error and paused are the same set that isAllStopped treats as stopped.
			if (ent.getState() != DownloadEntity.STATE_COMPLETED
					&& ent.getState() != DownloadEntity.STATE_ERROR
					&& ent.getState() != DownloadEntity.STATE_PAUSED) {
				ent.stop();
			}
		} else {
			DownloadGroup grp = (DownloadGroup) ent;

			for (int i = 0; i < grp.getCount(); i++) {
				stop(grp.get(i));
			}
		}
	}

	protected IDMEventSupport getEventSupport() {
		return eventSupport;
	}

	public DownloadGroup getRootGroup() {
		return rootGroup;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}

	public class Stats {
		public int activeCount = 0;
		public int pausedCount = 0;
		public int queuedCount = 0;
		public int errorsCount = 0;
		public int completedCount = 0;
		public int processingCount = 0;

		/**
		 * A snapshot of counts taken by getStats. Entities in a state outside those switched on
		 * are counted nowhere, so the fields can sum to less than the entity count.
		 */
		public Stats(int active, int paused, int queued, int errors,
				int completed, int processing) {
			activeCount = active;
			pausedCount = paused;
			queuedCount = queued;
			errorsCount = errors;
			completedCount = completed;
			processingCount = processing;
		}
	}

	/**
	 * Get statistics of download list.
	 * 
	 * @return Returns download manager stats class
	 */
	public synchronized Stats getStats() {
		int active = 0;
		int paused = 0;
		int queued = 0;
		int errors = 0;
		int completed = 0;
		int processing = 0;

		int count = rootGroup.getCountFlat();
		for (int i = 0; i < count; i++) {
			DownloadEntity ent = rootGroup.getFlat(i);

			switch (ent.getState()) {
			// Downloading and connecting are both reported as active.
			case DownloadEntity.STATE_DOWNLOADING:
			case DownloadEntity.STATE_CONNECTING:
				active++;
				break;

			case DownloadEntity.STATE_ERROR:
				errors++;
				break;

			case DownloadEntity.STATE_PAUSED:
				paused++;
				break;

			case DownloadEntity.STATE_COMPLETED:
				completed++;
				break;

			case DownloadEntity.STATE_PROCESSING:
				processing++;
				break;

			case DownloadEntity.STATE_QUEUED:
				queued++;
				break;
			}
		}

		return new Stats(active, paused, queued, errors, completed, processing);
	}

	/**
	 * Save all items from root group to download list file.
	 */
	public synchronized void saveDownloadList() {
		// While saving is locked, changes are not written and no later save is scheduled.
		if (configSaveLock > 0)
			return;

		try (Writer fileWriter = new FileWriter(configFileName)) {
			// Rewrites the whole file from the root group. Write errors are only printed.
			XMLWriter writer = new XMLWriter(fileWriter);

			IXMLElement elem = new XMLElement("downloads");
			rootGroup.saveToXML(elem);

			writer.write(elem, true);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Load items from download list file to root group.
	 */
	public synchronized void loadDownloadList() {
		try {
			// A missing or unreadable file is ignored and leaves the current list as it was. The
			// loaded event is fired only after a successful parse and load.
			IXMLElement rootElem = XMLUtils.parseXmlFile(configFileName);
			rootGroup.loadFromXML(rootElem);

			dmSupport.fireDownloadListLoaded(new DownloadManagerEvent(this));

		} catch (IOException e) {
			// ignore if file not found exception
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives entity-level notifications from the groups and forwards them to manager listeners.
	 * It also advances the download queue.
	 */
	private class DMEventSupport implements IDMEventSupport {
		private DownloadManager dm = null;

		public DMEventSupport(DownloadManager mgr) {
			dm = mgr;
		}

		@Override
		public void downloadAdded(DownloadEntity ent) {
			dm.dmSupport.fireDownloadAdded(new DownloadManagerEvent(dm, ent));
		}

		@Override
		public void downloadRemoved(DownloadEntity ent) {
			dm.dmSupport
					.fireDownloadRemoved(new DownloadManagerEvent(dm, ent));
			// A removed entity may free an active slot.
			startNextQueued();
		}

		@Override
		public void downloadChanged(DownloadEntity ent) {
			dm.dmSupport
					.fireDownloadChanged(new DownloadManagerEvent(dm, ent));

			// An entity becoming inactive frees a slot. Queued entries stay queued while stopAll
			// is in progress, so stopping does not start them.
			if (!stoppingAll && !ent.isActive()) {
				startNextQueued();
			}

			// The flag stays set until every entity has reached a stopped state.
			if (stoppingAll && dm.isAllStopped()) {
				stoppingAll = false;
			}
		}
	};
}
