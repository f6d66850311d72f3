package org.calmeza.panels.browser.charts;

import javax.swing.AbstractListModel;

import org.calmeza.models.ReleaseList;

/**
 * Wraps the given ReleaseList without copying it, so reads always go straight to that list.
 * Listeners see changes only after one of the notify methods is called.
 */
public class ChartListModel extends AbstractListModel
{
	// Data
	private ReleaseList list = null;
	
	
	/**
	 * Constructor.
	 */
	public ChartListModel(ReleaseList list)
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
	
	/**
	 * Tells all listeners that an item is modified.
	 */
	public void notifyItemUpdate(int itemIndex)
	{
		this.fireContentsChanged(this, itemIndex, itemIndex);
	}

}
