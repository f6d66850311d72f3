/*
 * Entry kept in the navigation history; only a title is required of it.
 */
package com.fenvetor.gui.common.backforward;

public interface IHistoryEntity {
	public String getTitle();
}
