package org.calmeza.panels.browser.entitylist;

import javax.swing.AbstractListModel;

import org.calmeza.models.CommonEntityList;

/**
 * Wraps the given CommonEntityList without copying it; listeners see changes after
 * notifyDataUpdate.
 */
public class EntityListModel extends AbstractListModel
{
	private CommonEntityList list = null;

	public EntityListModel(CommonEntityList list)
	{
		super();
		this.list = list;
	}

	@Override
	public int getSize()
	{
		return list.getSize();
	}

	@Override
	public Object getElementAt(int index)
	{
		return list.getItem(index);
	}

	/**
	 * Tells all listeners that data is updated.
	 */
	public void notifyDataUpdate()
	{
		this.fireContentsChanged(this, 0, list.getSize());
	}
}
