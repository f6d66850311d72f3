/*
 * Holds an ordered tree of download entities and reports size, speed, timing and state computed
 * from its direct children, with nested groups adding their own recursive results. Each child has
 * an owner, the group whose list holds it, and a virtual parent, the group that presents it. The
 * virtual parent is normally the owner, but a group in flat-list mode presents every leaf beneath
 * it as one list, and its descendants are rewired to point at it. A cached leaf list is rebuilt
 * lazily once modified() has marked this group or any descendant dirty. Groups load and save their
 * children through the entity type registry, which is keyed by XML element name.
 */
package net.selvovia.manager.model;

import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.selvovia.download.Download;
import net.selvovia.manager.IDMEventSupport;

public class DownloadGroup extends DownloadEntity {
	private static final String ENTITY_XML_IDENTIFIER = "group";	
	/**
	 * Owned children in insertion order; the aggregate methods below walk only this list.
	 */
	private Vector<DownloadEntity> entities = new Vector<DownloadEntity>();
	/**
	 * Cache of every leaf descendant in depth-first order, created on first use and rebuilt by
	 * getFlatList only while modified is set.
	 */
	private Vector<DownloadEntity> flatList = null;
	private boolean modified = false;
	/**
	 * When true, get, getCount and indexOf address the flattened leaf list instead of the owned
	 * list.
	 */
	private boolean flatListMode = false;
	private String targetPath = "";
	
	@Override
	public String getXmlElementName() {
		return ENTITY_XML_IDENTIFIER;
	}

	public DownloadGroup() {
		this(null);
	}
	
	public DownloadGroup(IDMEventSupport dmSupport) {
		this(dmSupport, "My downloads");
	}
	
	public DownloadGroup(IDMEventSupport eventSupport, String title) {
		super(title);
		setEventSupport(eventSupport);
	}
	
	@Override
	public boolean isContainer() {
		return true;
	}
	
	/**
	 * Marks this group and, through the owner chain, every ancestor dirty, so a change deep in the
	 * tree also invalidates flat lists cached higher up.
	 */
	protected void modified() {
		modified = true;
		if (owner != null) {
			owner.modified();
		}
	}
	
	/**
	 * Depth-first: a nested group's leaves are appended in place of the group itself, so groups
	 * never appear in the flat list.
	 */
	private void fillFlatList(Vector<DownloadEntity> list) {
		for (DownloadEntity ent : entities) {
			if (ent.isContainer()) {
				((DownloadGroup)ent).fillFlatList(list);
			} else {
				list.add(ent);
			}
		}
	}
	
	protected Vector<DownloadEntity> getFlatList() {
		// Rebuilds into the same Vector instance rather than a new one, and clears the dirty flag
		// only after the rebuild.
		if (modified || flatList == null) {
			if (flatList == null) {
				flatList = new Vector<DownloadEntity>();
			}
			flatList.clear();
			fillFlatList(flatList);
			modified = false;
		}
		return flatList;
	}
	
	@Override
	public void setEventSupport(IDMEventSupport eventSupport) {
		super.setEventSupport(eventSupport);
		// Child groups run this same override, so one call reaches the whole subtree.
		for (DownloadEntity entity : entities) {
			entity.setEventSupport(eventSupport);
		}
	}
	
	/**
	 * getCount, get and indexOf follow the current mode, while the Flat and Owned variants ignore
	 * it.
	 */
	public int getCount() {
		return flatListMode ? getFlatList().size() : entities.size();
	}
	
	public int getCountFlat() {
		return getFlatList().size();
	}
	
	public int getCountOwned() {
		return entities.size();
	}

	public DownloadEntity get(int index) {
		return flatListMode ? getFlatList().get(index) : entities.get(index);
	}
	
	public DownloadEntity getFlat(int index) {
		return getFlatList().get(index);
	}
	
	public DownloadEntity getOwned(int index) {
		return entities.get(index);
	}
	
	public int indexOf(DownloadEntity entity) {
		return flatListMode ? getFlatList().indexOf(entity) : entities.indexOf(entity);
	}

	public int indexOfFlat(DownloadEntity entity) {
		return getFlatList().indexOf(entity);
	}

	public int indexOfOwned(DownloadEntity entity) {
		return entities.indexOf(entity);
	}
	
