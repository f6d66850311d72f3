package net.selvovia.manager.model;

import java.util.HashMap;
import java.util.Map;

import net.n3.nanoxml.IXMLSerializable;
import net.selvovia.manager.IDMEventSupport;

/**
 * Common base for single downloads and groups. Subclasses need a public no-argument constructor,
 * because registration and XML loading create instances by reflection.
 */
public abstract class DownloadEntity implements IXMLSerializable {
	
	/** The download is currently processing **/
	public static final int STATE_PROCESSING = 1;
		
	/** The download or a group of downloads is paused **/
	public static final int STATE_PAUSED = 2;

	/** The download or a group of downloads is queued **/
	public static final int STATE_QUEUED = 3;
	
	/** The download or a group of downloads is downloading **/
	public static final int STATE_DOWNLOADING = 4;

	/** The download or a group of downloads is completed **/
	public static final int STATE_COMPLETED = 5;
	
	/** The download has errors and cannot be downloaded **/
	public static final int STATE_ERROR = 6;

	/** The download is connecting to the server **/
	public static final int STATE_CONNECTING = 7;
	
	/**
	 * New entities start paused until a subclass reports otherwise.
	 */
	protected int state = STATE_PAUSED;
	/**
	 * Shared by every subclass. The throwaway instance made in registerEntityType also takes an
	 * ID.
	 */
	private static int entityIDCounter = 1;
	private String title = "";
	/**
	 * Maps each XML element name to one prototype instance. Loaders create new objects from the
	 * prototype's class, not from the prototype itself.
	 */
	protected static Map<String, DownloadEntity> entityTypes = new HashMap<String, DownloadEntity>();
	private IDMEventSupport eventSupport = null;
	protected DownloadGroup owner = null;
	protected DownloadGroup virtualParent = null;
	private int entityID;
	protected int indexBeforeRemove = -1;
	
	public abstract String getXmlElementName();
	
	/**
	 * Registers a class under its XML element name. A null, empty or already registered name
	 * throws IllegalArgumentException. If instantiation fails, the error is only printed and the
	 * class stays unregistered.
	 */
	public static void registerEntityType(Class<? extends DownloadEntity> entityClass) throws IllegalArgumentException {
		try {
			DownloadEntity entity = entityClass.newInstance();
			String xmlElemName = entity.getXmlElementName();
			if (xmlElemName == null || xmlElemName.isEmpty()) {
				throw new IllegalArgumentException("Unacceptable string identifier for entity of class " + entityClass.getName());
			}
			if (entityTypes.containsKey(xmlElemName)) {
				throw new IllegalArgumentException("Download entity type already registered: " + xmlElemName);
			}
			entityTypes.put(xmlElemName, entity);
		} catch (InstantiationException e) {
			System.err.println("Failed to instantiate download entity of class: " + entityClass.getName() + ". Check default constructor.");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public DownloadEntity() {
		this("");
	}

	public DownloadEntity(String title) {
		this.title = title;
		this.entityID = entityIDCounter++;
	}
	
	/**
	 * Inherits the virtual parent's event support on first use and keeps it. A later change of
	 * parent is not picked up until setEventSupport is called again.
	 */
	public IDMEventSupport getEventSupport() {
		if (this.eventSupport == null && this.virtualParent != null) {
			this.eventSupport = this.virtualParent.getEventSupport();
		}
		return this.eventSupport;
	}

	public void setEventSupport(IDMEventSupport eventSupport) {
		this.eventSupport = eventSupport;
	}

	public DownloadGroup getOwner() {
		return owner;
	}

	public DownloadGroup getVirtualParent() {
		return virtualParent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getID() {
		return entityID;
	}
	
	/**
	 * Fires for this entity and then for its virtual parent, through the same support object.
	 */
	protected void notifyDownloadChanged() {
		IDMEventSupport support = getEventSupport();
		if (support != null) {
			support.downloadChanged(this);
			support.downloadChanged(this.virtualParent);
		}
	}
	
	public String toString() {
		return title;
	}
	
	/**
	 * After removal, until the entity is attached again, this still reports the position the
	 * entity held in its owner's own list. An entity that was never attached returns -1.
	 */
	public int indexOf() {
		if (indexBeforeRemove >= 0 && virtualParent == null) {
			return indexBeforeRemove;
		}
		return virtualParent != null ? virtualParent.indexOf(this) : - 1;
	}
	
	/**
	 * Retrieves state of the download
	 * @return One of STATE_* constants
	 */
	public int getState() {
		return state;
	}
	
	public String getErrorText() {
		return "Unspecified error";
	}

	protected void setState(int state) {
		this.state = state;
	}

	public void setCompleted() {
	}

	/**
	 * Is this entity holding other entities?
	 * @return true for container, false otherwise
	 */
	public abstract boolean isContainer();
	/**
	 * Start the download
	 */
	public abstract void start();
	
	/**
	 * Stop the download
	 */
	public abstract void stop();
	
	/**
	 * Return downloaded size in number of bytes
	 * @return Downloaded size in bytes
	 */
	public abstract long getDownloadedSize();
	
	/**
	 * Return current speed of the download in bytes per second
	 * @return Current download speed in bytes per second
	 */
	public abstract long getSpeed();
	
	/**
	 * Get total size of the download in bytes
	 * @return Total download size in bytes
	 */
	public abstract long getSize();
	
	/**
	 * Return estimated time to finish the download. Current access speed used for the calculations
	 * @return Estimated time to finish the download in seconds
	 */
	public abstract long getEstimatedTime();

	/**
	 * Return time elapsed from the beginning of the download
	 * @return Elapsed download time in seconds
	 */
	public abstract long getElapsedTime();
	
	/**
	 * Calculate progress in percents for download
	 * @return Returns percent of download accomplished in integer from range 0..100
	 */
	public int getProgress() {
		// We should also support downloads of unlimited size (where getSize() returns 0)
		if (getSize() <= 0) {
			return 0;
		}
		// Flooring means 100 is reached only when fully downloaded. For example, 999 of 1000 bytes
		// gives 99.9, which floors to 99; 250 of 1000 gives 25.
		float percent = (float) Math.floor(((float)getDownloadedSize()) / getSize() * 100.0f);
		return Math.round(percent);
	}
	
	/**
	 * Returns path to download target (directory for DownloadGroup and file location for DownloadInfo)
	 * @return Target path as a string (may be empty string, but not null)
	 */
	public String getTargetPath() {
		return "";
	}

	/**
	 * Get date of the download in arbitrary UNIX-like time format
	 * @return Download date, or -1 if unknown
	 */
	public long getDate() {
		return -1;
	}

	/**
	 * Registers download object as enqueued in the download queue.
	 * Default implementation does nothing.
	 */
	public void enqueue() {
	}

	public boolean isActive() {
		return false;
	}

	public boolean isStopped() {
		return !isActive();
	}

}
