/*
 * Carries the entity that a download manager event concerns, with its virtual parent group and
 * index as they were when the event was built.
 */
package net.selvovia.manager;

import java.util.EventObject;

import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;

public class DownloadManagerEvent extends EventObject {
	private DownloadEntity entity = null; // Download entity
	private DownloadGroup entityParent = null; // Download entity parent
												// (virtual). Must check to null
	private int entityIndex = -1; // Download entity index

	/**
	 * List-wide events, such as loading the list, leave entity and parent null and index at -1.
	 */
	public DownloadManagerEvent(Object source) {
		super(source);
	}

	public DownloadManagerEvent(Object source, DownloadEntity entity) {
		// Reads parent and index from the entity now, so DownloadManager.remove passes them
		// explicitly, taking them before the entity is removed.
		this(source, entity, entity.getVirtualParent(), entity.indexOf());
	}

	public DownloadManagerEvent(Object source, DownloadEntity entity,
			DownloadGroup entityParent, int entityIndex) {
		super(source);
		this.entity = entity;
		this.entityParent = entityParent;
		this.entityIndex = entityIndex;
	}

	public DownloadEntity getEntity() {
		return entity;
	}

	public DownloadGroup getEntityParent() {
		return entityParent;
	}

	public int getEntityIndex() {
		return entityIndex;
	}
}