	/**
	 * A group is always presented by the group that holds it. A leaf goes to the nearest group in
	 * flat mode, starting with this one and walking up the owners. For example, a leaf added to
	 * non-flat group B whose owner A is flat gets A; with no flat ancestor it stays with this
	 * group.
	 */
	private DownloadGroup getParentForCurrentMode(DownloadEntity dl) {
		DownloadGroup dlParent = this;
		if (!dl.isContainer()) {
			DownloadGroup grp = this;
			while (grp != null && !grp.isFlatListMode()) {
				grp = grp.getOwner();
			}
			if (grp != null) {
				dlParent = grp;
			}
		}
		return dlParent;
	}

	private void setNewEntityVirtualParent(DownloadEntity dl) {
		dl.virtualParent = getParentForCurrentMode(dl);
		// A new child group gets this group as its virtual parent, and in flat mode its whole
		// subtree is pointed at this group as well.
		if (flatListMode && dl instanceof DownloadGroup) {
			((DownloadGroup) dl).setChildrenVirtualParent(dl.virtualParent);
		}
	}
	
	public int add(DownloadEntity dl) {
		dl.owner = this;
		setNewEntityVirtualParent(dl);
		entities.add(dl);
		modified();
		// Returns the position in the owned list, whatever the mode.
		return entities.size() - 1;
	}
	
	public void insert(DownloadEntity dl, int index) {
		dl.owner = this;
		setNewEntityVirtualParent(dl);
		// The index is a position in the owned list; insertElementAt throws
		// ArrayIndexOutOfBoundsException when it exceeds the list size.
		entities.insertElementAt(dl, index);
		modified();
	}
	
	public void remove(int index) {
		// Detaches by position only; the entity's owner, virtual parent and event support are left
		// as they were, unlike in remove(DownloadEntity).
		entities.remove(index);
		modified();
	}
	
	public void remove(DownloadEntity entity) {
		int index = entities.indexOf(entity);
		if (index < 0) {
			return;
		}
		// Saved before detaching so that DownloadEntity.indexOf can still report the former
		// owned-list position once virtualParent is null.
		entity.indexBeforeRemove = index;
		entities.remove(index);
		entity.virtualParent = null;
		entity.owner = null;
		// On a group this also clears support throughout its subtree, through the overridden
		// setEventSupport.
		entity.setEventSupport(null);
		modified();
	}
	
	@Override
	public void start() {
		for (DownloadEntity ent : entities) {
			ent.start();
		}
	}

	@Override
	public void stop() {
		for (DownloadEntity ent : entities) {
			ent.stop();
		}
	}

	@Override
	public long getDownloadedSize() {
		long totalSize = 0;
		for (DownloadEntity ent : entities) {
			totalSize += ent.getDownloadedSize();
		}
		return totalSize;
	}
	
	@Override
	public long getSize() {
		long size = 0;
		for (DownloadEntity ent : entities) {
			size += ent.getSize();
		}
		return size;
	}

	@Override
	public int getState() {
		// Any downloading child returns at once; otherwise all-completed wins, then connecting,
		// queued, error and finally paused. For example, children that are completed, error and
		// paused give STATE_ERROR. Values outside these cases, such as -1, count toward total
		// only, so they keep the group from reporting completed.
		int paused = 0, queued = 0, completed = 0, connecting = 0, error = 0;
		int total = entities.size();
		for (DownloadEntity ent : entities) {
			switch (ent.getState()) {
			case STATE_PAUSED:
				++paused;
				break;
			case STATE_QUEUED:
				++queued;
				break;
			case STATE_COMPLETED:
				++completed;
				break;
			case STATE_DOWNLOADING:
				return STATE_DOWNLOADING; // Transition states gets overall state
			case STATE_ERROR:
				++error;
				break;
			case STATE_CONNECTING:
				++connecting;
				break;
			}
		}
		// An empty group has completed == total == 0 and so reports STATE_COMPLETED.
		if (completed == total) {
			return STATE_COMPLETED;
		}
		if (connecting > 0) {
			return STATE_CONNECTING;
		}
		if (queued > 0) {
			return STATE_QUEUED;
		}
		if (error > 0) {
			return STATE_ERROR;
		}
		return STATE_PAUSED;
	}

	@Override
	public long getSpeed() {
		long bytesPerSec = 0;
		for (DownloadEntity ent : entities) {
			bytesPerSec += ent.getSpeed();
		}
		return bytesPerSec;
	}

