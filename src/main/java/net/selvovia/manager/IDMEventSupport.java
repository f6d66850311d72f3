/*
 * Callbacks that entities use to report additions, removals and changes to the manager, which
 * relays them to listeners.
 */
package net.selvovia.manager;

import net.selvovia.manager.model.DownloadEntity;

public interface IDMEventSupport {
	public abstract void downloadAdded(DownloadEntity ent);

	public abstract void downloadRemoved(DownloadEntity ent);

	public abstract void downloadChanged(DownloadEntity ent);
}