	@Override
	public boolean isActive() {
		for (DownloadEntity ent : entities) {
			if (ent.isActive()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isStopped() {
		// True as soon as any one child is stopped; an empty group is neither active nor stopped.
		for (DownloadEntity ent : entities) {
			if (ent.isStopped()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getEstimatedTime() {
		// Uses the summed speed: size 1000, downloaded 400 and speed 200 bytes/s give 600 / 200 =
		// 3 seconds. Zero speed returns 0 instead of dividing.
		float speed = getSpeed();
		if (speed == 0.0f) {
			return 0;
		}
		float secs = (getSize() - getDownloadedSize()) / speed;
		return Math.round(secs);
	}

	@Override
	public long getElapsedTime() {
		long time = 0;
		for (DownloadEntity ent : entities) {
			// Takes the longest child elapsed time, not the sum.
			time = Math.max(time, ent.getElapsedTime());
		}
		return time;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String groupPath) {
		this.targetPath = groupPath;
	}

	public void enqueue() {
	}

	public boolean isFlatListMode() {
		return flatListMode;
	}

	protected void setChildrenVirtualParent(DownloadGroup parent) {
		for (DownloadEntity ent : entities) {
			if (ent instanceof DownloadGroup) {
				((DownloadGroup)ent).setChildrenVirtualParent(parent);
			}
			ent.virtualParent = parent;
		}
	}

	/**
	 * Children are restored before their own pointer is reset. Each child group goes back to this
	 * group, and a leaf to the nearest flat-mode ancestor, searched from this group, whose own
	 * flag is already cleared.
	 */
	protected void restoreParents() {
		for (DownloadEntity ent : entities) {
			if (ent instanceof DownloadGroup) {
				((DownloadGroup)ent).restoreParents();
			}
			ent.virtualParent = getParentForCurrentMode(ent);
		}
	}

	/**
	 * Switching modes rewires the virtual parent of every descendant. Leaving flat mode restores
	 * each one to its owner, or a leaf to the nearest ancestor still in flat mode.
	 */
	public void setFlatListMode(boolean flatListMode) {
		if (this.flatListMode == flatListMode) {
			return;
		}
		this.flatListMode = flatListMode;
		modified();
		if (flatListMode) {
			// Every descendant, groups included, now points at this group.
			this.setChildrenVirtualParent(this);
		} else {
			this.restoreParents();
		}
	}

	/**
	 * Find DownloadInfo representing specified instance of Download in group hierarchy
	 * @param object Download object used within this group
	 * @return DownloadInfo representing the specified Download instance
	 */
	public DownloadInfo find(Download object) {
		// Depth-first search by identity of the Download object; returns the first match in child
		// order, or null when there is none.
		for (DownloadEntity ent : entities) {
			if (ent instanceof DownloadInfo) {
				if (((DownloadInfo)ent).getDownloadObject() == object) {
					return (DownloadInfo) ent;
				}
			} else if (ent instanceof DownloadGroup) {
				DownloadInfo result = ((DownloadGroup)ent).find(object);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	@Override
	public boolean loadFromXML(IXMLElement elem) {
		if (elem == null) {
			return false;
		}
		String title = elem.getChildContent("title", "");
		// The title is set even when the method then returns false for a missing items element.
		setTitle(title.equals("") ? "Unknown title" : title);
		
		IXMLElement itemsElem = elem.getFirstChildNamed("items");
		if (itemsElem == null) {
			return false;
		}
		Vector<IXMLElement> itemsList = itemsElem.getChildren();
		int counter = 0;
		for (IXMLElement itemElem : itemsList) {
			String itemName = itemElem.getName();
			if (!entityTypes.containsKey(itemName)) {
				continue;
			}
			// The registered instance serves only as a prototype; a fresh instance of its class is
			// created for each element.
			Class<? extends DownloadEntity> itemClass = entityTypes.get(itemName).getClass();
			try {
				DownloadEntity entity = itemClass.newInstance();
				// Elements that fail to load are dropped, and loaded ones go through add, which
				// gives them this group as owner and a virtual parent for the current mode.
				if (entity.loadFromXML(itemElem)) {
					add(entity);
					counter++;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		modified();
		// True only if at least one child loaded, so a group saved with no children fails to load.
		return counter != 0;
	}

	@Override
	public boolean saveToXML(IXMLElement elem) {
		IXMLElement titleElem = elem.appendElement("title");
		titleElem.setContent(getTitle());
		// Each child is written under its own element name, the key loadFromXML looks up in the
		// registry; an empty group writes no items element.
		if (entities.size() > 0) {
			IXMLElement itemsElem = elem.appendElement("items");
			for (DownloadEntity ent : entities) {
				String name = ent.getXmlElementName();
				IXMLElement itemElem = itemsElem.appendElement(name);
				ent.saveToXML(itemElem);
			}
		}
		return true;
	}
}
